/*
 * Turns each screen's request into a repository call tagged with one of twelve numeric codes, and
 * sends the repository's answer for a code into the LiveData kept for that code. results is built
 * once from the range ON_GOING..INVOICE_DETAILS, so each code is also a key, and each public field
 * is simply that entry seen read-only. initRepository hands this object to the repository as its
 * RepositoryInterface and starts a fresh disposable bag, which every request made afterwards
 * joins. Success posts the response, errors post a message or a string resource, and onCleared
 * disposes whatever the current bag still holds.
 */
package eu.dortador.courier.ui.orders

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import eu.dortador.courier.R
import eu.dortador.courier.api.APIsInterface
import eu.dortador.courier.data.ListenerResult
import eu.dortador.courier.data.RepositoryInterface
import eu.dortador.courier.data.orders.OrdersRepository
import eu.dortador.courier.models.UpdateOrderResponse

import io.reactivex.disposables.CompositeDisposable

import org.json.JSONObject

/**
 * Serves every screen that goes through OrdersRepository. Each request has its own code, and the
 * answer is published to that code's LiveData.
 */
class OrdersViewModel(private val repository: OrdersRepository) : ViewModel(), RepositoryInterface {

    /**
     * The codes run from 1 to 12 with no gaps, and results is built from exactly that range; a
     * code outside it would get no LiveData, and its answers would be dropped silently.
     */
    companion object {
        const val ON_GOING = 1
        const val DELIVERED = 2
        const val EARNINGS = 3
        const val WAITING = 4
        const val UPDATE_ORDER = 5
        const val DRIVER_STATUS = 6
        const val LOGOUT = 7
        const val DISCLAIM = 8
        const val ORDER_DETAILS = 9
        const val REVIEWS = 10
        const val INVOICES = 11
        const val INVOICE_DETAILS = 12

        /**
         * The text shown when the server has nothing for that request (success 0).
         */
        private val emptyTexts = mapOf(
            ON_GOING to R.string.no_orders,
            WAITING to R.string.no_orders,
            DELIVERED to R.string.no_delivered_orders,
            EARNINGS to R.string.no_earnings,
            REVIEWS to R.string.no_reviews,
            INVOICES to R.string.no_invoices,
            DISCLAIM to R.string.order_not_disclaimed
        )
    }

    /**
     * This is a var because initRepository swaps in a new bag, and each request method reads the
     * field at call time, so a request joins whichever bag is current.
     */
    private var compositeDisposable = CompositeDisposable()
    /**
     * There is one MutableLiveData per code. results[code] is null for a null or unknown code, and
     * then every callback below posts nothing.
     */
    private val results = (ON_GOING..INVOICE_DETAILS).associateWith { MutableLiveData<ListenerResult>() }

    /**
     * These expose the same objects read-only, so only the callbacks in this class can post to
     * them.
     */
    val onGoingOrdersResult: LiveData<ListenerResult> = results.getValue(ON_GOING)
    val deliveredOrdersResult: LiveData<ListenerResult> = results.getValue(DELIVERED)
    val earningsResult: LiveData<ListenerResult> = results.getValue(EARNINGS)
    val waitingResult: LiveData<ListenerResult> = results.getValue(WAITING)
    val updateOrder: LiveData<ListenerResult> = results.getValue(UPDATE_ORDER)
    val driverStatusResult: LiveData<ListenerResult> = results.getValue(DRIVER_STATUS)
    val logoutResult: LiveData<ListenerResult> = results.getValue(LOGOUT)
    val disclaimOrder: LiveData<ListenerResult> = results.getValue(DISCLAIM)
    val orderDetails: LiveData<ListenerResult> = results.getValue(ORDER_DETAILS)
    val reviews: LiveData<ListenerResult> = results.getValue(REVIEWS)
    val invoices: LiveData<ListenerResult> = results.getValue(INVOICES)
    val invoiceDetails: LiveData<ListenerResult> = results.getValue(INVOICE_DETAILS)

    fun initRepository(context: Context) {
        // In RxJava, anything added to an already disposed CompositeDisposable is disposed at
        // once, so a new bag is needed here before requests can run again.
        compositeDisposable = CompositeDisposable()
        repository.initRepository(context, this)
    }

    /**
     * Ongoing and waiting orders use the same repository call and differ only in their code, which
     * keeps their answers on separate LiveData.
     */
    fun getOnGoingOrders(token: String, body: JSONObject, apiService: APIsInterface) =
        repository.getOrders(token, body, apiService, compositeDisposable, ON_GOING)

    fun getWaitingOrders(token: String, body: JSONObject, apiService: APIsInterface) =
        repository.getOrders(token, body, apiService, compositeDisposable, WAITING)

    fun getDeliveredOrders(body: JSONObject, apiService: APIsInterface) =
        repository.getDeliveredOrders(body, apiService, compositeDisposable, DELIVERED)

    /**
     * Earnings reuse the delivered-orders call; the EARNINGS code sends the answer to
     * earningsResult instead of deliveredOrdersResult.
     */
    fun getEarnings(body: JSONObject, apiService: APIsInterface) =
        repository.getDeliveredOrders(body, apiService, compositeDisposable, EARNINGS)

    fun updateOrderStatus(token: String, body: JSONObject, apiService: APIsInterface) =
        repository.updateOrderStatus(token, body, apiService, compositeDisposable, UPDATE_ORDER)

    /**
     * OrderDisclaim goes to the same path and answer type as an order status.
     */
    fun disclaimOrder(token: String, body: JSONObject, apiService: APIsInterface) =
        repository.updateOrderStatus(token, body, apiService, compositeDisposable, DISCLAIM)

    fun updateDriverStatus(token: String, body: JSONObject, apiService: APIsInterface) =
        repository.updateDriverStatus(token, body, apiService, compositeDisposable, DRIVER_STATUS)

    fun logout(token: String, body: JSONObject, apiService: APIsInterface) =
        repository.logout(token, body, apiService, compositeDisposable, LOGOUT)

    fun getOrderDetails(body: JSONObject, apiService: APIsInterface) =
        repository.getOrderDetails(body, apiService, compositeDisposable, ORDER_DETAILS)

    fun getReviews(body: JSONObject, apiService: APIsInterface) =
        repository.getReviewsDetails(body, apiService, compositeDisposable, REVIEWS)

    fun getInvoices(body: JSONObject, apiService: APIsInterface) =
        repository.getInvoices(body, apiService, compositeDisposable, INVOICES)

    fun getInvoiceDetails(body: JSONObject, apiService: APIsInterface) =
        repository.getInvoiceDetails(body, apiService, compositeDisposable, INVOICE_DETAILS)

    /**
     * An order update is shown as the server's message.
     */
    override fun onSuccess(response: Any?, code: Int?) {
        // Only UPDATE_ORDER is unwrapped to its message. DISCLAIM goes through the same repository
        // call but posts the whole response object.
        val success = if (code == UPDATE_ORDER) (response as UpdateOrderResponse).message else response
        // postValue may be called from any thread and delivers on the main thread; values posted
        // before the main thread runs collapse to the last one.
        results[code]?.postValue(ListenerResult(success = success))
    }

    /**
     * The stuck dialog only shows a text, so a refused disclaim gets its text too.
     */
    override fun onError(errorMessage: String, code: Int?) {
        // For example, a refused disclaim with any server message posts error =
        // R.string.order_not_disclaimed, and the message itself is dropped.
        if (code == DISCLAIM) {
            onError(code)
        } else {
            results[code]?.postValue(ListenerResult(errorMessage = errorMessage))
        }
    }

    override fun onError(code: Int?) {
        // Only the seven codes in emptyTexts get a text. For example, code 3 posts
        // R.string.no_earnings, while LOGOUT or ORDER_DETAILS post a result whose error is null.
        results[code]?.postValue(ListenerResult(error = emptyTexts[code]))
    }

    override fun onCleared() {
        super.onCleared()
        // This disposes the requests held by the current bag once the owning screen is gone for
        // good.
        compositeDisposable.dispose()
    }
}
