/*
 * Runs the home screen around one OrdersViewModel shared with its three tab fragments. The duty
 * switch sends a DriverStatus request. Its answer on driverStatusResult either resets the switch
 * from LoginSession or applies the requested status through checkDriverStatus, which saves it,
 * sets the switch and starts or stops UpdateLocationService. Logout sends a request and, once
 * answered, clears the session and Intercom, stops the location service and opens LoginActivity.
 * initRepository runs on each resume, before any request from this screen.
 */
package eu.dortador.courier.ui.orders

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.api.Constants
import eu.dortador.courier.models.UpdateOrderResponse
import eu.dortador.courier.ui.account.MyAccountActivity
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.invoice.InvoicesActivity
import eu.dortador.courier.ui.languages.LanguagesActivity
import eu.dortador.courier.ui.login.LoginActivity
import eu.dortador.courier.ui.orders.fragments.DeliveredFragment
import eu.dortador.courier.ui.orders.fragments.EarningsFragment
import eu.dortador.courier.ui.orders.fragments.OnGoingFragment
import eu.dortador.courier.ui.orders.waiting.WaitingOrdersActivity
import eu.dortador.courier.ui.reviews.ReviewsActivity
import eu.dortador.courier.utils.LoginSession
import eu.dortador.courier.utils.UpdateLocationService

import io.intercom.android.sdk.Intercom

import org.json.JSONObject

/**
 * Home: the ongoing, delivered and earnings tabs, the on-duty switch and the way to every other
 * screen.
 */
class OrdersActivity : BaseActivity(), OrdersInterface {

    private lateinit var viewModel: OrdersViewModel
    private lateinit var loginSession: LoginSession
    /**
     * The status last sent; the success observer applies it, since UpdateOrderResponse does not
     * carry the status.
     */
    private var requestedStatus = Constants.DriverOffline

    /**
     * Looked up anew on each read.
     */
    private val dutySwitch get() = findViewById<SwitchCompat>(R.id.dutySwitch)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Taken before super.onCreate because the fragment factory below needs it when fragments
        // are restored.
        viewModel = ViewModelProvider(this, OrdersViewModelFactory()).get(OrdersViewModel::class.java)
        // The tabs take the view model and this screen, also when the system restores them.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            // The tabs have no no-argument constructor, so the default factory could not rebuild
            // them; the factory is set before super.onCreate because that call restores them.
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment = when (className) {
                OnGoingFragment::class.java.name -> OnGoingFragment(viewModel, this@OrdersActivity, this@OrdersActivity)
                DeliveredFragment::class.java.name -> DeliveredFragment(viewModel, this@OrdersActivity)
                EarningsFragment::class.java.name -> EarningsFragment(viewModel, this@OrdersActivity)
                else -> super.instantiate(classLoader, className)
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)
        loginSession = LoginSession.getInstance(this)
        findViewById<TextView>(R.id.driverNameTV).text = loginSession.userName
        // The switch starts from the saved status and is on only for Constants.DriverAvailable.
        dutySwitch.isChecked = loginSession.userStatus == Constants.DriverAvailable

        viewModel.driverStatusResult.observe(this, Observer {
            val result = it ?: return@Observer
            hideProgressDialog()
            if (result.errorMessage != null) {
                showToast(result.errorMessage)
                // A refusal puts the switch back to the status in the session, undoing the user's
                // flip.
                dutySwitch.isChecked = loginSession.userStatus == Constants.DriverAvailable
            } else if (result.success != null) {
                showToast((result.success as UpdateOrderResponse).message)
                // Example: turning the switch on sends DriverAvailable; on success,
                // checkDriverStatus saves it and starts the location service with the token and
                // user id.
                checkDriverStatus(requestedStatus)
            }
        })

        viewModel.logoutResult.observe(this, Observer {
            val result = it ?: return@Observer
            hideProgressDialog()
            if (result.errorMessage != null) {
                showToast(result.errorMessage)
            } else if (result.success != null) {
                // The order is: clear the session and Intercom's user, stop tracking, then open
                // login and close home so that back does not return here.
                loginSession.logout()
                Intercom.client().logout()
                stopService(Intent(this, UpdateLocationService::class.java))
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        })

        // The three tabs are built once per onCreate and reused on each tab tap; replace swaps
        // them in the container.
        val onGoingFragment = OnGoingFragment(viewModel, this, this)
        val deliveredFragment = DeliveredFragment(viewModel, this)
        val earningsFragment = EarningsFragment(viewModel, this)
        // Ongoing shows first, also after a recreation, replacing any restored tab.
        showFragment(onGoingFragment)
        findViewById<Button>(R.id.onGoingTabBtn).setOnClickListener { showFragment(onGoingFragment) }
        findViewById<Button>(R.id.deliveredTabBtn).setOnClickListener { showFragment(deliveredFragment) }
        findViewById<Button>(R.id.earningsTabBtn).setOnClickListener { showFragment(earningsFragment) }

        // A click listener, not a checked-change one, so setting isChecked in code sends no
        // request.
        dutySwitch.setOnClickListener { updateDriverStatus() }
        open(R.id.waitingOrdersBtn, WaitingOrdersActivity::class.java)
        open(R.id.reviewsBtn, ReviewsActivity::class.java)
        open(R.id.invoicesBtn, InvoicesActivity::class.java)
        open(R.id.myAccountBtn, MyAccountActivity::class.java)
        open(R.id.languagesBtn, LanguagesActivity::class.java)
        findViewById<Button>(R.id.logoutBtn).setOnClickListener { logout() }
    }

    override fun onResume() {
        super.onResume()
        viewModel.initRepository(this)
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.ordersFragmentContainer, fragment).commit()
    }

    private fun open(buttonId: Int, screen: Class<*>) {
        findViewById<Button>(buttonId).setOnClickListener { startActivity(Intent(this, screen)) }
    }

    /**
     * The switch has already moved; it moves back if the request can't be sent or is refused.
     */
    private fun updateDriverStatus() {
        // Read after the tap, so isChecked already holds the wanted state.
        requestedStatus = if (dutySwitch.isChecked) Constants.DriverAvailable else Constants.DriverOffline
        if (!isOnline()) {
            // With no connection, the flip is undone and nothing is sent.
            dutySwitch.isChecked = !dutySwitch.isChecked
            noInternetAlertDialog()
            return
        }
        if (requestedStatus == Constants.DriverAvailable &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission request does not wait for an answer; the status request below is sent
            // either way.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
        showProgressDialog()
        val body = JSONObject()
            .put("driverid", loginSession.userId)
            .put("action", "DriverStatus")
            .put("status", requestedStatus)
        viewModel.updateDriverStatus(loginSession.token, body, APIsClient.client)
    }

    /**
     * Keeps the session, the switch and the location service in line with the driver's status.
     */
    override fun checkDriverStatus(driverStatus: String) {
        // Only Constants.DriverAvailable counts as on duty; any other string stops the service and
        // unchecks the switch.
        loginSession.saveUserStatus(driverStatus)
        val available = driverStatus == Constants.DriverAvailable
        dutySwitch.isChecked = available
        val service = Intent(this, UpdateLocationService::class.java)
        if (available) {
            service.putExtra("Token", loginSession.token)
            service.putExtra("UserId", loginSession.userId)
            startService(service)
        } else {
            // Stopping a service that is not running does nothing.
            stopService(service)
        }
    }

    private fun logout() {
        // Offline, logout sends nothing and the session is kept.
        if (!isOnline()) {
            noInternetAlertDialog()
        } else {
            showProgressDialog()
            val body = JSONObject().put("driverid", loginSession.userId).put("action", "Logout")
            viewModel.logout(loginSession.token, body, APIsClient.client)
        }
    }
}
