/*
 * Passes order, driver status, logout, review and invoice requests to OrdersDataSource, with
 * itself as the listener. It forwards every outcome to the RepositoryInterface set by
 * initRepository. A single shared instance is created on the first getInstance call and kept. A
 * later initRepository call therefore sends the answers of calls still in flight to the new
 * anInterface. Every reply arrives through the same three listener methods, so the request code
 * each caller supplies is how the receiver tells replies apart.
 */
package eu.dortador.courier.data.orders

import android.content.Context

import eu.dortador.courier.api.APIsInterface
import eu.dortador.courier.api.APIsListener
import eu.dortador.courier.data.RepositoryInterface

import io.reactivex.disposables.CompositeDisposable

import org.json.JSONObject

class OrdersRepository(private val dataSource: OrdersDataSource) :
    APIsListener {

    private lateinit var anInterface: RepositoryInterface
    private lateinit var context: Context

    companion object {
        @Volatile
        private var instance: OrdersRepository? = null

        /**
         * Later calls return the existing instance and ignore their dataSource argument.
         */
        @Synchronized
        fun getInstance(dataSource: OrdersDataSource): OrdersRepository =
            instance ?: OrdersRepository(dataSource).also { instance = it }
    }

    /**
     * Must run before any request's answer arrives. Until then anInterface is uninitialized, and
     * forwarding to it throws.
     */
    fun initRepository(context: Context, anInterface: RepositoryInterface) {
        // The application's context, so that no screen is kept once it is closed.
        this.context = context.applicationContext
        this.anInterface = anInterface
    }


    fun getOrders(
        token: String, body: JSONObject,
        apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int
    ) {
        dataSource.getOrders(token, body, apiService, compositeDisposable, code, this)
    }

    fun getDeliveredOrders(
        body: JSONObject,
        apiService: APIsInterface,
        compositeDisposable: CompositeDisposable,
        code: Int
    ) {
        dataSource.getDeliveredOrders(body, apiService, compositeDisposable, code, this)
    }

    fun updateOrderStatus(
        token: String, body: JSONObject,
        apiService: APIsInterface, compositeDisposable: CompositeDisposable, code: Int
    ) {
        dataSource.updatedOrderStatus(token, body, apiService, compositeDisposable, code, this)
    }


    fun updateDriverStatus(
        token: String, body: JSONObject,
        apiService: APIsInterface, compositeDisposable: CompositeDisposable, code: Int
    ) {
        dataSource.updateDriverStatus(token, body, apiService, compositeDisposable, code, this)
    }


    fun logout(
        token: String, body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int
    ) {
        dataSource.logout(token, body, apiService, compositeDisposable, code, this)
    }

    fun getOrderDetails(
        body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int
    ) {
        dataSource.getOrderDetails(body, apiService, compositeDisposable, code, this)
    }

    fun getReviewsDetails(
        body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int
    ) {
        dataSource.getReviewsDetails(body, apiService, compositeDisposable, code, this)
    }

    fun getInvoices(
        body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int
    ) {
        dataSource.getInvoices(body, apiService, compositeDisposable, code, this)
    }

    fun getInvoiceDetails(
        body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int
    ) {
        dataSource.getInvoiceDetails(body, apiService, compositeDisposable, code, this)
    }

    /**
     * The response arrives untyped, so the receiver must cast it according to the request code.
     */
    override fun onResponseListener(response: Any?, code: Int?) {
        anInterface.onSuccess(response, code)
    }

    /**
     * A failure with only a code is forwarded as onError(code), whereas LoginRepository drops it.
     */
    override fun onFailureListener(code: Int?) {
        anInterface.onError(code)
    }

    /**
     * A failure with a message keeps both the message and the code.
     */
    override fun onFailureListener(errorMessage: String, code: Int?) {
        anInterface.onError(errorMessage, code)
    }


}
