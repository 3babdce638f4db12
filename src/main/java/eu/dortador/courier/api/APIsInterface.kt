/*
 * Declares the courier app's HTTP calls for Retrofit. Each method posts a Gson JsonObject body and
 * returns an RxJava Single of the parsed response model. The caller passes in the header values;
 * none are fixed here. Ten methods share the path MobileApi/request, so at the HTTP level they
 * differ only in their headers and JSON body, and Retrofit tells their replies apart only by the
 * response type each one declares. Paths have no leading slash, so Retrofit resolves them against
 * the base URL's path rather than the host root.
 */
package eu.dortador.courier.api

import com.google.gson.JsonObject

import eu.dortador.courier.models.DeliveredOrdersResponse
import eu.dortador.courier.models.ForgetPassworResponse
import eu.dortador.courier.models.InvoiceDetailsResponse
import eu.dortador.courier.models.InvoiceResponse
import eu.dortador.courier.models.LoginResponse
import eu.dortador.courier.models.LogoutResponse
import eu.dortador.courier.models.OrderDetailsResponse
import eu.dortador.courier.models.OrdersResponse
import eu.dortador.courier.models.ProfileResponse
import eu.dortador.courier.models.ReviewsDetailsResponse
import eu.dortador.courier.models.ReviewsResponse
import eu.dortador.courier.models.UpdateOrderResponse
import eu.dortador.courier.models.UpdateProfileResponse

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface APIsInterface {
    /**
     * No Authorization header is sent here, only Content-Type, and the data sources always pass
     * application/json for it.
     */
    @POST("driverlogin")
    fun login(
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<LoginResponse>

    /**
     * The Authorization value is sent exactly as given, so any scheme prefix must already be in
     * the string the caller passes.
     */
    @POST("MobileApi/request")
    fun getProfile(
        @Header("Authorization") authorization: String,
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<ProfileResponse>

    @POST("MobileApi/request")
    fun updateProfile(
        @Header("Authorization") authorization: String,
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<UpdateProfileResponse>

    /**
     * Sign-up parses into LoginResponse, the same model that login uses.
     */
    @POST("driversignup")
    fun signUp(
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<LoginResponse>

    @POST("ForgetPassword")
    fun forgetPassword(
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<ForgetPassworResponse>

    @POST("MobileApi/request")
    fun getOnGoingOrders(
        @Header("Authorization") authorization: String,
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<OrdersResponse>

    /**
     * Unlike the ongoing-orders call on the same path, this one sends no Authorization header. The
     * same holds for getOrderDetails, getInvoices and getInvoiceDetails.
     */
    @POST("MobileApi/request")
    fun getDeliveredOrders(
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<DeliveredOrdersResponse>

    @POST("MobileApi/request")
    fun getOrderDetails(
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<OrderDetailsResponse>

    @POST("MobileApi/request")
    fun updateOrderStatus(
        @Header("Authorization") authorization: String,
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<UpdateOrderResponse>

    /**
     * Shares UpdateOrderResponse with updateOrderStatus, so both replies parse into one model.
     */
    @POST("MobileApi/request")
    fun updateDriverStatus(
        @Header("Authorization") authorization: String,
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<UpdateOrderResponse>

    @POST("MobileApi/request")
    fun logout(
        @Header("Authorization") authorization: String,
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<LogoutResponse>

    @POST("MobileApi/request")
    fun getInvoices(
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<InvoiceResponse>

    @POST("MobileApi/request")
    fun getInvoiceDetails(
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<InvoiceDetailsResponse>

    @POST("DriverReviews")
    fun getReviews(
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<ReviewsResponse>

    @POST("driverReviewsList")
    fun getReviewsDetails(
        @Header("Content-Type") contentType: String,
        @Body body: JsonObject
    ): Single<ReviewsDetailsResponse>
}
