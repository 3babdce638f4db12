/*
 * Sets up the Intercom SDK when the application process starts, taking its API key and app id from
 * string resources, then registers an unidentified user.
 */
package eu.dortador.courier.ui.base

import androidx.multidex.MultiDexApplication
import eu.dortador.courier.R
import io.intercom.android.sdk.Intercom

class BaseApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        Intercom.initialize(
            this,
            getString(R.string.intercom_api_key),
            getString(R.string.intercom_app_id)
        )
        Intercom.client().registerUnidentifiedUser()
    }
}
