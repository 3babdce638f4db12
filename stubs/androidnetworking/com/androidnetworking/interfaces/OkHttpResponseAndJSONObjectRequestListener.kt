// Part of the Fast Android Networking stand-in (see AndroidNetworking.kt).
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError

import okhttp3.Response

import org.json.JSONObject

interface OkHttpResponseAndJSONObjectRequestListener {
    fun onResponse(response: Response, resObj: JSONObject)

    fun onError(anError: ANError?)
}
