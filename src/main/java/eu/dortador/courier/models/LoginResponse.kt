package eu.dortador.courier.models

import com.google.gson.annotations.SerializedName

/**
 * The answer to login and to sign-up; only login's carries a token.
 */
data class LoginResponse(
    @SerializedName("result") val result: Result,
    @SerializedName("success") val success: Int
) {
    data class Result(
        @SerializedName("token") val token: String,
        @SerializedName("message") val message: String
    )
}
