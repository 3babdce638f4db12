/*
 * Describes the JSON body returned for one invoice, so that Gson can turn it into typed Kotlin
 * objects without hand-written parsing. The outer response holds one invoice header object, a list
 * of order rows and a numeric success field, and the two nested data classes give the shape of the
 * header and of each row. Each property is bound to its JSON key by @SerializedName, which maps
 * the snake_case keys onto camelCase property names. The classes have no behaviour or shared
 * state: values only flow in from the parser and out to whatever reads the properties.
 */
package eu.dortador.courier.models

import com.google.gson.annotations.SerializedName

data class InvoiceDetailsResponse(
    @SerializedName("invoiceDetails")
    val invoiceDetails: InvoiceDetails,
    @SerializedName("orderDetails")
    val orderDetails: List<OrderDetail>,
    @SerializedName("success")
    val success: Int
) {
    /**
     * Header of a single invoice. Money values use Double, so sums of amounts are binary floating
     * point; for example 0.1 + 0.2 gives 0.30000000000000004, not 0.3. The date fields created,
     * invoice_date and modified stay as raw strings and are never parsed here, so any format check
     * falls to the code that reads them. Gson reads the Int fields with a strict integer parse: a
     * JSON value of 3 or "3" works, but 3.5 makes parsing of the whole response fail with a
     * JsonSyntaxException.
     */
    data class InvoiceDetails(
        @SerializedName("cod_deliveryfee")
        val codDeliveryfee: Int,
        @SerializedName("created")
        val created: String,
        @SerializedName("driver_id")
        val driverId: Int,
        @SerializedName("id")
        val id: Int,
        @SerializedName("invoice_amount")
        val invoiceAmount: Double,
        @SerializedName("invoice_date")
        val invoiceDate: String,
        @SerializedName("invoice_number")
        val invoiceNumber: String,
        @SerializedName("modified")
        val modified: String,
        @SerializedName("order_count")
        val orderCount: Int,
        @SerializedName("payto_driver")
        val paytoDriver: Double,
        @SerializedName("status")
        val status: String
    )

    /**
     * One order on the invoice, with customer, address, pricing, payment and timing data.
     * branch_id and completed_time are typed Any, so Gson fills them with whatever the JSON holds:
     * a String for text, a Double for any number (so 7 arrives as 7.0), a Boolean, a map or list
     * for nested values, or null. Several numeric-looking keys, such as the latitudes, longitudes,
     * distance and tip_percentage, are typed String. Gson accepts a JSON number there and stores
     * its text, so these values need parsing before any arithmetic. The generated equals compares
     * all properties, including the Any ones through their own equals.
     */
    data class OrderDetail(
        @SerializedName("accepted_time")
        val acceptedTime: String,
        @SerializedName("address")
        val address: String,
        @SerializedName("assoonas")
        val assoonas: String,
        @SerializedName("branch_id")
        val branchId: Any,
        @SerializedName("card_id")
        val cardId: Int,
        @SerializedName("cardfee_percentage")
        val cardfeePercentage: Double,
        @SerializedName("cardfee_price")
        val cardfeePrice: Double,
        @SerializedName("city_name")
        val cityName: String,
        @SerializedName("completed_time")
        val completedTime: Any,
        @SerializedName("contact_less_delivery")
        val contactLessDelivery: Int,
        @SerializedName("created")
        val created: String,
        @SerializedName("customer_email")
        val customerEmail: String,
        @SerializedName("customer_id")
        val customerId: Int,
        @SerializedName("customer_name")
        val customerName: String,
        @SerializedName("customer_phone")
        val customerPhone: String,
        @SerializedName("delivered_time")
        val deliveredTime: String,
        @SerializedName("delivery_calculate_charges")
        val deliveryCalculateCharges: Double,
        @SerializedName("delivery_charge")
        val deliveryCharge: Double,
        @SerializedName("delivery_date")
        val deliveryDate: String,
        @SerializedName("delivery_time")
        val deliveryTime: String,
        @SerializedName("delivery_time_slot")
        val deliveryTimeSlot: String,
        @SerializedName("destination_latitude")
        val destinationLatitude: String,
        @SerializedName("destination_longitude")
        val destinationLongitude: String,
        @SerializedName("distance")
        val distance: String,
        @SerializedName("distance_amount")
        val distanceAmount: Double,
        @SerializedName("driver_charge")
        val driverCharge: Double,
        @SerializedName("driver_deliver_date")
        val driverDeliverDate: String,
        @SerializedName("driver_id")
        val driverId: Int,
        @SerializedName("driver_invoice")
        val driverInvoice: String,
        @SerializedName("driver_invoice_number")
        val driverInvoiceNumber: String,
        @SerializedName("estimated_delivery_time")
        val estimatedDeliveryTime: Int,
        @SerializedName("failed_reason")
        val failedReason: String,
        @SerializedName("flat_no")
        val flatNo: String,
        @SerializedName("free_delivery_by")
        val freeDeliveryBy: String,
        @SerializedName("free_delivery_by_id")
        val freeDeliveryById: Int,
        @SerializedName("google_address")
        val googleAddress: String,
        @SerializedName("id")
        val id: Int,
        @SerializedName("invoice_created")
        val invoiceCreated: Int,
        @SerializedName("landmark")
        val landmark: String,
        @SerializedName("location_name")
        val locationName: String,
        @SerializedName("maximum_redeem_amount")
        val maximumRedeemAmount: Double,
        @SerializedName("modified")
        val modified: String,
        @SerializedName("offer_amount")
        val offerAmount: Double,
        @SerializedName("offer_percentage")
        val offerPercentage: Int,
        @SerializedName("order_assign_datetime")
        val orderAssignDatetime: String,
        @SerializedName("order_description")
        val orderDescription: String,
        @SerializedName("order_from")
        val orderFrom: String,
        @SerializedName("order_grand_total")
        val orderGrandTotal: Double,
        @SerializedName("order_number")
        val orderNumber: String,
        @SerializedName("order_point")
        val orderPoint: Int,
        @SerializedName("order_proof")
        val orderProof: String,
        @SerializedName("order_sub_total")
        val orderSubTotal: Double,
        @SerializedName("order_surcharge_amount")
        val orderSurchargeAmount: Double,
        @SerializedName("order_surcharge_percentage")
        val orderSurchargePercentage: Int,
        @SerializedName("order_surcharge_reason")
        val orderSurchargeReason: String,
        @SerializedName("order_surcharge_type")
        val orderSurchargeType: Int,
        @SerializedName("order_type")
        val orderType: String,
        @SerializedName("paid_full")
        val paidFull: String,
        @SerializedName("pay_to_driver")
        val payToDriver: Double,
        @SerializedName("payerID")
        val payerID: String,
        @SerializedName("paymentID")
        val paymentID: String,
        @SerializedName("payment_method")
        val paymentMethod: String,
        @SerializedName("payment_status")
        val paymentStatus: String,
        @SerializedName("paymentToken")
        val paymentToken: String,
        @SerializedName("payment_wallet")
        val paymentWallet: String,
        @SerializedName("payout_amount")
        val payoutAmount: Double,
        @SerializedName("payout_type")
        val payoutType: String,
        @SerializedName("ref_number")
        val refNumber: String,
        @SerializedName("referral_used")
        val referralUsed: Int,
        @SerializedName("referral_wallet_id")
        val referralWalletId: Int,
        @SerializedName("referred_amount")
        val referredAmount: Double,
        @SerializedName("referred_percentage")
        val referredPercentage: Int,
        @SerializedName("restaurant_id")
        val restaurantId: Int,
        @SerializedName("reward_offer")
        val rewardOffer: Double,
        @SerializedName("reward_offer_percentage")
        val rewardOfferPercentage: Int,
        @SerializedName("reward_used")
        val rewardUsed: String,
        @SerializedName("source_latitude")
        val sourceLatitude: String,
        @SerializedName("source_longitude")
        val sourceLongitude: String,
        @SerializedName("split_payment")
        val splitPayment: String,
        @SerializedName("state_name")
        val stateName: String,
        @SerializedName("status")
        val status: String,
        @SerializedName("stripe_customerid")
        val stripeCustomerid: String,
        @SerializedName("tax_amount")
        val taxAmount: Double,
        @SerializedName("tax_percentage")
        val taxPercentage: Int,
        @SerializedName("time_to_prepare")
        val timeToPrepare: String,
        @SerializedName("tip_amount")
        val tipAmount: Double,
        @SerializedName("tip_percentage")
        val tipPercentage: String,
        @SerializedName("transaction_id")
        val transactionId: String,
        @SerializedName("user_type")
        val userType: String,
        @SerializedName("voucher_amount")
        val voucherAmount: Double,
        @SerializedName("voucher_code")
        val voucherCode: String,
        @SerializedName("voucher_mode")
        val voucherMode: String,
        @SerializedName("voucher_percentage")
        val voucherPercentage: Int,
        @SerializedName("wallet_amount")
        val walletAmount: Double
    )
}
