/*
 * Builds request bodies for login, sign-up, password reset and the profile calls, and starts them
 * through APIsInterface. Each subscription is added to the caller's CompositeDisposable. Login is
 * wired by hand with its own consumer classes. The other calls go through sendRequest, with a
 * lambda that makes the Single from the body it is given.
 */
package eu.dortador.courier.data.login

import android.util.Log

import com.google.gson.JsonParser

import eu.dortador.courier.api.APIsInterface
import eu.dortador.courier.api.APIsListener
import eu.dortador.courier.api.sendRequest

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class LoginDataSource {

    /**
     * Builds the body with org.json, then re-parses its text into a Gson JsonObject, because
     * APIsInterface takes Gson types. The request runs on the io scheduler, and nothing here moves
     * the results to the main thread.
     */
    fun login(
        username: String, password: String, deviceId: String,
        apiService: APIsInterface,
        compositeDisposable: CompositeDisposable,
        listener: APIsListener
    ) {
        try {
            val body = JSONObject()
            body.put("username", username)
            body.put("password", password)
            body.put("device_name", "Android")
            body.put("device_id", deviceId)
            val obj = JsonParser.parseString(body.toString()).asJsonObject
            compositeDisposable.add(
                apiService.login("application/json", obj)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        LoginConsumer(listener),
                        LoginErrorConsumer(listener)
                    )
            )
        } catch (e: Exception) {
            // Any exception while building the body or subscribing is only logged, so the listener
            // is never called and the caller gets no answer.
            Log.e("LoginDataSource", e.message.toString())
        }
    }

    fun signUp(
        body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int, listener: APIsListener
    ) = sendRequest(body, compositeDisposable, code, listener) {
        // it is the body as sendRequest hands it over, and it is passed on as the JSON payload.
        apiService.signUp("application/json", it)
    }

    fun forgetPassword(
        body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int, listener: APIsListener
    ) = sendRequest(body, compositeDisposable, code, listener) {
        apiService.forgetPassword("application/json", it)
    }

    fun getProfile(
        token: String, body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int, listener: APIsListener
    ) = sendRequest(body, compositeDisposable, code, listener) {
        apiService.getProfile(token, "application/json", it)
    }

    fun updateProfile(
        token: String, body: JSONObject, apiService: APIsInterface,
        compositeDisposable: CompositeDisposable, code: Int, listener: APIsListener
    ) = sendRequest(body, compositeDisposable, code, listener) {
        apiService.updateProfile(token, "application/json", it)
    }
}
