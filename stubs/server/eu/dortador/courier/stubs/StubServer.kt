// A stand-in for the courier app's HTTP API server (base path /v1/), for local runs and tests.
// It is NOT the real server: it keeps a small in-memory state loaded from stubs/server/seed.json
// and computes every answer from that state and the request, so the app's calls change what later
// calls return. Records and the token live in StubState.kt.
package eu.dortador.courier.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.roundToInt

class StubServer(port: Int, seed: File = File("stubs/server/seed.json")) {
    /** The port asked for; after start() the one actually bound (so 0 picks a free port). */
    var port: Int = port
        private set

    private val gson = Gson()
    private val lock = ReentrantLock()
    private val state = Seed.load(seed)
    private val drivers = state.drivers.associateBy { it.id }.toMutableMap()
    private val orders = state.orders.associateBy { it.id }.toMutableMap()
    private val revoked = mutableSetOf<String>()
    private val received = mutableListOf<String>()
    private val tokens = TokenIssuer()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** What was received, in order: the path ("driverlogin", ...) or, on MobileApi/request, the action. */
    val requests: List<String> get() = lock.withLock { received.toList() }

    // Read access for tests. The objects are the live records; read them once the calls are answered.
    fun driver(id: Int): Driver? = lock.withLock { drivers[id] }
    fun driverByPhone(phone: String): Driver? = lock.withLock { drivers.values.find { it.phone == phone } }
    fun order(id: Int): Order? = lock.withLock { orders[id] }
    fun orders(): List<Order> = lock.withLock { orders.values.sortedBy { it.id } }
    fun isRevoked(token: String): Boolean = lock.withLock { token.removePrefix("Bearer ").trim() in revoked }

    /** A valid token for the driver, as driverlogin would issue it. */
    fun issueToken(driverId: Int): String = lock.withLock { tokens.issue(findDriver(driverId)) }

    fun start(): StubServer {
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/v1/") { handle(it) }
        http.executor = pool
        http.start()
        server = http; executor = pool; port = http.address.port
        return this
    }

    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        val (code, answer) = try {
            if (ex.requestMethod != "POST") throw ApiError(405, "Only POST is supported")
            val path = ex.requestURI.path.removePrefix("/v1/").trimEnd('/')
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val req = try {
                if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            } catch (e: Exception) {
                lock.withLock { received += path }
                throw ApiError(400, "The body is not a JSON object")
            }
            lock.withLock {
                received += if (path == "MobileApi/request") req.str("action") ?: path else path
                200 to route(path, req, ex.requestHeaders.getFirst("Authorization"))
            }
        } catch (e: ApiError) {
            e.code to fail(e.message ?: "Refused")
        } catch (e: Exception) {
            500 to fail("Stub server error: $e")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun fail(message: String) = json("success" to 0, "message" to message)

    private fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in pairs) add(k, if (v is JsonElement) v else gson.toJsonTree(v))
    }

    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach { add(it) } }

    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()

    private fun JsonObject.need(key: String): String =
        str(key)?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "Missing field $key")

    private fun JsonObject.needInt(key: String): Int = need(key).let {
        it.toIntOrNull() ?: it.toDoubleOrNull()?.takeIf { d -> d % 1.0 == 0.0 }?.toInt()
            ?: throw ApiError(400, "Field $key must be a whole number")
    }

    private fun findDriver(id: Int) = drivers[id] ?: throw ApiError(404, "Unknown driver $id")
    private fun findOrder(id: Int) = orders[id] ?: throw ApiError(404, "Unknown order $id")

    private fun route(path: String, req: JsonObject, auth: String?): JsonObject = when (path) {
        "driverlogin" -> login(req)
        "driversignup" -> signUp(req)
        "ForgetPassword" -> forgetPassword(req)
        "driverReviewsList" -> reviewsList(req)
        "MobileApi/request" -> {
            val action = req.need("action")
            open[action]?.invoke(req) ?: authed[action]?.let { handler ->
                val token = auth?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
                    ?.substring(7)?.trim() ?: throw ApiError(401, "Missing bearer token")
                if (token in revoked) throw ApiError(401, "This session was logged out, please log in again")
                val id = tokens.verify(token) ?: throw ApiError(401, "Invalid or expired token, please log in again")
                if (req.needInt("driverid") != id) throw ApiError(401, "The token does not belong to this driver")
                handler(req, findDriver(id), token)
            } ?: throw ApiError(400, "Unknown action $action")
        }
        else -> throw ApiError(404, "Unknown path /v1/$path")
    }

    // ---- Calls without a token ----

    private fun login(req: JsonObject): JsonObject {
        val user = req.need("username")
        val password = req.need("password")
        val d = drivers.values.find {
            it.phone == user || it.username.equals(user, true) || it.email.equals(user, true)
        }
        if (d == null || d.password != password) throw ApiError(401, "Wrong phone number or password")
        req.str("device_id")?.let { d.deviceId = it }
        req.str("device_name")?.let { d.deviceName = it }
        return json("success" to 1, "result" to json("token" to tokens.issue(d), "message" to "Login successful"))
    }

    private fun signUp(req: JsonObject): JsonObject {
        val phone = req.need("phone_number")
        val password = req.need("password")
        val email = req.str("driver_email")?.takeIf { it.isNotEmpty() } ?: req.need("username")
        val first = req.str("first_name").orEmpty()
        val last = req.str("last_name").orEmpty()
        val name = req.str("driver_name")?.takeIf { it.isNotEmpty() } ?: "$first $last".trim()
        if (name.isEmpty()) throw ApiError(400, "Missing field driver_name")
        if (drivers.values.any { it.phone == phone }) throw ApiError(409, "The phone number $phone is already registered")
        if (drivers.values.any { it.email.equals(email, true) || it.username.equals(email, true) })
            throw ApiError(409, "The email $email is already registered")
        val d = Driver(
            id = (drivers.keys.maxOrNull() ?: 0) + 1, name = name, firstName = first, lastName = last,
            email = email, username = req.str("username")?.takeIf { it.isNotEmpty() } ?: email, phone = phone,
            password = password, status = "Offline", currency = state.defaultCurrency,
            vehicle = req.str("vechile_name").orEmpty(), deviceId = req.str("device_id").orEmpty(),
            deviceName = req.str("device_type").orEmpty()
        )
        drivers[d.id] = d
        return json("success" to 1, "result" to json("message" to "Registration successful. You can now log in with your phone number."))
    }

    private fun forgetPassword(req: JsonObject): JsonObject {
        val phone = req.need("phone_number")
        val d = drivers.values.find { it.phone == phone } ?: throw ApiError(404, "No driver is registered with $phone")
        d.resetRequested = true
        d.resetRequestedAt = now()
        val at = d.email.indexOf('@')
        val masked = if (at > 0) d.email.take(1) + "***" + d.email.substring(at) else "your email"
        return json("success" to 1, "message" to "A password reset link was sent to $masked")
    }

    private fun reviewsList(req: JsonObject): JsonObject {
        val d = findDriver(req.needInt("driverid"))
        val list = state.reviews.filter { it.driverId == d.id }.sortedByDescending { it.created }.map {
            json("order_id" to (orders[it.orderId]?.number ?: it.orderId.toString()), "rating" to it.rating,
                "message" to it.message, "created" to it.created)
        }
        return json("success" to if (list.isEmpty()) 0 else 1, "result" to array(list))
    }

    private val open: Map<String, (JsonObject) -> JsonObject> = mapOf(
        "CompletedOrders" to ::completedOrders,
        "OrderDetail" to { req -> orderDetail(findOrder(req.needInt("orderid"))) },
        "Invoices" to ::invoices,
        "InvoiceDetails" to ::invoiceDetails
    )

    private fun completedOrders(req: JsonObject): JsonObject {
        val d = findDriver(req.needInt("driverid"))
        val date = req.str("date")?.takeIf { it.isNotEmpty() }
        if (date != null && runCatching { LocalDate.parse(date) }.isFailure)
            throw ApiError(400, "Field date must be yyyy-MM-dd")
        var running = 0.0
        val list = orders.values
            .filter { it.driverId == d.id && it.status == DELIVERED && (date == null || it.deliveredAt.startsWith(date)) }
            .sortedBy { it.deliveredAt }
            .map { o ->
                val earning = o.earning ?: 0.0
                running = round2(running + earning)
                json("Created" to o.deliveredAt, "CustomerName" to o.customerName, "DestinationAddress" to o.address,
                    "DestinationLatitude" to o.latitude, "DestinationLongitude" to o.longitude, "Earning" to earning,
                    "LandMark" to o.landMark, "OrderDate" to o.orderDate, "OrderGenerateId" to o.number,
                    "OrderId" to o.id, "OrderPrice" to o.total, "OrderStatus" to o.status, "OrderTime" to o.orderTime,
                    "PaymentType" to o.paymentType, "SourceAddress" to o.storeAddress, "SourceLatitude" to o.storeLatitude,
                    "SourceLongitude" to o.storeLongitude, "StoreName" to o.storeName, "TotalEarning" to running)
            }
        return json("success" to if (list.isEmpty()) 0 else 1, "orders" to array(list))
    }

    private fun orderDetail(o: Order): JsonObject {
        val menu = o.items.map {
            json("category_name" to it.category, "created" to o.orderDate, "id" to it.id, "menu_description" to it.description,
                "menu_id" to it.menuId, "menu_image" to "", "menu_name" to it.name, "menu_price" to it.price,
                "offer_price" to 0.0, "order_id" to o.id, "quantity" to it.quantity, "restaurant_id" to o.restaurantId,
                "session_id" to "", "subaddons_name" to it.addons, "temp_orderid" to 0, "total_price" to it.total,
                "updated" to o.orderDate)
        }
        return json(
            "accepted_time" to o.acceptedTime, "contactLessDelivery" to if (o.contactLess) 1 else 0,
            "created" to o.orderDate, "customerAddress" to o.address, "customerName" to o.customerName,
            "customerPhone" to o.customerCountryCode + o.customerPhone, "deliveryCharge" to o.deliveryCharge,
            "destinationLatitude" to o.latitude, "destinationLongitude" to o.longitude, "doorNo" to o.doorNo,
            "landMark" to o.landMark, "offer" to o.offer, "offerPercentage" to o.offerPercentage,
            "OrderDate" to o.orderDate, "order_description" to o.description, "orderGenerateId" to o.number,
            "orderId" to o.id, "orderMenu" to array(menu), "orderPrice" to o.total, "OrderTime" to o.orderTime,
            "PaymentType" to o.paymentType, "rewardOffer" to o.reward, "rewardOfferPercentage" to o.rewardPercentage,
            "show_tax" to if (o.showTax) "Yes" else "No", "SourceAddress" to o.storeAddress,
            "sourceLatitude" to o.storeLatitude, "sourceLongitude" to o.storeLongitude,
            "split_payment" to if (o.splitPayment) "Yes" else "No", "status" to o.status, "storeName" to o.storeName,
            "subTotal" to o.subTotal, "success" to "1", "tax" to o.tax, "taxPercentage" to o.taxPercentage,
            "time_to_prepare" to o.timeToPrepare, "tipAmount" to o.tipAmount, "total" to o.total,
            "voucherAmount" to o.voucher, "voucherMode" to o.voucherMode, "voucherPercentage" to o.voucherPercentage,
            "wallet_amount" to o.walletAmount
        )
    }

    /** An invoice's sums: amount = order totals, payto_driver = earnings, cod_deliveryfee = delivery charges paid in cash. */
    private class Sums(val orders: List<Order>) {
        val amount = round2(orders.sumOf { it.total })
        val payToDriver = round2(orders.sumOf { it.earning ?: 0.0 })
        val codFee = round2(orders.filter { it.paymentType.equals("Cash", true) }.sumOf { it.deliveryCharge })
    }

    private fun sums(inv: Invoice) = Sums(inv.orderIds.mapNotNull { orders[it] })

    private fun invoices(req: JsonObject): JsonObject {
        val d = findDriver(req.needInt("driverid"))
        val list = state.invoices.filter { it.driverId == d.id }.sortedBy { it.date }.map { inv ->
            val s = sums(inv)
            json("id" to inv.id, "invoice_number" to inv.number, "invoice_amount" to s.amount, "invoice_date" to inv.date,
                "order_count" to s.orders.size, "cod_deliveryfee" to s.codFee, "payto_driver" to s.payToDriver,
                "status" to inv.status)
        }
        return json("success" to if (list.isEmpty()) 0 else 1, "invoices" to array(list))
    }

    private fun invoiceDetails(req: JsonObject): JsonObject {
        val id = req.needInt("invoiceid")
        val inv = state.invoices.find { it.id == id } ?: throw ApiError(404, "Unknown invoice $id")
        val s = sums(inv)
        val head = json("cod_deliveryfee" to s.codFee.roundToInt(), "created" to inv.date, "driver_id" to inv.driverId,
            "id" to inv.id, "invoice_amount" to s.amount, "invoice_date" to inv.date, "invoice_number" to inv.number,
            "modified" to inv.date, "order_count" to s.orders.size, "payto_driver" to s.payToDriver, "status" to inv.status)
        val rows = s.orders.map { o ->
            json("id" to o.id, "order_number" to o.number, "payout_type" to o.payoutType, "payout_amount" to o.payoutAmount,
                "distance" to o.distance.toString(), "delivery_charge" to o.deliveryCharge, "pay_to_driver" to (o.earning ?: 0.0),
                "customer_name" to o.customerName, "customer_phone" to o.customerCountryCode + o.customerPhone,
                "customer_email" to o.customerEmail, "address" to o.address, "flat_no" to o.doorNo, "landmark" to o.landMark,
                "status" to o.status, "payment_method" to o.paymentType, "order_type" to "delivery",
                "order_sub_total" to o.subTotal, "order_grand_total" to o.total, "tax_amount" to o.tax,
                "tax_percentage" to o.taxPercentage.roundToInt(), "tip_amount" to o.tipAmount, "offer_amount" to o.offer,
                "voucher_amount" to o.voucher, "wallet_amount" to o.walletAmount,
                "split_payment" to if (o.splitPayment) "Yes" else "No", "restaurant_id" to o.restaurantId,
                "driver_id" to (o.driverId ?: 0), "driver_invoice_number" to inv.number, "created" to o.orderDate,
                "accepted_time" to o.acceptedTime, "delivered_time" to o.deliveredAt, "time_to_prepare" to o.timeToPrepare,
                "source_latitude" to o.storeLatitude, "source_longitude" to o.storeLongitude,
                "destination_latitude" to o.latitude, "destination_longitude" to o.longitude)
        }
        return json("success" to 1, "invoiceDetails" to head, "orderDetails" to array(rows))
    }

    // ---- Calls that need the driver's token: (body, the token's driver, the token) ----

    private val authed: Map<String, (JsonObject, Driver, String) -> JsonObject> = mapOf(
        "DriverAcceptedOrders" to { _, d, _ -> orderList(d, orders.values.filter { it.driverId == d.id && (it.status == ACCEPTED || it.status == COLLECTED) }) },
        "WaitingOrders" to { _, d, _ -> orderList(d, orders.values.filter { it.status == WAITING && d.id !in it.rejectedBy }) },
        "OrderStatus" to ::orderStatus,
        "OrderDisclaim" to { req, d, _ -> disclaim(req, d) },
        "DriverStatus" to { req, d, _ ->
            val status = req.need("status")
            if (status != "Available" && status != "Offline") throw ApiError(400, "Status must be Available or Offline")
            d.status = status
            json("success" to 1, "message" to "You are now $status")
        },
        "DriverLocation" to { req, d, _ ->
            val lat = req.need("latitude")
            val lng = req.need("longitude")
            if (lat.toDoubleOrNull() == null || lng.toDoubleOrNull() == null) throw ApiError(400, "Latitude and longitude must be numbers")
            val fix = Location(lat, lng, now())
            d.lastLocation = fix
            d.locations += fix
            json("success" to 1, "message" to "Location updated")
        },
        "Logout" to { _, _, token -> revoked += token; json("success" to 1, "message" to "Logged out") },
        "Profile" to { _, d, _ ->
            json("DriverId" to d.id.toString(), "DriverName" to d.name, "DriverMail" to d.email,
                "DriverMobile" to d.phone, "driverImage" to d.image, "success" to 1)
        },
        "UpdateProfile" to { req, d, _ ->
            val name = req.need("name")
            val email = req.need("email")
            val phone = req.need("phone")
            val others = drivers.values.filter { it.id != d.id }
            if (others.any { it.phone == phone }) throw ApiError(409, "The phone number $phone belongs to another driver")
            if (others.any { it.email.equals(email, true) || it.username.equals(email, true) })
                throw ApiError(409, "The email $email belongs to another driver")
            d.name = name; d.email = email; d.phone = phone
            json("success" to 1, "message" to "Profile updated")
        }
    )

    private fun orderList(d: Driver, list: List<Order>): JsonObject {
        val rows = list.sortedBy { it.id }.map { o ->
            json("OrderId" to o.id, "OrderGenerateId" to o.number, "OrderStatus" to o.status, "OrderDate" to o.orderDate,
                "OrderTime" to o.orderTime, "accepted_time" to o.acceptedTime, "time_to_prepare" to o.timeToPrepare,
                "OrderPrice" to o.total, "PaymentType" to o.paymentType, "StoreName" to o.storeName,
                "SourceAddress" to o.storeAddress, "SourceLatitude" to o.storeLatitude, "SourceLongitude" to o.storeLongitude,
                "resNumber" to o.storePhone, "CustomerName" to o.customerName, "DestinationAddress" to o.address,
                "DestinationLatitude" to o.latitude, "DestinationLongitude" to o.longitude,
                "cusCountryCode" to o.customerCountryCode, "cusNumber" to o.customerPhone)
        }
        return json("success" to if (rows.isEmpty()) 0 else 1, "driverStatus" to d.status, "orders" to array(rows))
    }

    private fun orderStatus(req: JsonObject, d: Driver, token: String): JsonObject {
        val o = findOrder(req.needInt("orderid"))
        val status = req.need("status")
        fun expect(state: String, mine: Boolean) {
            if (o.status != state || (mine && o.driverId != d.id))
                throw ApiError(409, "Order ${o.number} is ${o.status}" +
                    if (o.driverId != null && o.driverId != d.id) " with another driver" else "")
        }
        val what = when (status) {
            ACCEPTED -> { expect(WAITING, false); o.status = ACCEPTED; o.driverId = d.id; o.acceptedTime = now(); "accepted" }
            "Reject" -> { expect(WAITING, false); o.rejectedBy += d.id; "rejected" }
            COLLECTED -> { expect(ACCEPTED, true); o.status = COLLECTED; o.collectedAt = now(); "collected" }
            DELIVERED -> {
                expect(COLLECTED, true)
                o.status = DELIVERED; o.deliveredAt = now()
                o.payoutType = d.payoutType; o.payoutAmount = d.payoutAmount; o.earning = o.payout()
                "delivered"
            }
            else -> throw ApiError(400, "Unknown order status $status")
        }
        return json("success" to 1, "message" to "Order ${o.number} $what")
    }

    private fun disclaim(req: JsonObject, d: Driver): JsonObject {
        val o = findOrder(req.needInt("orderid"))
        val reason = req.need("reason")
        if (o.driverId != d.id || (o.status != ACCEPTED && o.status != COLLECTED))
            throw ApiError(409, "Order ${o.number} is not an accepted order of yours")
        o.disclaims += Disclaim(d.id, reason, now())
        o.status = WAITING; o.driverId = null; o.acceptedTime = ""; o.collectedAt = ""
        return json("success" to 1, "message" to "Order ${o.number} returned to the waiting orders ($reason)")
    }
}

/** Runs the stand-in: port from the first argument, else -Dstub.server.port, else 8089; seed from the second argument or -Dstub.server.seed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getProperty("stub.server.port")?.toIntOrNull() ?: 8089
    val seed = File(args.getOrNull(1) ?: System.getProperty("stub.server.seed") ?: "stubs/server/seed.json")
    val server = StubServer(port, seed).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Stub server on http://127.0.0.1:${server.port}/v1/")
    Thread.currentThread().join() // serve until the process is stopped
}
