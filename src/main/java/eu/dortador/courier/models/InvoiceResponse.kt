/*
 * The driver's invoice list as Gson reads it; amounts are Double and the date stays the server's
 * string.
 */
package eu.dortador.courier.models

import com.google.gson.annotations.SerializedName

data class InvoiceResponse(
    @SerializedName("invoices") val invoices: List<InvoiceData>,
    @SerializedName("success") val success: Int
) {
    /**
     * One invoice; status stays a raw string, with no fixed set of values checked here.
     */
    data class InvoiceData(
        @SerializedName("id") val id: Int,
        @SerializedName("invoice_number") val invoiceNumber: String,
        @SerializedName("invoice_amount") val invoiceAmount: Double,
        @SerializedName("invoice_date") val invoiceDate: String,
        @SerializedName("order_count") val orderCount: Int,
        @SerializedName("cod_deliveryfee") val codDeliveryFee: Double,
        @SerializedName("payto_driver") val payToDriver: Double,
        @SerializedName("status") val status: String
    )
}
