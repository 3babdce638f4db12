/*
 * The reviews screen reuses OrdersViewModel and its factory under names of its own.
 */
package eu.dortador.courier.ui.reviews

import eu.dortador.courier.ui.orders.OrdersViewModel
import eu.dortador.courier.ui.orders.OrdersViewModelFactory

typealias ReviewsViewModel = OrdersViewModel

typealias ReviewsViewModelFactory = OrdersViewModelFactory
