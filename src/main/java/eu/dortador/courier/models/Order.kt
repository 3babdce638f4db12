/*
 * Gson maps each server key to a field through @SerializedName. The Parcelable methods reuse Gson,
 * so a parcel holds one JSON string and there is no field-by-field layout to keep in step with the
 * constructor.
 */
package eu.dortador.courier.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * One order as the order lists send it. It travels to TrackingActivity in an Intent, parcelled as
 * its own JSON.
 */
data class Order(
    @SerializedName("OrderId") val orderId: Int,
    @SerializedName("OrderGenerateId") val orderGenerateId: String,
    @SerializedName("OrderStatus") val orderStatus: String,
    @SerializedName("OrderDate") val orderDate: String,
    @SerializedName("OrderTime") val orderTime: String,
    @SerializedName("accepted_time") val acceptedTime: String,
    @SerializedName("time_to_prepare") val timeToPrepare: String,
    @SerializedName("OrderPrice") val orderPrice: Double,
    @SerializedName("PaymentType") val paymentType: String,
    @SerializedName("StoreName") val storeName: String,
    @SerializedName("SourceAddress") val sourceAddress: String,
    @SerializedName("SourceLatitude") val sourceLatitude: String,
    @SerializedName("SourceLongitude") val sourceLongitude: String,
    @SerializedName("resNumber") val resNumber: String,
    @SerializedName("CustomerName") val customerName: String,
    @SerializedName("DestinationAddress") val destinationAddress: String,
    @SerializedName("DestinationLatitude") val destinationLatitude: String,
    @SerializedName("DestinationLongitude") val destinationLongitude: String,
    @SerializedName("cusCountryCode") val cusCountryCode: String,
    @SerializedName("cusNumber") val cusNumber: String
) : Parcelable {

    /**
     * The whole order becomes one string, so fields added to the class travel without changes
     * here.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents(): Int = 0

    /**
     * Android finds the creator through the static CREATOR field that this companion's name
     * provides.
     */
    companion object CREATOR : Parcelable.Creator<Order> {
        /**
         * Gson fills fields by name without calling the constructor, so a key absent from the JSON
         * leaves its non-null field null.
         */
        override fun createFromParcel(source: Parcel): Order =
            Gson().fromJson(source.readString(), Order::class.java)

        /**
         * Android fills these null slots with createFromParcel.
         */
        override fun newArray(size: Int): Array<Order?> = arrayOfNulls(size)
    }
}
