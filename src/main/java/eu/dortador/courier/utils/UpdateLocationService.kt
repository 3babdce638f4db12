/*
 * Runs as a started service that receives location fixes from the GPS and network providers,
 * broadcasts each fix inside the app and posts it to the server. onCreate gets the LocationManager
 * and registers one listener per provider. onStartCommand supplies the token and driver id that
 * the listeners read on each fix, and onDestroy unregisters both listeners. Each post sends a JSON
 * body to MobileApi/request with the token as Authorization, and the response or error is only
 * logged.
 */
package eu.dortador.courier.utils

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.api.Constants
import okhttp3.Response
import org.json.JSONObject

class UpdateLocationService : Service() {
    /**
     * Stays null until onStartCommand delivers it; fixes that arrive before then are broadcast but
     * not posted.
     */
    private var driverId: String? = null
    private var accessToken: String? = null
    private var mLocationManager: LocationManager? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        // A sticky restart passes no intent, and then no fix is posted.
        accessToken = intent?.getStringExtra("Token")
        driverId = intent?.getStringExtra("UserId")
        super.onStartCommand(intent, flags, startId)
        // START_STICKY has the system recreate the service after it is killed.
        return START_STICKY
    }

    override fun onCreate() {
        Log.d(TAG, "onCreate")
        initializeLocationManager()
        try {
            // Each provider gets its own listener: the network provider uses index 1 and GPS uses
            // index 0, matching the order of mLocationListeners.
            mLocationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                LOCATION_INTERVAL.toLong(),
                LOCATION_DISTANCE,
                mLocationListeners[1]
            )
        } catch (ex: SecurityException) {
            // Without location permission a SecurityException is thrown; it is logged so the
            // second provider is still tried.
            Log.d(TAG, "fail to request location update, ignore", ex)
        } catch (ex: IllegalArgumentException) {
            // An IllegalArgumentException is thrown when the device lacks this provider; only that
            // provider is skipped.
            Log.d(TAG, "network provider does not exist, " + ex.message)
        }
        try {
            mLocationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_INTERVAL.toLong(),
                LOCATION_DISTANCE,
                mLocationListeners[0]
            )
        } catch (ex: SecurityException) {
            Log.d(TAG, "fail to request location update, ignore", ex)
        } catch (ex: IllegalArgumentException) {
            Log.d(TAG, "gps provider does not exist " + ex.message)
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        super.onDestroy()
        if (mLocationManager != null) {
            for (i in mLocationListeners.indices) {
                // Each removal has its own try, so a failure for one listener does not leave the
                // other registered.
                try {
                    if (mLocationManager != null) mLocationManager!!.removeUpdates(
                        mLocationListeners[i]
                    )
                } catch (ex: Exception) {
                    Log.d(TAG, "fail to remove location listners, ignore", ex)
                }
            }
        }
    }

    private fun initializeLocationManager() {
        Log.d(TAG, "initializeLocationManager")
        // The manager is fetched once and reused by later calls.
        if (mLocationManager == null) {
            mLocationManager =
                applicationContext.getSystemService(LOCATION_SERVICE) as LocationManager
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means the service cannot be bound and works only when started.
        return null
    }

    inner class LocationListener(provider: String) : android.location.LocationListener {
        private var mLastLocation: Location

        init {
            Log.d(TAG, "LocationListener $provider")
            mLastLocation = Location(provider)
        }

        override fun onLocationChanged(location: Location) {
            Log.d(TAG, "onLocationChanged: $location")
            // Location.set copies the fix's fields into this listener's own object.
            mLastLocation.set(location)
            val intentBroadcast = Intent()
            intentBroadcast.action = Constants.BROADCAST_LOCATION
            // The driver's position goes to this app's receivers only.
            intentBroadcast.setPackage(packageName)
            // The extra uses the action string as its key and carries the Location itself, which
            // is Parcelable.
            intentBroadcast.putExtra(Constants.BROADCAST_LOCATION, location)
            sendBroadcast(intentBroadcast)
            // Posting needs both extras, so after a sticky restart with no intent, fixes are still
            // broadcast but not sent.
            if (accessToken != null && driverId != null) {
                val body = JSONObject()
                try {
                    body.put("action", "DriverLocation")
                    body.put("driverid", driverId)
                    // Coordinates are sent as decimal strings, so a latitude of 52.52 goes out as
                    // "52.52".
                    body.put("latitude", location.latitude.toString())
                    body.put("longitude", location.longitude.toString())

                    //Show with 2 spaces Indentation
                    println("Update Location:\n${body.toString(2)}")

                    AndroidNetworking.post(APIsClient.baseUrl + "MobileApi/request")
                        .addHeaders("Content-Type", "application/json")
                        .addHeaders("Authorization", accessToken)
                        .addJSONObjectBody(body)
                        .setPriority(Priority.MEDIUM)
                        .build().getAsOkHttpResponseAndJSONObject(object :
                            OkHttpResponseAndJSONObjectRequestListener {
                            override fun onResponse(response: Response, resObj: JSONObject) {
                                Log.d(TAG, "OnLocationChanged Response: $resObj")
                            }

                            override fun onError(anError: ANError?) {
                                Log.e(TAG, "OnLocationChanged Error: ${anError?.message.toString()}")
                            }
                        })
                } catch (ex: Exception) {
                    // Any exception while building or sending the request is printed, and that fix
                    // is not retried.
                    ex.printStackTrace()
                }
            }
        }

        override fun onProviderDisabled(provider: String) {
            Log.d(TAG, "onProviderDisabled: $provider")
        }

        override fun onProviderEnabled(provider: String) {
            Log.d(TAG, "onProviderEnabled: $provider")
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            Log.d(TAG, "onStatusChanged: $provider")
        }
    }

    companion object {
        private const val TAG = "UpdateLocationService"

        /**
         * requestLocationUpdates takes this value in milliseconds, so 1000 asks for updates about
         * once a second.
         */
        private const val LOCATION_INTERVAL = 1000 //second
        private const val LOCATION_DISTANCE = 10f // meters
    }
    /**
     * This initializer runs at construction, before onCreate registers the listeners. Index 0 is
     * GPS and index 1 is network, which the calls in onCreate depend on.
     */
    private val mLocationListeners = arrayOf(
        LocationListener(LocationManager.GPS_PROVIDER),
        LocationListener(LocationManager.NETWORK_PROVIDER)
    )
}
