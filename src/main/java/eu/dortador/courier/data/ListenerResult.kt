package eu.dortador.courier.data

/**
 * One answer for a screen: the payload, a string resource id to show when there is nothing, or
 * the server's or the network's message.
 */
data class ListenerResult(
    val success: Any? = null,
    val error: Int? = null,
    val errorMessage: String? = null
)
