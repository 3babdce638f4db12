/*
 * The order details screen reuses OrdersViewModel and its factory under these names.
 */
package eu.dortador.courier.ui.orderdetails

import eu.dortador.courier.ui.orders.OrdersViewModel
import eu.dortador.courier.ui.orders.OrdersViewModelFactory

typealias OrderDetailsViewModel = OrdersViewModel

typealias OrderDetailsViewModelFactory = OrdersViewModelFactory
