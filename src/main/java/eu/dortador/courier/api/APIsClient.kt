package eu.dortador.courier.api

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the one Retrofit service of the app. The server's address is the "courier.base.url"
 * setting, Constants.BASE_URL unless it is set.
 */
object APIsClient {

    val baseUrl: String = System.getProperty("courier.base.url") ?: Constants.BASE_URL

    @get:JvmName("client")
    val client: APIsInterface by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(APIsInterface::class.java)
    }

    fun getClient(): APIsInterface = client
}
