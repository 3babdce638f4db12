/*
 * Callbacks from the waiting orders list, each carrying the tapped order's id.
 */
package eu.dortador.courier.ui.orders.waiting

interface WaitingOrdersInterface {
    fun onDisclaimClicked(orderId: Int)

    fun onAcceptClicked(orderId: Int)
}
