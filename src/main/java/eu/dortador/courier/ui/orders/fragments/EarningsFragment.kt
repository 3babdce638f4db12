/*
 * Shows a courier's completed orders with their earnings and a total, reloading each time the
 * fragment resumes. getEarnings sends a JSON request with the driver id and the CompletedOrders
 * action, but no date, to the shared OrdersViewModel. While it runs, the content is hidden and the
 * activity's progress dialog is shown. The observer on earningsResult then shows the empty-state
 * message, a toast, or the list with a currency-prefixed total, and hides the dialog.
 */
package eu.dortador.courier.ui.orders.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.models.DeliveredOrdersResponse
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.orders.OrdersViewModel
import eu.dortador.courier.ui.orders.adapters.EarningsAdapter
import eu.dortador.courier.utils.LoginSession
import org.json.JSONObject
import java.util.ArrayList

class EarningsFragment(private val viewModel: OrdersViewModel,
                       private val activity: BaseActivity) : Fragment() {

    private lateinit var adapter: EarningsAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_earnings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Branches are checked in the order error, errorMessage, success, and only the first match
        // runs. The progress dialog is hidden after every non-null result.
        viewModel.earningsResult.observe(viewLifecycleOwner, Observer{
            it?.let {
                if (it.error != null) {
                    requireView().findViewById<TextView>(R.id.earningsEmptyTV).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.earningsEmptyTV).text =
                        getString(it.error)
                } else if (it.errorMessage != null) {
                    activity.showToast(it.errorMessage)
                } else if (it.success != null) {
                    val earningsResult =
                        it.success as DeliveredOrdersResponse
                    // The total is read from totalEarning of the final element, parsed as a float
                    // and formatted to two decimals in the device's default locale. For example,
                    // "7.5" becomes "7.50".
                    val earnings =
                        earningsResult.orders as ArrayList<DeliveredOrdersResponse.DeliveredOrder>
                    // the last order carries the running total
                    val totalEarnings = String.format("%.2f", earnings.get(earnings.size-1).totalEarning.toFloat())
                    val loginSession = LoginSession.getInstance(activity.baseContext)
                    // The label shows the session's currency symbol, a space, then the formatted
                    // amount.
                    requireView().findViewById<TextView>(R.id.totalEarningsValue).text =
                        loginSession.currencySymbol + " " + totalEarnings
                    // A new adapter and layout manager are created for each successful result.
                    adapter = EarningsAdapter(
                        activity.baseContext,
                        earnings
                    )

                    requireView().findViewById<RecyclerView>(R.id.earningsRV).layoutManager =
                        LinearLayoutManager(activity.baseContext, RecyclerView.VERTICAL, false)
                    requireView().findViewById<RecyclerView>(R.id.earningsRV).adapter =
                        adapter
                    // The earnings layout, which holds both the total and the list, becomes
                    // visible only on success.
                    requireView().findViewById<ConstraintLayout>(R.id.earningsLayout).visibility =
                        View.VISIBLE
                }
                activity.hideProgressDialog()
            }
        })
    }

    //get completed orders with their earnings
    private fun getEarnings() {
        if (!activity.isOnline()) {
            activity.noInternetAlertDialog()
        } else {
            val loginSession = LoginSession.getInstance(activity.baseContext)

            requireView().findViewById<TextView>(R.id.earningsEmptyTV).visibility =
                View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.earningsLayout).visibility =
                View.GONE
            activity.showProgressDialog()

            val jObject = JSONObject()
            jObject.put("driverid", loginSession.userId)
            // Unlike the delivered-orders request, no date is sent here, so the whole set of
            // completed orders is requested.
            jObject.put("action", "CompletedOrders")

            viewModel.getEarnings(jObject, APIsClient.getClient())
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the earnings each time the fragment becomes visible again.
        getEarnings()
    }
}
