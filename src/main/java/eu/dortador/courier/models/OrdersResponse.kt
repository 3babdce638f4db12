/*
 * An order list with the driver's status as a string, read by Gson.
 */
package eu.dortador.courier.models

import com.google.gson.annotations.SerializedName

data class OrdersResponse(
    @SerializedName("orders") val orders: List<Order>,
    @SerializedName("driverStatus") val driverStatus: String,
    @SerializedName("success") val success: Int
)
