/*
 * Ignores modelClass and always returns an OrdersViewModel over OrdersRepository.getInstance, so
 * it fits only requests for that class and its aliases.
 */
package eu.dortador.courier.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import eu.dortador.courier.data.orders.OrdersDataSource
import eu.dortador.courier.data.orders.OrdersRepository

class OrdersViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        OrdersViewModel(OrdersRepository.getInstance(OrdersDataSource())) as T
}
