/*
 * Lists the orders waiting for the driver and lets them accept or reject each one. onResume
 * prepares the view model's repository with this activity and fetches the list with the
 * "WaitingOrders" action. The waitingResult observer then shows an error text, a toast or a new
 * WaitingOrdersAdapter, which gets this activity as its WaitingOrdersInterface. The adapter's
 * accept and disclaim callbacks send an "OrderStatus" request, and the updateOrder observer
 * reloads the list after a success. Each request opens the progress dialog, and each observed
 * result closes it.
 */
package eu.dortador.courier.ui.orders.waiting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.api.Constants
import eu.dortador.courier.data.ListenerResult
import eu.dortador.courier.models.Order
import eu.dortador.courier.models.OrdersResponse
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.orders.OrdersActivity
import eu.dortador.courier.ui.orders.OrdersViewModel
import eu.dortador.courier.ui.orders.OrdersViewModelFactory
import eu.dortador.courier.utils.LoginSession
import java.util.ArrayList
import org.json.JSONObject

class WaitingOrdersActivity : BaseActivity(), WaitingOrdersInterface {

    // The views of R.layout.activity_waiting_orders, looked up where they are used.
    private val backArrowIV get() = findViewById<ImageView>(R.id.backArrowIV)
    private val waitingOrdersEmptyTV get() = findViewById<TextView>(R.id.waitingOrdersEmptyTV)
    private val waitingOrdersRV get() = findViewById<RecyclerView>(R.id.waitingOrdersRV)

    /**
     * Assigned in onCreate before any observer or fetch needs it. onResume, which uses it, always
     * runs after onCreate.
     */
    private lateinit var viewModel: OrdersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waiting_orders)

        // The provider returns the same OrdersViewModel for this activity across configuration
        // changes. The factory is only used to build it the first time.
        viewModel = ViewModelProvider(this, OrdersViewModelFactory())
            .get(OrdersViewModel::class.java)

        viewModel.waitingResult.observe(this, object: Observer<ListenerResult>{
            override fun onChanged(result: ListenerResult?) {
                result?.let {
                    // The cases are tested in order: error, then errorMessage, then success. Only
                    // the error case, a string resource id, shows the empty text. A toast leaves
                    // both the list and the text hidden.
                    if (it.error != null) {
                        it.error?.let {
                            waitingOrdersEmptyTV.visibility = View.VISIBLE
                            waitingOrdersEmptyTV.text = getString(it)
                        }
                    } else if (it.errorMessage != null) {
                        it.errorMessage?.let { message ->
                            showToast(message)
                        }
                    } else if (it.success != null) {
                        it.success?.let { data ->
                            val ordersResponse = data as OrdersResponse
                            // Assumes success carries an OrdersResponse whose orders is an
                            // ArrayList. Any other type throws ClassCastException.
                            val orders = ordersResponse.orders as ArrayList<Order>

                            waitingOrdersRV.layoutManager = LinearLayoutManager(this@WaitingOrdersActivity, RecyclerView.VERTICAL, false)
                            // The activity is passed as the context and also as the interface. The
                            // adapter's buttons then call onAcceptClicked and onDisclaimClicked
                            // below.
                            waitingOrdersRV.adapter = WaitingOrdersAdapter(this@WaitingOrdersActivity, orders, this@WaitingOrdersActivity)
                            waitingOrdersRV.visibility = View.VISIBLE
                        }
                    }

                    // Runs for every non-null result and closes the dialog opened in
                    // getWaitingOrders.
                    this@WaitingOrdersActivity.hideProgressDialog()
                }
            }

        })

        // On success the list is fetched again and the success value is shown as a toast, so it
        // must be a String. The dialog closes first, as the reload opens it again.
        viewModel.updateOrder.observe(this, object: Observer<ListenerResult>{
            override fun onChanged(result: ListenerResult?) {
                result?.let {
                    this@WaitingOrdersActivity.hideProgressDialog()

                    if (it.errorMessage != null) {
                        it.errorMessage?.let { message ->
                            showToast(message)
                        }
                    } else if (it.success != null) {
                        it.success?.let {
                            getWaitingOrders()
                            showToast(it as String)
                        }
                    }
                }
            }

        })

        backArrowIV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and before the fetch, so the repository is set up with this
        // activity before getWaitingOrders calls the view model.
        viewModel.initRepository(this)
        getWaitingOrders()
    }

    override fun onBackPressed() {
        // Back always starts OrdersActivity again and finishes this one, instead of returning to
        // the previous screen. super is not called.
        startActivity(Intent(this@WaitingOrdersActivity, OrdersActivity::class.java))
        finish()
    }

    private fun getWaitingOrders() {
        // When offline, only the alert is shown. The views keep their visibility and no dialog is
        // opened.
        if(!isOnline()){
            noInternetAlertDialog()
            return
        }


        val loginSession = LoginSession.getInstance(this.baseContext)

        // Both views are hidden first, so only the coming result decides which one becomes visible
        // again.
        waitingOrdersEmptyTV.visibility = View.GONE
        waitingOrdersRV.visibility = View.GONE

        showProgressDialog()

        val jsonObject = JSONObject()
        jsonObject.put("driverid", loginSession.userId)
        jsonObject.put("action", "WaitingOrders")

        viewModel.getWaitingOrders(loginSession.token, jsonObject, APIsClient.getClient())
    }

    private fun updateOrder(status: String, orderId: Int){
        if(!isOnline()){
            noInternetAlertDialog()
            return
        }

        // The dialog is opened before the request and closed by the updateOrder observer. After a
        // success, the reload opens it again.
        showProgressDialog()

        val loginSession = LoginSession.getInstance(this.baseContext)

        val jsonObject = JSONObject()
        jsonObject.put("driverid", loginSession.userId)
        jsonObject.put("action", "OrderStatus")
        // The driver id, action and order id are the same for both buttons. Only status differs
        // between accepting and rejecting.
        jsonObject.put("orderid", orderId)
        jsonObject.put("status", status)

        viewModel.updateOrderStatus(loginSession.token, jsonObject, APIsClient.getClient())

    }

    override fun onDisclaimClicked(orderId: Int) {
        // Rejecting sends the literal "Reject", while accepting sends
        // Constants.OrderStatusDriverAccepted. Both go through updateOrder and its offline check.
        updateOrder("Reject", orderId)
    }

    override fun onAcceptClicked(orderId: Int) {
        updateOrder(Constants.OrderStatusDriverAccepted, orderId)
    }


}
