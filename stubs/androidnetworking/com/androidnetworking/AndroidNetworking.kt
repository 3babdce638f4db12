// Stand-in for Fast Android Networking, which no registry here serves: only the members the app
// calls (a JSON POST with headers), handed on to OkHttp. Not the library itself.
package com.androidnetworking

import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

object AndroidNetworking {

    internal val client = OkHttpClient()

    fun post(url: String) = PostRequestBuilder(url)

    class PostRequestBuilder(private val url: String) {
        private val headers = LinkedHashMap<String, String?>()
        private var body = JSONObject()

        fun addHeaders(key: String, value: String?) = apply { headers[key] = value }

        fun addJSONObjectBody(body: JSONObject) = apply { this.body = body }

        /**
         * OkHttp has no priorities: every request goes out in the order it is enqueued.
         */
        fun setPriority(priority: Priority) = this

        fun build() = ANRequest(url, headers, body)
    }

    class ANRequest(
        private val url: String,
        private val headers: Map<String, String?>,
        private val body: JSONObject
    ) {
        fun getAsOkHttpResponseAndJSONObject(listener: OkHttpResponseAndJSONObjectRequestListener) {
            val request = Request.Builder().url(url)
            headers.forEach { (key, value) -> if (value != null) request.header(key, value) }
            request.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            // In this stub both callbacks run on an OkHttp worker thread, unlike Fast Android
            // Networking, which by default delivers responses and errors on the main thread.
            client.newCall(request.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = listener.onError(ANError(e))

                override fun onResponse(call: Call, response: Response) {
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // Here the error carries only a message, unlike the library's ANError,
                        // which also exposes the error code and body.
                        listener.onError(ANError("HTTP ${response.code}: $text"))
                        return
                    }
                    try {
                        listener.onResponse(response, JSONObject(text))
                    } catch (e: JSONException) {
                        listener.onError(ANError(e))
                    }
                }
            })
        }
    }
}
