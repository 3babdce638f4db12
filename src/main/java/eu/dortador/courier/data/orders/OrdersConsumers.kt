/*
 * Binds each order request's answer and error to the shared consumers with the request's code, so
 * the listener can tell the calls apart.
 */
package eu.dortador.courier.data.orders

import eu.dortador.courier.api.APIsListener
import eu.dortador.courier.api.ErrorConsumer
import eu.dortador.courier.api.ResponseConsumer
import eu.dortador.courier.models.DeliveredOrdersResponse
import eu.dortador.courier.models.LogoutResponse
import eu.dortador.courier.models.UpdateOrderResponse

class GetOrdersErrorConsumer(listener: APIsListener, code: Int) : ErrorConsumer(listener, code)

/**
 * Only this one treats an answer as empty: a delivered list with success 0 reaches the listener as
 * onFailureListener(code).
 */
class DeliveredOrdersConsumer(listener: APIsListener, code: Int) :
    ResponseConsumer<DeliveredOrdersResponse>(listener, code, { it.success == 0 })

class DeliveredOrdersErrorConsumer(listener: APIsListener, code: Int) : ErrorConsumer(listener, code)

/**
 * The other answers go to onResponseListener whatever their success value.
 */
class UpdatedOrderStatusConsumer(listener: APIsListener, code: Int) :
    ResponseConsumer<UpdateOrderResponse>(listener, code)

class UpdatedOrderStatusErrorConsumer(listener: APIsListener, code: Int) :
    ErrorConsumer(listener, code)

/**
 * Driver status reuses UpdateOrderResponse, the order-status answer type.
 */
class UpdateDriverStatusConsumer(listener: APIsListener, code: Int) :
    ResponseConsumer<UpdateOrderResponse>(listener, code)

class UpdateDriverStatusErrorConsumer(listener: APIsListener, code: Int) :
    ErrorConsumer(listener, code)

class LogoutConsumer(listener: APIsListener, code: Int) : ResponseConsumer<LogoutResponse>(listener, code)

class LogoutErrorConsumer(listener: APIsListener, code: Int) : ErrorConsumer(listener, code)
