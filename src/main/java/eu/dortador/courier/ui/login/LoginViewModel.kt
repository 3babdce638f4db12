package eu.dortador.courier.ui.login

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import eu.dortador.courier.api.APIsInterface
import eu.dortador.courier.data.ListenerResult
import eu.dortador.courier.data.RepositoryInterface
import eu.dortador.courier.data.login.LoginRepository

import io.reactivex.disposables.CompositeDisposable

class LoginViewModel(private val repository: LoginRepository) : ViewModel(), RepositoryInterface {

    private var compositeDisposable = CompositeDisposable()
    private val _loginResult = MutableLiveData<ListenerResult>()
    val loginResult: LiveData<ListenerResult> = _loginResult

    /**
     * Replaces the container, so later logins are tracked by the one that onCleared disposes. The
     * old container goes inside the new one, so a login still running is disposed with it too.
     */
    fun initRepository(context: Context) {
        compositeDisposable = CompositeDisposable(compositeDisposable)
        repository.initRepository(context, this)
    }

    fun login(username: String, password: String, deviceId: String, apiService: APIsInterface) {
        repository.login(username, password, deviceId, apiService, compositeDisposable)
    }

    /**
     * Only the success flag is published. The response body and code are dropped.
     */
    override fun onSuccess(response: Any?, code: Int?) {
        _loginResult.postValue(ListenerResult(success = true))
    }

    /**
     * postValue is used so that repository callbacks on any thread can publish a result.
     */
    override fun onError(errorMessage: String, code: Int?) {
        _loginResult.postValue(ListenerResult(errorMessage = errorMessage))
    }

    /**
     * A code-only error publishes nothing to loginResult.
     */
    override fun onError(code: Int?) {}

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }

}
