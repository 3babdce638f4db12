package eu.dortador.courier.api

/**
 * What a data source's consumers report to its repository. code is the request's own code, handed
 * back unchanged.
 */
interface APIsListener {
    fun onResponseListener(response: Any?, code: Int?)

    fun onFailureListener(errorMessage: String, code: Int?)

    /**
     * The server answered with success 0: nothing to show.
     */
    fun onFailureListener(code: Int?)
}
