package eu.dortador.courier.api

import android.util.Log

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Hands an answer on to the listener: success 0 (isEmpty) as a code-only failure, anything else as
 * the response.
 */
open class ResponseConsumer<T : Any>(
    private val listener: APIsListener,
    private val code: Int?,
    private val isEmpty: (T) -> Boolean = { false }
) : Consumer<T> {
    override fun accept(response: T) {
        if (isEmpty(response)) {
            listener.onFailureListener(code)
        } else {
            listener.onResponseListener(response, code)
        }
    }
}

/**
 * A refusal carries the server's "message" in its body; a network error its own message.
 */
open class ErrorConsumer(private val listener: APIsListener, private val code: Int?) :
    Consumer<Throwable> {
    override fun accept(error: Throwable) {
        val message = (error as? HttpException)?.response()?.errorBody()?.string()?.let {
            try {
                JsonParser.parseString(it).asJsonObject.get("message")?.asString
            } catch (e: Exception) {
                null
            }
        }
        listener.onFailureListener(message ?: error.message.toString(), code)
    }
}

/**
 * Sends one request the way the data sources do: the org.json body reparsed into a Gson
 * JsonObject, subscribed on io, its answer handed to listener with code.
 */
fun <T : Any> sendRequest(
    body: JSONObject,
    compositeDisposable: CompositeDisposable,
    code: Int?,
    listener: APIsListener,
    isEmpty: (T) -> Boolean = { false },
    request: (JsonObject) -> Single<T>
) {
    try {
        val obj = JsonParser.parseString(body.toString()).asJsonObject
        compositeDisposable.add(
            request(obj)
                .subscribeOn(Schedulers.io())
                .subscribe(ResponseConsumer(listener, code, isEmpty), ErrorConsumer(listener, code))
        )
    } catch (e: Exception) {
        Log.e("APIs", e.message.toString())
    }
}
