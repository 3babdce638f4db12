/*
 * Builds a LoginViewModel on LoginRepository.getInstance with a new LoginDataSource for any class
 * asked; the cast is unchecked.
 */
package eu.dortador.courier.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import eu.dortador.courier.data.login.LoginDataSource
import eu.dortador.courier.data.login.LoginRepository

class LoginViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        LoginViewModel(LoginRepository.getInstance(LoginDataSource())) as T
}
