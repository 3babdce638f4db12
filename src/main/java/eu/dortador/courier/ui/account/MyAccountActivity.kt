/*
 * Loads the profile through AccountViewModel on each resume and fills the three fields, and the
 * save button validates and sends them. Both answers arrive on LiveData observers registered in
 * onCreate, which hide the progress dialog and toast any error message. A saved edit is also
 * written to LoginSession from the fields' current text.
 */
package eu.dortador.courier.ui.account

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.models.ProfileResponse
import eu.dortador.courier.models.UpdateProfileResponse
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.utils.LoginSession

import org.json.JSONObject

/**
 * Shows the driver's profile from the server and saves an edit of it, in the session too.
 */
class MyAccountActivity : BaseActivity() {

    private lateinit var viewModel: AccountViewModel
    private lateinit var loginSession: LoginSession
    /**
     * The image from the last profile answer; the form has no image field, so it is kept to save
     * back into the session unchanged.
     */
    private var driverImage = ""

    /**
     * These getters look the views up again on each read.
     */
    private val nameET get() = findViewById<EditText>(R.id.accountNameET)
    private val emailET get() = findViewById<EditText>(R.id.accountEmailET)
    private val phoneET get() = findViewById<EditText>(R.id.accountPhoneET)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)
        loginSession = LoginSession.getInstance(this)
        viewModel = ViewModelProvider(this, AccountViewModelFactory()).get(AccountViewModel::class.java)

        viewModel.profile.observe(this, Observer {
            // A null value is ignored, and an error message wins over a payload.
            val result = it ?: return@Observer
            hideProgressDialog()
            if (result.errorMessage != null) {
                showToast(result.errorMessage)
            } else if (result.success != null) {
                val profile = result.success as ProfileResponse
                driverImage = profile.driverImage
                nameET.setText(profile.driverName)
                emailET.setText(profile.driverMail)
                phoneET.setText(profile.driverMobile)
            }
        })

        viewModel.updateProfileResult.observe(this, Observer {
            val result = it ?: return@Observer
            hideProgressDialog()
            if (result.errorMessage != null) {
                showToast(result.errorMessage)
            } else if (result.success != null) {
                // The session takes the fields as they read when the answer arrives, not a copy of
                // what was sent.
                loginSession.updateUser(
                    nameET.text.toString(), emailET.text.toString(), driverImage, phoneET.text.toString()
                )
                showToast((result.success as UpdateProfileResponse).message)
            }
        })

        findViewById<ImageView>(R.id.backArrowIV).setOnClickListener { finish() }
        findViewById<Button>(R.id.accountSaveBtn).setOnClickListener { updateProfile() }
    }

    override fun onResume() {
        super.onResume()
        // The view model is registered before the request so the answer has a listener; every
        // return here reloads the profile and overwrites unsaved typing.
        viewModel.initRepository(this)
        getProfile()
    }

    private fun getProfile() {
        if (!isOnline()) {
            noInternetAlertDialog()
        } else {
            showProgressDialog()
            val body = JSONObject().put("driverid", loginSession.userId).put("action", "Profile")
            viewModel.getProfile(loginSession.token, body, APIsClient.client)
        }
    }

    private fun updateProfile() {
        val name = nameET.text.toString()
        val email = emailET.text.toString()
        val phone = phoneET.text.toString()
        // The checks run in order and the first failure stops the save: a name "Ana" with an empty
        // email toasts the enter-email message and sends nothing.
        if (!isOnline()) {
            noInternetAlertDialog()
        } else if (name.isEmpty()) {
            showToast(getString(R.string.please_enter_driver_name))
        } else if (email.isEmpty()) {
            showToast(getString(R.string.please_enter_email))
        } else if (!validEmail(email)) {
            showToast(getString(R.string.please_enter_valid_email_address))
        } else if (phone.isEmpty()) {
            showToast(getString(R.string.please_enter_your_mobile_number))
        } else {
            hideKeyboard()
            showProgressDialog()
            val body = JSONObject()
                .put("driverid", loginSession.userId)
                .put("action", "UpdateProfile")
                .put("name", name)
                .put("email", email)
                .put("phone", phone)
            viewModel.updateProfile(loginSession.token, body, APIsClient.client)
        }
    }
}
