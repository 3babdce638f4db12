// State of the courier API stand-in (see StubServer.kt): the records it keeps, the seed they are
// loaded from, and the HS256 token it issues. Every class here is read from seed.json by Gson, so
// every property has a default (Kotlin then gives Gson a no-argument constructor to call).
package eu.dortador.courier.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.roundToLong

const val WAITING = "Waiting"
const val ACCEPTED = "Driver Accepted"
const val COLLECTED = "Collected"
const val DELIVERED = "Delivered"

/** The server's local date-time in the app's "yyyy-MM-dd'T'HH:mm:ss" form. */
fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

fun round2(x: Double): Double = (x * 100).roundToLong() / 100.0

/** A refusal: answered as HTTP [code] with {"success":0,"message":message}. */
class ApiError(val code: Int, message: String) : Exception(message)

data class Location(val latitude: String = "", val longitude: String = "", val at: String = "")

class Driver(
    var id: Int = 0,
    var name: String = "",
    var firstName: String = "",
    var lastName: String = "",
    var email: String = "",
    var username: String = "",
    var phone: String = "",
    var password: String = "",
    var image: String = "",
    var status: String = "Offline",
    var currency: String = "",
    var vehicle: String = "",
    /** How this driver is paid for a delivery: "perorder", "earnings" (% of delivery charge), "distance" (per km). */
    var payoutType: String = "perorder",
    var payoutAmount: Double = 3.0,
    var deviceId: String = "",
    var deviceName: String = "",
    var resetRequested: Boolean = false,
    var resetRequestedAt: String = "",
    var lastLocation: Location? = null,
    var locations: MutableList<Location> = mutableListOf()
)

class Item(
    var id: Int = 0,
    var menuId: Int = 0,
    var name: String = "",
    var category: String = "",
    var description: String = "",
    var addons: String = "",
    var price: Double = 0.0,
    var quantity: Int = 1
) {
    val total: Double get() = round2(price * quantity)
}

class Disclaim(val driverId: Int = 0, val reason: String = "", val at: String = "")

class Order(
    var id: Int = 0,
    var number: String = "",
    var status: String = WAITING,
    var driverId: Int? = null,
    var orderDate: String = "",
    var orderTime: String = "ASAP",
    var timeToPrepare: String = "20",
    var acceptedTime: String = "",
    var collectedAt: String = "",
    var deliveredAt: String = "",
    var paymentType: String = "Cash",
    var restaurantId: Int = 1,
    var storeName: String = "",
    var storeAddress: String = "",
    var storeLatitude: String = "",
    var storeLongitude: String = "",
    var storePhone: String = "",
    var customerName: String = "",
    var customerCountryCode: String = "+40",
    var customerPhone: String = "",
    var customerEmail: String = "",
    var address: String = "",
    var doorNo: String = "",
    var landMark: String = "",
    var latitude: String = "",
    var longitude: String = "",
    var description: String = "",
    var contactLess: Boolean = false,
    var items: MutableList<Item> = mutableListOf(),
    var showTax: Boolean = false,
    var taxPercentage: Double = 0.0,
    var deliveryCharge: Double = 0.0,
    var offerPercentage: Double = 0.0,
    var voucherMode: String = "",
    var voucherCode: String = "",
    /** A voucher is either a percentage of the subtotal (voucherPercentage > 0) or a fixed voucherAmount. */
    var voucherPercentage: Double = 0.0,
    var voucherAmount: Double = 0.0,
    var tipAmount: Double = 0.0,
    var rewardPercentage: Double = 0.0,
    var walletAmount: Double = 0.0,
    var distance: Double = 0.0,
    /** Stamped on delivery from the delivering driver's payout rule (seeded orders may carry their own). */
    var payoutType: String = "",
    var payoutAmount: Double = 0.0,
    var earning: Double? = null,
    var rejectedBy: MutableSet<Int> = mutableSetOf(),
    var disclaims: MutableList<Disclaim> = mutableListOf()
) {
    val subTotal: Double get() = round2(items.sumOf { it.total })
    val tax: Double get() = round2(subTotal * taxPercentage / 100)
    val offer: Double get() = round2(subTotal * offerPercentage / 100)
    val voucher: Double get() = if (voucherPercentage > 0) round2(subTotal * voucherPercentage / 100) else voucherAmount
    val reward: Double get() = round2(subTotal * rewardPercentage / 100)
    val splitPayment: Boolean get() = walletAmount > 0
    val total: Double
        get() = round2(subTotal + (if (showTax) tax else 0.0) + deliveryCharge + tipAmount -
            offer - voucher - reward - walletAmount)

    /** What the driver earns for this order under its payout rule. */
    fun payout(): Double = round2(when (payoutType.lowercase()) {
        "earnings" -> deliveryCharge * payoutAmount / 100
        "distance" -> distance * payoutAmount
        else -> payoutAmount
    })
}

class Review(var driverId: Int = 0, var orderId: Int = 0, var rating: Double = 0.0, var message: String = "", var created: String = "")

class Invoice(
    var id: Int = 0,
    var number: String = "",
    var driverId: Int = 0,
    var date: String = "",
    var status: String = "Unpaid",
    var orderIds: MutableList<Int> = mutableListOf()
)

class Seed(
    var defaultCurrency: String = "€",
    var drivers: MutableList<Driver> = mutableListOf(),
    var orders: MutableList<Order> = mutableListOf(),
    var reviews: MutableList<Review> = mutableListOf(),
    var invoices: MutableList<Invoice> = mutableListOf()
) {
    companion object {
        fun load(file: File): Seed {
            require(file.isFile) { "Stub server seed not found: ${file.absolutePath}" }
            val seed = Gson().fromJson(file.readText(Charsets.UTF_8), Seed::class.java)
            for (d in seed.drivers) if (d.currency.isBlank()) d.currency = seed.defaultCurrency
            for (o in seed.orders) if (o.status == DELIVERED && o.earning == null) {
                val d = seed.drivers.find { it.id == o.driverId }
                if (o.payoutType.isBlank()) { o.payoutType = d?.payoutType ?: "perorder"; o.payoutAmount = d?.payoutAmount ?: 0.0 }
                o.earning = o.payout()
            }
            return seed
        }
    }
}

/** HS256 JSON Web Tokens signed with a random secret held by this server instance only. */
class TokenIssuer(private val ttlSeconds: Long = 24 * 3600) {
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(data.toByteArray()) }

    fun issue(d: Driver): String {
        val user = JsonObject().apply {
            addProperty("driverid", d.id.toString())
            addProperty("driver_name", d.name)
            addProperty("driver_img", d.image)
            addProperty("driverStatus", d.status)
            addProperty("phone_number", d.phone)
            addProperty("currency_symbol", d.currency)
        }
        val iat = System.currentTimeMillis() / 1000
        val payload = JsonObject().apply {
            add("data", JsonObject().apply { add("user", user) })
            addProperty("iat", iat)
            addProperty("exp", iat + ttlSeconds)
        }
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64.encodeToString(payload.toString().toByteArray())
        return "$head.$body.${b64.encodeToString(sign("$head.$body"))}"
    }

    /** The driver id the token was issued to, or null when it is malformed, forged or expired. */
    fun verify(token: String): Int? = try {
        val parts = token.split(".")
        if (parts.size != 3) null
        else if (!MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}"), Base64.getUrlDecoder().decode(parts[2]))) null
        else {
            val payload = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
            if (payload.get("exp").asLong <= System.currentTimeMillis() / 1000) null
            else payload.getAsJsonObject("data").getAsJsonObject("user").get("driverid").asString.toInt()
        }
    } catch (e: Exception) {
        null
    }
}
