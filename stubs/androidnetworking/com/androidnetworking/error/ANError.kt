// Part of the Fast Android Networking stand-in (see AndroidNetworking.kt).
package com.androidnetworking.error

class ANError : Exception {
    constructor(message: String) : super(message)

    constructor(cause: Throwable) : super(cause.message, cause)
}
