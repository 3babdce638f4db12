/*
 * The answer to a profile update; the account screen toasts its message.
 */
package eu.dortador.courier.models

import com.google.gson.annotations.SerializedName

data class UpdateProfileResponse(
    @SerializedName("message") val message: String,
    @SerializedName("success") val success: Int
)
