/*
 * Collects a courier's sign-up details, checks them in a fixed order, and sends them as one JSON
 * body through SignUpViewModel. The click listener builds the request and shows a progress dialog.
 * The reply comes back through the signUpResult LiveData observed in onCreate, which hides the
 * dialog and either shows the error or shows the server message and closes the screen. The view
 * model's repository is set in onResume, which runs before the user can tap the button.
 */
package eu.dortador.courier.ui.signup

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.data.ListenerResult
import eu.dortador.courier.models.LoginResponse
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.utils.LoginSession
import eu.dortador.courier.utils.NotificationsUtils
import eu.dortador.courier.utils.PasswordStrength
import org.json.JSONObject

class SignUpActivity : BaseActivity() {

    // The views of R.layout.activity_sign_up, looked up where they are used.
    private val confirmPasswordET get() = findViewById<EditText>(R.id.confirmPasswordET)
    private val emailET get() = findViewById<EditText>(R.id.emailET)
    private val nameET get() = findViewById<EditText>(R.id.nameET)
    private val numberET get() = findViewById<EditText>(R.id.numberET)
    private val passwordET get() = findViewById<EditText>(R.id.passwordET)
    private val signUpButton get() = findViewById<Button>(R.id.signUpButton)
    private val vehicleNameET get() = findViewById<EditText>(R.id.vehicleNameET)

    /**
     * Both are set in onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loginSession: LoginSession
    private lateinit var viewModel: SignUpViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        NotificationsUtils.getCurrentToken(this)
        loginSession = LoginSession.getInstance(this)
        viewModel = ViewModelProvider(
            this, SignUpViewModelFactory()
        ).get(SignUpViewModel::class.java)

        // A null result is ignored. Any other result ends the request started by the button, so
        // the progress dialog is hidden before either branch runs.
        viewModel.signUpResult.observe(this, object : Observer<ListenerResult?> {
            override fun onChanged(result: ListenerResult?) {
                if (result == null) {
                    return
                }
                hideProgressDialog()
                if (result.errorMessage != null) {
                    showToast(result.errorMessage.toString())
                } else if (result.success != null) {
                    // The cast requires success to hold a LoginResponse; any other type throws
                    // ClassCastException here.
                    val authResponse = result.success as LoginResponse
                    showToast(authResponse.result.message)
                    finish()
                }
            }
        })

        signUpButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val name = nameET.text.toString()
                val email = emailET.text.toString()
                val number = numberET.text.toString()
                val vehicleName = vehicleNameET.text.toString()
                val password = passwordET.text.toString()
                val strength = PasswordStrength.calculateStrength(password)
                val confirmPassword = confirmPasswordET.text.toString()

                // The connection check comes before any field check, so an offline user sees the
                // no-internet dialog instead of a field toast.
                if (!isOnline()) {
                    noInternetAlertDialog()
                    return
                }
                // Only the first failing check shows a toast, so the order of these branches
                // decides which message the user sees. Strength values 0 and 1 are both rejected,
                // and every other value passes.
                if (name.isEmpty()) {
                    showToast(getString(R.string.please_enter_driver_name))
                } else if (email.isEmpty()) {
                    showToast(getString(R.string.please_enter_email))
                } else if (!validEmail(email)) {
                    showToast(getString(R.string.please_enter_valid_email_address))
                } else if (number.isEmpty()) {
                    showToast(getString(R.string.please_enter_contact_number))
                } else if (password.isEmpty()) {
                    showToast(getString(R.string.please_enter_password))
                } else if (strength == 0) {
                    showToast(getString(R.string.weakPassword))
                } else if (strength == 1) {
                    showToast(getString(R.string.mediumPassword))
                } else if (confirmPassword.isEmpty()) {
                    showToast(getString(R.string.please_enter_confirm_password))
                } else if (password != confirmPassword) {
                    showToast(getString(R.string.please_confim_mismatch_password))
                } else if (vehicleName.isEmpty()) {
                    showToast(getString(R.string.please_enter_vehicle))
                } else {
                    hideKeyboard()
                    showProgressDialog()
                    // The FCM token is read from the session at submit time and sent as device_id.
                    val fcmToken = loginSession.fCMToken
                    val jsonObject = JSONObject()
                    // Only the first and last words are kept, with a single space as the default
                    // last name. "Ana Maria Pop" gives "Ana" and "Pop" and drops "Maria". "Ana"
                    // keeps the last name " ". "Ana " splits into ["Ana", ""], so the last name
                    // becomes the empty string.
                    var firstName = name
                    var lastName = " "
                    if (name.contains(" ")) {
                        val values = name.split(" ")
                        firstName = values[0]
                        lastName = values[values.size - 1]
                    }

                    jsonObject.put("first_name", firstName)
                    jsonObject.put("last_name", lastName)
                    jsonObject.put("device_type", "Android")
                    jsonObject.put("device_id", fcmToken)
                    jsonObject.put("phone_number", number)
                    // The full typed name is also sent unsplit, and the email is sent twice, as
                    // driver_email and as username.
                    jsonObject.put("driver_name", name)
                    jsonObject.put("driver_email", email)
                    jsonObject.put("username", email)
                    jsonObject.put("password", password)
                    jsonObject.put("vechile_name", vehicleName)

                    // The reply arrives later through signUpResult, not as a return value.
                    viewModel.signUp(jsonObject, APIsClient.getClient())
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The repository is given this activity again on each resume, so it is set before any
        // click can call signUp.
        viewModel.initRepository(this)
    }
}
