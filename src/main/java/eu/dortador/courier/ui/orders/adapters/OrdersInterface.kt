package eu.dortador.courier.ui.orders.adapters

/**
 * Lets the ongoing orders' fragment stop its adapter's countdowns when it pauses.
 */
interface OrdersInterface {
    fun onFragmentPauseStopTimers()
}
