/*
 * Login's consumers pass null as the code, so the listener gets code null for both the answer and
 * an error.
 */
package eu.dortador.courier.data.login

import eu.dortador.courier.api.APIsListener
import eu.dortador.courier.api.ErrorConsumer
import eu.dortador.courier.api.ResponseConsumer
import eu.dortador.courier.models.LoginResponse

class LoginConsumer(listener: APIsListener) : ResponseConsumer<LoginResponse>(listener, null)

class LoginErrorConsumer(listener: APIsListener) : ErrorConsumer(listener, null)
