/*
 * Builds an AccountViewModel on LoginRepository.getInstance with a new LoginDataSource, whatever
 * class is asked for; the cast is unchecked.
 */
package eu.dortador.courier.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import eu.dortador.courier.data.login.LoginDataSource
import eu.dortador.courier.data.login.LoginRepository

class AccountViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AccountViewModel(LoginRepository.getInstance(LoginDataSource())) as T
}
