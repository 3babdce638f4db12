/*
 * Each of the four request codes owns one MutableLiveData. A request sent through LoginRepository
 * carries its code, and the repository's onSuccess or onError call finds the LiveData by that
 * code. initRepository must run before the calls, since it registers this view model with the
 * repository as its listener.
 */
package eu.dortador.courier.ui.account

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import eu.dortador.courier.api.APIsInterface
import eu.dortador.courier.data.ListenerResult
import eu.dortador.courier.data.RepositoryInterface
import eu.dortador.courier.data.login.LoginRepository

import io.reactivex.disposables.CompositeDisposable

import org.json.JSONObject

/**
 * Serves the driver's account calls of LoginRepository that are not a login: sign-up, forgot
 * password and the profile. Each answer goes to its request's LiveData.
 */
class AccountViewModel(private val repository: LoginRepository) : ViewModel(), RepositoryInterface {

    /**
     * The codes are also the keys of results; the range SIGN_UP..UPDATE_PROFILE builds that map,
     * so a new code must stay inside the range.
     */
    companion object {
        const val SIGN_UP = 1
        const val FORGET_PASSWORD = 2
        const val PROFILE = 3
        const val UPDATE_PROFILE = 4
    }

    private var compositeDisposable = CompositeDisposable()
    private val results = (SIGN_UP..UPDATE_PROFILE).associateWith { MutableLiveData<ListenerResult>() }

    val signUpResult: LiveData<ListenerResult> = results.getValue(SIGN_UP)
    val forgetPasswordResult: LiveData<ListenerResult> = results.getValue(FORGET_PASSWORD)
    val profile: LiveData<ListenerResult> = results.getValue(PROFILE)
    val updateProfileResult: LiveData<ListenerResult> = results.getValue(UPDATE_PROFILE)

    /**
     * Opens a new CompositeDisposable for the requests that follow; onCleared disposes the current
     * one so its subscriptions stop.
     */
    fun initRepository(context: Context) {
        compositeDisposable = CompositeDisposable()
        repository.initRepository(context, this)
    }

    fun signUp(body: JSONObject, apiService: APIsInterface) =
        repository.signUp(body, apiService, compositeDisposable, SIGN_UP)

    fun forgetPassword(body: JSONObject, apiService: APIsInterface) =
        repository.forgetPassword(body, apiService, compositeDisposable, FORGET_PASSWORD)

    fun getProfile(token: String, body: JSONObject, apiService: APIsInterface) =
        repository.getProfile(token, body, apiService, compositeDisposable, PROFILE)

    fun updateProfile(token: String, body: JSONObject, apiService: APIsInterface) =
        repository.updateProfile(token, body, apiService, compositeDisposable, UPDATE_PROFILE)

    /**
     * postValue rather than setValue, because the consumers run on an io thread; a code with no
     * entry, such as null, is dropped.
     */
    override fun onSuccess(response: Any?, code: Int?) {
        results[code]?.postValue(ListenerResult(success = response))
    }

    override fun onError(errorMessage: String, code: Int?) {
        results[code]?.postValue(ListenerResult(errorMessage = errorMessage))
    }

    /**
     * None of these calls has an empty answer.
     */
    override fun onError(code: Int?) {}

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }
}
