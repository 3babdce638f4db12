package eu.dortador.courier.ui.orders

/**
 * The home screen, told the driver's status that came with the ongoing orders.
 */
interface OrdersInterface {
    fun checkDriverStatus(driverStatus: String)
}
