/*
 * Gson turns a delivered-orders JSON response into these data classes, matching each property to
 * the key in its @SerializedName rather than to its Kotlin name. The outer class holds the order
 * list and a numeric success field, and the nested class holds one order. Renaming a property is
 * harmless, but editing a key string stops that field from mapping.
 */
package eu.dortador.courier.models

import com.google.gson.annotations.SerializedName

data class DeliveredOrdersResponse(
    @SerializedName("orders") val orders: List<DeliveredOrder>,
    @SerializedName("success") val success: Int
) {
    data class DeliveredOrder(
        @SerializedName("Created") val created: String,
        @SerializedName("CustomerName") val customerName: String,
        @SerializedName("DestinationAddress") val destinationAddress: String,
        @SerializedName("DestinationLatitude") val destinationLatitude: String,
        @SerializedName("DestinationLongitude") val destinationLongitude: String,
        @SerializedName("Earning") val earning: Double,
        @SerializedName("LandMark") val landMark: String,
        @SerializedName("OrderDate") val orderDate: String,
        @SerializedName("OrderGenerateId") val orderGenerateId: String,
        @SerializedName("OrderId") val orderId: Int,
        @SerializedName("OrderPrice") val orderPrice: Double,
        @SerializedName("OrderStatus") val orderStatus: String,
        @SerializedName("OrderTime") val orderTime: String,
        @SerializedName("PaymentType") val paymentType: String,
        @SerializedName("SourceAddress") val sourceAddress: String,
        @SerializedName("SourceLatitude") val sourceLatitude: String,
        @SerializedName("SourceLongitude") val sourceLongitude: String,
        @SerializedName("StoreName") val storeName: String,
        @SerializedName("TotalEarning") val totalEarning: Double
    )
}
