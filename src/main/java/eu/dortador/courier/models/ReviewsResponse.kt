package eu.dortador.courier.models

import com.google.gson.annotations.SerializedName

/**
 * The answer of getReviews (DriverReviews), which no screen sends.
 */
data class ReviewsResponse(
    @SerializedName("success") val success: Int
)
