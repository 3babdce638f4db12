/*
 * Starts the order, driver status, logout, review and invoice requests on APIsInterface. Each
 * outcome goes to an APIsListener along with the caller's request code. The first five methods
 * convert the org.json body to a Gson JsonObject and subscribe on the io scheduler. They add the
 * subscription to the caller's CompositeDisposable so it can be disposed. The last four hand the
 * same work to sendRequest. Every method takes its listener per call, so one data source can serve
 * several listeners.
 */
package eu.dortador.courier.data.orders

import android.util.Log

import com.google.gson.JsonParser

import eu.dortador.courier.api.APIsInterface
import eu.dortador.courier.api.APIsListener
import eu.dortador.courier.api.sendRequest
import eu.dortador.courier.models.OrdersResponse

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class OrdersDataSource {


    /**
     * The response is judged inline on its success field. A value of 1 goes to onResponseListener
     * and 0 goes to the code-only onFailureListener. Any other value, such as 2, reaches no
     * listener at all. Errors from the Single go to GetOrdersErrorConsumer.
     */
    fun getOrders(
        token: String, body: JSONObject,
        apiService: APIsInterface,
        compositeDisposable: CompositeDisposable,
        code: Int,
        listener: APIsListener
    ) {
        try {
            val obj = JsonParser.parseString(body.toString()).asJsonObject

            compositeDisposable.add(apiService.getOnGoingOrders(token, "application/json", obj)
                .subscribeOn(Schedulers.io())
                .subscribe({ ordersResponse: OrdersResponse ->
                    if (ordersResponse.success == 1) {
                        listener.onResponseListener(ordersResponse, code)
                    } else if (ordersResponse.success == 0) {
                        listener.onFailureListener(code)
                    }
                }, GetOrdersErrorConsumer(listener, code))
            )
        } catch (e: Exception) {
            // Exceptions here are logged and swallowed, so the listener never hears about a
            // request that failed to start.
            Log.e("OrdersDataSource", e.message.toString())

        }
    }

    /**
     * Sends no token. Unlike getOrders, it uses consumer classes that take the listener and code,
     * so the mapping from response to listener call lives in those classes.
     */
    fun getDeliveredOrders(
        body: JSONObject,
        apiService: APIsInterface,
        compositeDisposable: CompositeDisposable,
        code: Int,
        listener: APIsListener
    ) {
        try {
            val obj = JsonParser.parseString(body.toString()).asJsonObject
            compositeDisposable.add(
                apiService.getDeliveredOrders("application/json", obj)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        DeliveredOrdersConsumer(listener, code),
                        DeliveredOrdersErrorConsumer(listener, code)
                    )
            )
        } catch (e: Exception) {
            Log.e("OrdersDataSource", e.message.toString())
        }
    }

    /**
     * Called by OrdersRepository.updateOrderStatus, despite the different name.
     */
    fun updatedOrderStatus(
        token: String, body: JSONObject,
        apiService: APIsInterface,
        compositeDisposable: CompositeDisposable,
        code: Int,
        listener: APIsListener
    ) {
        try {
            val obj = JsonParser.parseString(body.toString()).asJsonObject
            compositeDisposable.add(
                apiService.updateOrderStatus(token, "application/json", obj)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        UpdatedOrderStatusConsumer(listener, code),
                        UpdatedOrderStatusErrorConsumer(listener, code)
                    )
            )
        } catch (e: Exception) {
            Log.e("OrdersDataSource", e.message.toString())
        }
    }

    fun updateDriverStatus(
        token: String, body: JSONObject,
        apiService: APIsInterface,
        compositeDisposable: CompositeDisposable,
        code: Int,
        listener: APIsListener
    ) {
        try {
            val obj = JsonParser.parseString(body.toString()).asJsonObject
            compositeDisposable.add(
                apiService.updateDriverStatus(token, "application/json", obj)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        UpdateDriverStatusConsumer(listener, code),
                        UpdateDriverStatusErrorConsumer(listener, code)
                    )
            )
        } catch (e: Exception) {
            Log.e("OrdersDataSource", e.message.toString())
        }
    }

    /**
     * If the call fails to start, the error is logged under the MyAccountDataSource tag, not
     * OrdersDataSource.
     */
    fun logout(
        token: String, body: JSONObject,
        apiService: APIsInterface,
        compositeDisposable: CompositeDisposable,
        code: Int,
        listener: APIsListener
    ) {
        try {
            val obj = JsonParser.parseString(body.toString()).asJsonObject
            compositeDisposable.add(
                apiService.logout(token, "application/json", obj)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        LogoutConsumer(listener, code),
                        LogoutErrorConsumer(listener, code)
                    )
            )
        } catch (e: Exception) {
            Log.e("MyAccountDataSource", e.message.toString())
        }
    }

    /**
     * Passes no extra check to sendRequest, unlike getReviewsDetails and getInvoices.
     */
    fun getOrderDetails(
        body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int, listener: APIsListener
    ) = sendRequest(body, compositeDisposable, code, listener) {
        apiService.getOrderDetails("application/json", it)
    }

    /**
     * The extra lambda given to sendRequest holds when the response's success field is 0. A reply
     * with success 0 makes it true, and success 1 makes it false.
     */
    fun getReviewsDetails(
        body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int, listener: APIsListener
    ) = sendRequest(body, compositeDisposable, code, listener, { it.success == 0 }) {
        apiService.getReviewsDetails("application/json", it)
    }

    fun getInvoices(
        body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int, listener: APIsListener
    ) = sendRequest(body, compositeDisposable, code, listener, { it.success == 0 }) {
        apiService.getInvoices("application/json", it)
    }

    fun getInvoiceDetails(
        body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int, listener: APIsListener
    ) = sendRequest(body, compositeDisposable, code, listener) {
        apiService.getInvoiceDetails("application/json", it)
    }
}
