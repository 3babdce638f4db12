package eu.dortador.courier.models

/**
 * One row of an order's price breakdown; color is a colour resource id.
 */
data class OrderCalculation(
    val title: String,
    val value: Double,
    val isNegative: Boolean,
    val color: Int
)
