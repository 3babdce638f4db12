/*
 * Shows a courier's delivered orders for one day, loading today's orders each time the fragment
 * resumes and letting the user pick an earlier day. Both paths format the chosen day twice: a
 * fixed yyyy-MM-dd string goes into a JSON request passed to the shared OrdersViewModel, and a
 * localized short form goes on the date label. Sending a request hides the list and the empty
 * message and shows the activity's progress dialog. The observer on deliveredOrdersResult later
 * fills one of them and hides the dialog again. Every step looks up its widgets through
 * requireView(), so requests can only run while the view exists.
 */
package eu.dortador.courier.ui.orders.fragments

import android.app.DatePickerDialog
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
import eu.dortador.courier.models.DeliveredOrdersResponse
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.orders.OrdersViewModel
import eu.dortador.courier.ui.orders.adapters.DeliveredOrdersAdapter
import eu.dortador.courier.utils.LanguageRoutes
import eu.dortador.courier.utils.LoginSession
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DeliveredFragment(private val viewModel: OrdersViewModel,
                        private val activity: BaseActivity) : Fragment() {

    private lateinit var adapter: DeliveredOrdersAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_delivered_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only one branch runs per result, checked in the order error, errorMessage, success. The
        // progress dialog is hidden after whichever branch ran, and also when none of the three is
        // set. The observer is tied to the view's lifecycle, so it stops when the view is
        // destroyed.
        viewModel.deliveredOrdersResult.observe(viewLifecycleOwner, Observer{
            it?.let {
                if (it.error != null) {
                    // error is passed to getString, so it is a string resource id shown as the
                    // empty-state text.
                    requireView().findViewById<TextView>(R.id.deliveredOrdersEmptyTV).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.deliveredOrdersEmptyTV).text =
                        getString(it.error)
                } else if (it.errorMessage != null) {
                    // A server message only raises a toast; the list and empty text stay hidden
                    // from the request step.
                    activity.showToast(it.errorMessage)
                } else if (it.success != null) {
                    val deliveredOrdersResult =
                        it.success as DeliveredOrdersResponse
                    val deliveredOrders =
                        deliveredOrdersResult.orders as ArrayList<DeliveredOrdersResponse.DeliveredOrder>
                    // A new adapter and layout manager are built for every successful result,
                    // replacing whatever the list showed before.
                    adapter = DeliveredOrdersAdapter(
                        activity.baseContext,
                        deliveredOrders
                    )

                    requireView().findViewById<RecyclerView>(R.id.deliveredOrdersRV).layoutManager =
                        LinearLayoutManager(activity.baseContext, RecyclerView.VERTICAL, false)
                    requireView().findViewById<RecyclerView>(R.id.deliveredOrdersRV).adapter =
                        adapter
                    requireView().findViewById<RecyclerView>(R.id.deliveredOrdersRV).visibility =
                        View.VISIBLE
                }
                activity.hideProgressDialog()
            }
        })

        requireView().findViewById<TextView>(R.id.pickDateTV).setOnClickListener {
            // The calendar starts at the current moment, so the dialog opens on today; the
            // listener then overwrites only year, month and day on this same instance.
            val c = Calendar.getInstance()
            val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
                c.set(Calendar.YEAR, year)
                // The picker's month is zero-based, as Calendar.MONTH is, so it is stored
                // unchanged.
                c.set(Calendar.MONTH, month)
                c.set(Calendar.DAY_OF_MONTH, day)

                val locale = LanguageRoutes.getCurrentLanguageLocale(activity.baseContext)
                val selectedDateFormat =
                    SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val date: String = selectedDateFormat.format(c.time)
                val displayedDateFormat =
                    SimpleDateFormat("EEE, d MMM", locale)
                val pickedDate: String = displayedDateFormat.format(c.time)

                requireView().findViewById<TextView>(R.id.pickDateTV).text = pickedDate
                getDeliveredOrders(date)
            }

            val dpd = DatePickerDialog(
                activity,
                R.style.DialogTheme,
                dateSetListener,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)
            )
            // Caps the picker at the current moment, so future days cannot be chosen.
            dpd.datePicker.maxDate = Date().time
            dpd.show()
        }
    }

    //getting current date in format "EEE, d MMM"
    private fun getTodayDeliveredOrders() {
        val cal = Calendar.getInstance()
        val locale = LanguageRoutes.getCurrentLanguageLocale(activity.baseContext)
        val requestFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val finalFormat = SimpleDateFormat("EEE, d MMM", locale)

        val formattedDate = requestFormat.format(cal.time)
        val currentDate = finalFormat.format(cal.time)

        requireView().findViewById<TextView>(R.id.pickDateTV).text = currentDate
        getDeliveredOrders(formattedDate)
    }

    //get delivered orders for the picked date
    internal fun getDeliveredOrders(pickedDate: String) {
        // When offline, only the no-internet dialog appears, and whatever list or message was
        // shown stays as it was.
        if (!activity.isOnline()) {
            activity.noInternetAlertDialog()
        } else {
            val loginSession = LoginSession.getInstance(activity.baseContext)

            requireView().findViewById<TextView>(R.id.deliveredOrdersEmptyTV).visibility =
                View.GONE
            requireView().findViewById<RecyclerView>(R.id.deliveredOrdersRV).visibility =
                View.GONE
            activity.showProgressDialog()

            val jObject = JSONObject()
            // The request body holds the logged-in driver's id, the fixed action CompletedOrders
            // and the yyyy-MM-dd date.
            jObject.put("driverid", loginSession.userId)
            jObject.put("action", "CompletedOrders")
            jObject.put("date", pickedDate)

            viewModel.getDeliveredOrders(jObject, APIsClient.getClient())
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a date picked earlier is replaced by today after the user
        // returns to this fragment.
        getTodayDeliveredOrders()
    }
}
