/*
 * Holds a driver profile reply that Gson fills from JSON keys, whose casing varies between fields;
 * success arrives as an integer.
 */
package eu.dortador.courier.models

import com.google.gson.annotations.SerializedName

data class ProfileResponse (

    @SerializedName("DriverId")
    val driverId: String,

    @SerializedName("driverImage")
    val driverImage: String,

    @SerializedName("DriverMail")
    val driverMail: String,

    @SerializedName("DriverMobile")
    val driverMobile: String,

    @SerializedName("DriverName")
    val driverName: String,

    @SerializedName("success")
    val success: Int
)
