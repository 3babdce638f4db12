/*
 * Signs the courier in and then opens the orders list. onCreate gets the LoginSession singleton,
 * builds a LoginViewModel and observes its loginResult; onResume binds the view model's repository
 * to this activity before any click can reach login. The login button checks connectivity and both
 * fields, shows a progress dialog and calls viewModel.login with the session's FCM token as the
 * device ID. The result observer hides that dialog, then either toasts the error or registers the
 * user with Intercom and replaces this screen with OrdersActivity. Separate links open the sign-up
 * and forgotten-password screens.
 */
package eu.dortador.courier.ui.login

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.forgetpassword.ForgetPasswordActivity
import eu.dortador.courier.ui.orders.OrdersActivity
import eu.dortador.courier.ui.signup.SignUpActivity
import eu.dortador.courier.utils.LoginSession
import eu.dortador.courier.utils.NotificationsUtils

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration

class LoginActivity : BaseActivity() {

    // The views of R.layout.activity_login, looked up where they are used.
    private val loginActionBtn get() = findViewById<Button>(R.id.loginActionBtn)
    private val loginForgetPasswordTV get() = findViewById<TextView>(R.id.loginForgetPasswordTV)
    private val loginPasswordET get() = findViewById<EditText>(R.id.loginPasswordET)
    private val loginPhoneET get() = findViewById<EditText>(R.id.loginPhoneET)
    private val loginSignUpTV get() = findViewById<TextView>(R.id.loginSignUpTV)

    private lateinit var viewModel: LoginViewModel
    private lateinit var loginSession: LoginSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        NotificationsUtils.getCurrentToken(this)
        loginSession = LoginSession.getInstance(this)
        // LoginViewModel takes a LoginRepository in its constructor, so a factory is needed, and
        // the provider returns the same instance after a configuration change.
        viewModel = ViewModelProvider(this, LoginViewModelFactory()).get(LoginViewModel::class.java)
        viewModel.loginResult.observe(this, Observer {
            if (it == null) {
                return@Observer
            }
            // This closes the dialog opened just before the login call.
            hideProgressDialog()
            when {
                // The error is checked first, so a result that had both fields set would be
                // treated as a failure.
                it.errorMessage != null -> {
                    showToast(it.errorMessage.toString())
                }
                it.success != null -> {

                    val registration = Registration.create()
                            .withUserId(loginSession.userName)
                    Intercom.client().registerIdentifiedUser(registration)
                    startActivity(Intent(this, OrdersActivity::class.java))
                    // Finishing here keeps the back button from returning to the login screen.
                    finish()
                }
            }
        })
        loadUI()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, and each call wraps the view model's disposable container in
        // a new one and binds the repository to this activity again.
        viewModel.initRepository(this)
    }

    private fun loadUI() {
        // Html.fromHtml gained a flags parameter in API 24 (N); older devices use the one-argument
        // form. Both calls build the same text, with the sign-up words in orange.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loginSignUpTV.text = Html.fromHtml(getString(R.string.dont_have_account) + " <font color='#F26722'>" + getString(R.string.sign_up) + " </font>", Html.FROM_HTML_MODE_COMPACT)
        } else {
            loginSignUpTV.text = Html.fromHtml(getString(R.string.dont_have_account) + " <font color='#F26722'>" + getString(R.string.sign_up) + " </font>")
        }
    }

    private fun initListeners() {
        loginSignUpTV.setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
        }
        loginActionBtn.setOnClickListener {
            // The token is read when the button is clicked, so any value stored after the screen
            // opened is still used.
            val deviceID = loginSession.fCMToken
            val mobileNumber = loginPhoneET.text.toString()
            val password = loginPasswordET.text.toString()
            // The checks run in order, and only the first one that fails shows a message:
            // connectivity, then the phone number, then the password.
            if (!isOnline()) {
                noInternetAlertDialog()
            } else if (mobileNumber.isEmpty()) {
                showToast(getString(R.string.please_enter_your_mobile_number))
            } else if (password.isEmpty()) {
                showToast(getString(R.string.please_enter_your_password))
            } else {
                hideKeyboard()
                showProgressDialog()
                viewModel.login(loginPhoneET.text.toString(), loginPasswordET.text.toString(), deviceID, APIsClient.client)
            }
        }
        loginForgetPasswordTV.setOnClickListener { startActivity(Intent(this, ForgetPasswordActivity::class.java)) }
    }

}
