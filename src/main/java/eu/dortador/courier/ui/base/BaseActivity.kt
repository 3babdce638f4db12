/*
 * Base screen that other activities extend for shared helpers: a reusable blocking progress
 * dialog, a no-internet dialog, a connectivity check, email validation, centred toasts and
 * keyboard hiding. While the screen is resumed it listens for order-assignment broadcasts and
 * opens NewOrderActivity with the received order id. The listener is created and registered in
 * onResume and removed in onPause, so only the foreground screen reacts.
 */
package eu.dortador.courier.ui.base

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import eu.dortador.courier.R
import eu.dortador.courier.api.Constants
import eu.dortador.courier.ui.neworder.NewOrderActivity
import eu.dortador.courier.utils.LanguageRoutes

open class BaseActivity : AppCompatActivity() {

        //Progress Dialog.
        private lateinit var progressDialog: AlertDialog

        //Show progress dialog.
        fun showProgressDialog() {
                // The dialog is built once per activity and then reused; building it also shows
                // it, so the first call already displays it here.
                if (!this::progressDialog.isInitialized) {
                        progressDialog = AlertDialog.Builder(this)
                                    .setView(layoutInflater.inflate(R.layout.custom_progressbar, null))
                                    .also { it.create() }
                                    .show().apply {
                                            setCanceledOnTouchOutside(false)
                                            setCancelable(false)
                                            // Fixed 400 by 500 pixel window that back presses and
                                            // outside taps cannot cancel, so it stays until
                                            // hideProgressDialog dismisses it.
                                            window!!.setLayout(400, 500)
                                            window?.setBackgroundDrawableResource(android.R.color.transparent)
                                    }
                }

                if (! isFinishing) progressDialog.show()
        }

        //Hide progress dialog.
        fun hideProgressDialog() {
                // Call only after at least one showProgressDialog call; before that the lateinit
                // field is unset and reading it throws.
                if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                }
        }

    open fun noInternetAlertDialog() {
        AlertDialog.Builder(this)
            .setView(layoutInflater.inflate(R.layout.custom_no_internet_dialog, null))
            .also { it.create() }
            .show().also {alert ->
                alert.window?.setBackgroundDrawableResource(android.R.color.transparent)

                alert.findViewById<Button>(R.id.noInternetActionBtn)
                    ?.setOnClickListener { alert.dismiss() }
            }
    }

        open fun isOnline(): Boolean {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // No active network, or no capabilities for it, counts as offline.
                        val nc = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
                        //It will check for wifi, cellular and VPN networks
                        return nc.hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI
                        ) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(
                                NetworkCapabilities.TRANSPORT_VPN
                        )
                } else {
                        // Before API 23 the older network-type check is used; any type other than
                        // Wi-Fi, mobile or VPN, such as Ethernet, gives false, as it does on the
                        // newer path.
                        val activeNetwork: NetworkInfo = cm.activeNetworkInfo ?: return false
                        return when (activeNetwork.type) {
                                ConnectivityManager.TYPE_WIFI -> true
                                ConnectivityManager.TYPE_MOBILE -> true
                                ConnectivityManager.TYPE_VPN -> true
                                else -> false
                        }
                }
        }

        //Email validation
        open fun validEmail(email: String): Boolean {
                return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

    //Toast message.
    open fun showToast(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.CENTER, 0, 0)
            show()
        }
    }

        /**
         * Hides the soft keyboard for the currently focused view.
         */
        fun Activity.hideKeyboard() {
                // With nothing focused, a new unattached View is passed so the helper still
                // receives a view.
                hideKeyboard(currentFocus ?: View(this))
        }

        private fun Context.hideKeyboard(view: View) {
                val inputMethodManager =
                        getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                LanguageRoutes.loadConfiguration(this) // Apply the saved language configuration.
        }

    override fun onResume() {
        super.onResume()
        // A new receiver is made on each resume and registered with the not-exported flag, so
        // broadcasts from other apps are not delivered to it.
        receiver = MyReceiver()
        val filter = IntentFilter(Constants.BROADCAST_ASSIGN_ORDER)
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        try {
            // Only the "Receiver not registered" IllegalArgumentException is swallowed; any other
            // failure is rethrown.
            unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            if (!e.message.toString().contains("Receiver not registered"))
                throw e
        }
    }

    /**
     * Set in onResume and read in onPause, so it relies on onResume having run first.
     */
    private lateinit var receiver: MyReceiver

    inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (Constants.BROADCAST_ASSIGN_ORDER == intent.action) {
                // The order id is read from an extra keyed by the action string itself and
                // forwarded under "NewOrder"; it is null if the sender left it out.
                val orderId = intent.getStringExtra(Constants.BROADCAST_ASSIGN_ORDER)
                val newOrderIntent = Intent(this@BaseActivity, NewOrderActivity::class.java).apply {
                    putExtra("NewOrder", orderId)
                }
                startActivity(newOrderIntent)
            }
        }
    }

}
