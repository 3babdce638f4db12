/*
 * Models the JSON body of an order-details reply as immutable Kotlin values that Gson fills by
 * reflection. Each property is bound to its JSON key through @SerializedName, so a Kotlin name can
 * be renamed freely but the annotation string must match the server key exactly, including case
 * (OrderDate, PaymentType and SourceAddress start with capitals). Line items arrive as the
 * orderMenu array and become a List of the nested OrderMenu type.
 */
package eu.dortador.courier.models

import com.google.gson.annotations.SerializedName

/**
 * Coordinates such as sourceLatitude and destinationLongitude are Strings, so callers must parse
 * them before any numeric use, and success is a String rather than a Boolean. Because showTax is
 * typed Any, Gson picks its runtime type from the JSON value: a number becomes a Double, text a
 * String, true or false a Boolean, and an object a map, so code reading it must check the type
 * first. Data class equality compares every field, including the whole orderMenu list.
 */
data class OrderDetailsResponse(
    @SerializedName("accepted_time")
    val acceptedTime: String,
    @SerializedName("contactLessDelivery")
    val contactLessDelivery: Int,
    @SerializedName("created")
    val created: String,
    @SerializedName("customerAddress")
    val customerAddress: String,
    @SerializedName("customerName")
    val customerName: String,
    @SerializedName("customerPhone")
    val customerPhone: String,
    @SerializedName("deliveryCharge")
    val deliveryCharge: Double,
    @SerializedName("destinationLatitude")
    val destinationLatitude: String,
    @SerializedName("destinationLongitude")
    val destinationLongitude: String,
    @SerializedName("doorNo")
    val doorNo: String,
    @SerializedName("landMark")
    val landMark: String,
    @SerializedName("offer")
    val offer: Double,
    @SerializedName("offerPercentage")
    val offerPercentage: Double,
    @SerializedName("OrderDate")
    val orderDate: String,
    @SerializedName("order_description")
    val orderDescription: String,
    @SerializedName("orderGenerateId")
    val orderGenerateId: String,
    @SerializedName("orderId")
    val orderId: Int,
    @SerializedName("orderMenu")
    val orderMenu: List<OrderMenu>,
    @SerializedName("orderPrice")
    val orderPrice: Double,
    @SerializedName("OrderTime")
    val orderTime: String,
    @SerializedName("PaymentType")
    val paymentType: String,
    @SerializedName("rewardOffer")
    val rewardOffer: Double,
    @SerializedName("rewardOfferPercentage")
    val rewardOfferPercentage: Double,
    @SerializedName("show_tax")
    val showTax: Any,
    @SerializedName("SourceAddress")
    val sourceAddress: String,
    @SerializedName("sourceLatitude")
    val sourceLatitude: String,
    @SerializedName("sourceLongitude")
    val sourceLongitude: String,
    @SerializedName("split_payment")
    val splitPayment: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("storeName")
    val storeName: String,
    @SerializedName("subTotal")
    val subTotal: Double,
    @SerializedName("success")
    val success: String,
    @SerializedName("tax")
    val tax: Double,
    @SerializedName("taxPercentage")
    val taxPercentage: Double,
    @SerializedName("time_to_prepare")
    val timeToPrepare: String,
    @SerializedName("tipAmount")
    val tipAmount: Double,
    @SerializedName("total")
    val total: Double,
    @SerializedName("voucherAmount")
    val voucherAmount: Double,
    @SerializedName("voucherMode")
    val voucherMode: String,
    @SerializedName("voucherPercentage")
    val voucherPercentage: Double,
    @SerializedName("wallet_amount")
    val walletAmount: Double
) {
    // One ordered menu line. totalPrice, menuPrice, offerPrice and quantity are all kept as sent
    // and nothing here derives one from another, so a check like quantity times menuPrice against
    // totalPrice is up to the caller. subAddonsName is a single String, not a list.
    data class OrderMenu(
        @SerializedName("category_name")
        val categoryName: String,
        @SerializedName("created")
        val created: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("menu_description")
        val menuDescription: String,
        @SerializedName("menu_id")
        val menuId: Int,
        @SerializedName("menu_image")
        val menuImage: String,
        @SerializedName("menu_name")
        val menuName: String,
        @SerializedName("menu_price")
        val menuPrice: Double,
        @SerializedName("offer_price")
        val offerPrice: Double,
        @SerializedName("order_id")
        val orderId: Int,
        @SerializedName("quantity")
        val quantity: Int,
        @SerializedName("restaurant_id")
        val restaurantId: Int,
        @SerializedName("session_id")
        val sessionId: String,
        @SerializedName("subaddons_name")
        val subAddonsName: String,
        @SerializedName("temp_orderid")
        val tempOrderId: Int,
        @SerializedName("total_price")
        val totalPrice: Double,
        @SerializedName("updated")
        val updated: String
    )
}
