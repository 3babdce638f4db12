/*
 * Sends the typed phone number through AccountViewModel's forget-password call and waits for the
 * answer on forgetPasswordResult. An error message is toasted and the screen stays; a success
 * toasts the server's message and closes the screen.
 */
package eu.dortador.courier.ui.forgetpassword

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.models.ForgetPassworResponse
import eu.dortador.courier.ui.account.AccountViewModel
import eu.dortador.courier.ui.account.AccountViewModelFactory
import eu.dortador.courier.ui.base.BaseActivity

import org.json.JSONObject

/**
 * Asks the server to reset the password of the driver with the given phone number.
 */
class ForgetPasswordActivity : BaseActivity() {

    private lateinit var viewModel: AccountViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        viewModel = ViewModelProvider(this, AccountViewModelFactory()).get(AccountViewModel::class.java)

        viewModel.forgetPasswordResult.observe(this, Observer {
            // LiveData hands its last value to a new observer, so after a rotation a stored
            // success toasts and closes the screen again.
            val result = it ?: return@Observer
            hideProgressDialog()
            if (result.errorMessage != null) {
                showToast(result.errorMessage)
            } else if (result.success != null) {
                showToast((result.success as ForgetPassworResponse).message)
                finish()
            }
        })

        findViewById<ImageView>(R.id.backArrowIV).setOnClickListener { finish() }
        findViewById<Button>(R.id.forgetPasswordBtn).setOnClickListener {
            val phone = findViewById<EditText>(R.id.forgetPasswordPhoneET).text.toString()
            if (!isOnline()) {
                noInternetAlertDialog()
            } else if (phone.isEmpty()) {
                showToast(getString(R.string.please_enter_your_mobile_number))
            } else {
                hideKeyboard()
                showProgressDialog()
                viewModel.forgetPassword(JSONObject().put("phone_number", phone), APIsClient.client)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view model is registered with the repository on every resume, before any tap can
        // send a request.
        viewModel.initRepository(this)
    }
}
