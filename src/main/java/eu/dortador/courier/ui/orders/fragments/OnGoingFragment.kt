/*
 * Shows the driver's accepted orders in a list and fetches them again each time the fragment
 * resumes. onResume sends a request with the session's driver id and the "DriverAcceptedOrders"
 * action to the shared view model. The observer set up in onViewCreated then shows an error text,
 * a toast, or a fresh adapter, passes the driver status to the host interface, and closes the
 * progress dialog that the request opened. onPause tells the current adapter to stop its timers.
 * The view model, activity and interface come in through the constructor.
 */
package eu.dortador.courier.ui.orders.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.data.ListenerResult
import eu.dortador.courier.models.Order
import eu.dortador.courier.models.OrdersResponse
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.orders.OrdersInterface
import eu.dortador.courier.ui.orders.OrdersViewModel
import eu.dortador.courier.ui.orders.adapters.OnGoingOrdersAdapter
import eu.dortador.courier.utils.LoginSession
import java.util.ArrayList
import org.json.JSONObject

class OnGoingFragment(private val viewModel: OrdersViewModel, private val activity: BaseActivity,
                      private val anInterface: OrdersInterface) : Fragment() {

    // The views of R.layout.fragment_ongoing_orders, looked up where they are used.
    private val onGoingOrdersEmptyTV get() = requireView().findViewById<TextView>(R.id.onGoingOrdersEmptyTV)
    private val onGoingOrdersRV get() = requireView().findViewById<RecyclerView>(R.id.onGoingOrdersRV)

    /**
     * Null until the first successful result, then replaced on every later success, so onPause
     * only reaches the latest adapter.
     */
    private var adapter: OnGoingOrdersAdapter? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ongoing_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so the observer ends when the view is destroyed and a new
        // one is added when the view is created again.
        viewModel.onGoingOrdersResult.observe(viewLifecycleOwner, object : Observer<ListenerResult> {
            override fun onChanged(result: ListenerResult?) {
                result?.let {
                    // The cases are tested in order: an error resource wins over a message, and a
                    // message wins over success. Only the error case shows the empty text. A toast
                    // leaves both views hidden, as getOnGoingOrders left them.
                    if (it.error != null) {
                        it.error?.let {
                            onGoingOrdersEmptyTV.visibility = View.VISIBLE
                            // The error holds a string resource id, which getString resolves to
                            // the shown text.
                            onGoingOrdersEmptyTV.text = getString(it)
                        }
                    } else if (it.errorMessage != null) {
                        it.errorMessage?.let { message ->
                            activity.showToast(message)
                        }
                    } else if (it.success != null) {
                        it.success?.let { data ->
                            val ordersResponse = data as OrdersResponse
                            // Both casts assume success carries an OrdersResponse whose orders is
                            // an ArrayList. Any other type throws ClassCastException here.
                            val orders = ordersResponse.orders as ArrayList<Order>
                            val driverStatus = ordersResponse.driverStatus

                            anInterface.checkDriverStatus(driverStatus)

                            adapter = OnGoingOrdersAdapter(this@OnGoingFragment.activity.baseContext, orders)

                            onGoingOrdersRV.layoutManager = LinearLayoutManager(activity.baseContext, RecyclerView.VERTICAL, false)
                            onGoingOrdersRV.adapter = adapter
                            onGoingOrdersRV.visibility = View.VISIBLE
                        }
                    }

                    // Runs for every non-null result, whichever case matched, and closes the
                    // dialog opened in getOnGoingOrders.
                    activity.hideProgressDialog()
                }
            }

        })
    }

    private fun getOnGoingOrders() {

        // When offline, only the alert is shown. The views keep their current visibility and no
        // dialog is opened.
        if(!activity.isOnline()){
            activity.noInternetAlertDialog()
            return
        }


        val loginSession = LoginSession.getInstance(activity.baseContext)

        // Both views are hidden first, so only the coming result decides which one becomes visible
        // again.
        onGoingOrdersEmptyTV.visibility = View.GONE
        onGoingOrdersRV.visibility = View.GONE

        activity.showProgressDialog()

        val jsonObject = JSONObject()
        jsonObject.put("driverid", loginSession.userId)
        jsonObject.put("action", "DriverAcceptedOrders")

        viewModel.getOnGoingOrders(loginSession.token, jsonObject, APIsClient.getClient())
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched on every resume, not once on creation, so coming back to the
        // fragment reloads it.
        getOnGoingOrders()
    }

    override fun onPause() {
        super.onPause()
        // The adapter is null before the first successful result, and then there are no timers to
        // stop.
        adapter?.let {
            it.getAdapterInterface().onFragmentPauseStopTimers()
        }
    }
}
