package eu.dortador.courier.ui.neworder

import eu.dortador.courier.ui.orders.OrdersViewModel
import eu.dortador.courier.ui.orders.OrdersViewModelFactory

/**
 * The offer screen only sends an order status, as OrdersViewModel does.
 */
typealias NewOrderViewModel = OrdersViewModel

typealias NewOrderViewModelFactory = OrdersViewModelFactory
