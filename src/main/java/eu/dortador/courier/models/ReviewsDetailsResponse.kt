/*
 * A driver's reviews as Gson reads them, one Review per rated order.
 */
package eu.dortador.courier.models

import com.google.gson.annotations.SerializedName

data class ReviewsDetailsResponse(
    @SerializedName("result") val result: List<Review>,
    @SerializedName("success") val success: Int
) {
    /**
     * orderId is a string here, unlike Order's Int orderId.
     */
    data class Review(
        @SerializedName("order_id") val orderId: String,
        @SerializedName("rating") val rating: Double,
        @SerializedName("message") val message: String,
        @SerializedName("created") val created: String
    )
}
