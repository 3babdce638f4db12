/*
 * Holds the server URLs, the broadcast action names, and the exact status strings for drivers and
 * orders.
 */
package eu.dortador.courier.api

object Constants {

    const val BASE_URL = "https://admin.delivery.example/v1/"

    /**
     * Equals BASE_URL followed by the shared MobileApi/request path.
     */
    const val MOBILE_API = "https://admin.delivery.example/v1/MobileApi/request"

    const val FCMDefaultChannel = "FCMDefaultChannel"

    const val BROADCAST_LOCATION = "eu.dortador.courier.Location.Broadcast"
    const val BROADCAST_ASSIGN_ORDER = "eu.dortador.courier.Assign.Order.Broadcast"

    const val DriverAvailable="Available"
    const val DriverOffline="Offline"

    const val OrderStatusDriverAccepted="Driver Accepted"
    const val OrderStatusCollected="Collected"
    const val OrderStatusDelivered="Delivered"
}
