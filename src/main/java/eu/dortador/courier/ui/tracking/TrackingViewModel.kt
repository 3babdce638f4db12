package eu.dortador.courier.ui.tracking

import eu.dortador.courier.ui.orders.OrdersViewModel
import eu.dortador.courier.ui.orders.OrdersViewModelFactory

/**
 * Tracking sends order statuses and disclaims, as OrdersViewModel does.
 */
typealias TrackingViewModel = OrdersViewModel

typealias TrackingViewModelFactory = OrdersViewModelFactory
