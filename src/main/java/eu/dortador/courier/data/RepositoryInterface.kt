package eu.dortador.courier.data

/**
 * What a repository reports to the view model that set itself with initRepository.
 */
interface RepositoryInterface {
    fun onSuccess(response: Any?, code: Int?)

    fun onError(errorMessage: String, code: Int?)

    fun onError(code: Int?)
}
