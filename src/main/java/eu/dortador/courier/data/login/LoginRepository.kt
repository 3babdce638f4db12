/*
 * Turns the data source's callbacks into RepositoryInterface success and error calls. For login it
 * also decodes the returned token and stores the driver's details and the token in LoginSession.
 * One shared instance serves every caller, so initRepository must run before any response arrives.
 * Each later call to initRepository sends all pending answers to the newest anInterface. Login
 * answers come through the repository's own listener methods, while the other calls use the
 * forwarder object, which skips the session step.
 */
package eu.dortador.courier.data.login

import android.content.Context
import android.util.Log

import com.auth0.android.jwt.JWT
import com.google.gson.JsonObject

import eu.dortador.courier.api.APIsInterface
import eu.dortador.courier.api.APIsListener
import eu.dortador.courier.data.RepositoryInterface
import eu.dortador.courier.models.LoginResponse
import eu.dortador.courier.utils.LoginSession

import io.reactivex.disposables.CompositeDisposable

import org.json.JSONObject

class LoginRepository(private val dataSource: LoginDataSource) :
    APIsListener {

    private lateinit var anInterface: RepositoryInterface
    private lateinit var context: Context

    companion object {
        @Volatile
        private var instance: LoginRepository? = null

        /**
         * Once created, the instance keeps its first data source, and the argument to any later
         * call is ignored.
         */
        @Synchronized
        fun getInstance(dataSource: LoginDataSource): LoginRepository =
            instance ?: LoginRepository(dataSource).also { instance = it }
    }

    fun initRepository(context: Context, anInterface: RepositoryInterface) {
        this.context = context
        this.anInterface = anInterface
    }

    fun login(
        username: String, password: String, deviceId: String,
        apiService: APIsInterface,
        compositeDisposable: CompositeDisposable
    ) {
        dataSource.login(username, password, deviceId, apiService, compositeDisposable, this)
    }

    override fun onResponseListener(response: Any?, code: Int?) {
        val loginResponse = response as LoginResponse
        val token = loginResponse.result.token
        // The user details travel inside the "data" claim of the token
        val jwt = JWT(token).claims["data"]?.asObject(JsonObject::class.java)?.get("user")
        try {
            val instance = LoginSession.getInstance(context)
            // If jwt is null, toString gives "null" and JSONObject throws. A token without user
            // data therefore ends in onError.
            val userObj = JSONObject(jwt.toString())
            // All six getString calls run before saveUser, so a single missing key throws before
            // anything is saved, and the token is not stored either.
            instance.saveUser(
                userObj.getString("driverid"),
                userObj.getString("driver_name"),
                userObj.getString("driver_img"),
                userObj.getString("driverStatus"),
                userObj.getString("phone_number"),
                userObj.getString("currency_symbol")
            )
            // The token is saved before onSuccess, so the session is complete when the observer
            // reacts.
            instance.saveToken(token)
            anInterface.onSuccess(response, code)
        } catch (e: Exception) {
            // A session that could not be saved is a failed login.
            Log.e("LoginRepository", e.message.toString())
            anInterface.onError(e.message.toString(), code)
        }
    }

    override fun onFailureListener(errorMessage: String, code: Int?) {
        anInterface.onError(errorMessage, code)
    }

    /**
     * A failure that carries only a code stops here, and anInterface receives no call.
     */
    override fun onFailureListener(code: Int?) {}

    /**
     * Sign-up, forgot password and the profile calls are not logins: their answers go to
     * anInterface as they come, with their code.
     */
    private val forwarder = object : APIsListener {
        override fun onResponseListener(response: Any?, code: Int?) = anInterface.onSuccess(response, code)

        override fun onFailureListener(errorMessage: String, code: Int?) =
            anInterface.onError(errorMessage, code)

        override fun onFailureListener(code: Int?) = anInterface.onError(code)
    }

    /**
     * Sign-up also returns a LoginResponse, but forwarder hands it on unchanged, so sign-up saves
     * no session.
     */
    fun signUp(body: JSONObject, apiService: APIsInterface, compositeDisposable: CompositeDisposable, code: Int) {
        dataSource.signUp(body, apiService, compositeDisposable, code, forwarder)
    }

    fun forgetPassword(body: JSONObject, apiService: APIsInterface, compositeDisposable: CompositeDisposable, code: Int) {
        dataSource.forgetPassword(body, apiService, compositeDisposable, code, forwarder)
    }

    fun getProfile(
        token: String, body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int
    ) {
        dataSource.getProfile(token, body, apiService, compositeDisposable, code, forwarder)
    }

    fun updateProfile(
        token: String, body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int
    ) {
        dataSource.updateProfile(token, body, apiService, compositeDisposable, code, forwarder)
    }
}
