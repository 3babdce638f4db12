/*
 * Lists the orders inside one invoice and works out each order's payout total from its payout
 * type. onBindViewHolder matches payoutType case-insensitively against "perorder", "earnings" and
 * "distance". For each match it relabels two caption views and fills the value, distance and total
 * fields, with money prefixed by the session currency symbol. A type that matches none of these
 * changes only the order number and payout type text.
 */
package eu.dortador.courier.ui.invoice.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eu.dortador.courier.R
import eu.dortador.courier.models.InvoiceDetailsResponse
import eu.dortador.courier.utils.LoginSession

class InvoiceDetailsAdapter(private val context: Context, private val items: ArrayList<InvoiceDetailsResponse.OrderDetail>) : RecyclerView.Adapter<InvoiceDetailsAdapter.InvoiceViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvoiceViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_invoice_details, parent, false)
        return InvoiceViewHolder(view)
    }

    override fun onBindViewHolder(holder: InvoiceViewHolder, position: Int) {

        val item = items[position]

        holder.id.text = item.orderNumber
        holder.payoutType.text = item.payoutType
        val session: LoginSession = LoginSession.getInstance(context)
        val currency = session.currencySymbol

        // In this case the caption pair shows the per-order rate and the raw distance string, and
        // the total equals the rate.
        if (item.payoutType.equals("perorder", ignoreCase = true)) {
            holder.optionTV.text = context.getString(R.string.per_order)
            holder.optionValue.text = "$currency ${item.payoutAmount}"
            holder.deliveryDistanceTV.text = context.getString(R.string.delivery_distance)
            holder.deliveryDistance.text = item.distance
            // For per-order payouts the total is the payout amount itself.
            holder.totalPrice.text = "$currency ${item.payoutAmount}"
        }
        else if (item.payoutType.equals("earnings", ignoreCase = true)) {
            // In this case the value field shows the delivery charge and the distance field shows
            // the percentage. For example, payoutAmount 10 and deliveryCharge 50 give 0.1 × 50 =
            // 5.0.
            holder.optionTV.text = context.getString(R.string.delivery_charge)
            holder.optionValue.text = "$currency ${item.deliveryCharge}"

            holder.deliveryDistanceTV.text = context.getString(R.string.percentage)
            // The percent sign is added here, so payoutAmount is expected as a whole percentage
            // such as 10, not 0.1.
            holder.deliveryDistance.text = "${item.payoutAmount}%"

            // payoutAmount is a percentage of the delivery charge here
            holder.totalPrice.text = "$currency ${(item.payoutAmount / 100.0) * item.deliveryCharge}"
        }
        else if (item.payoutType.equals("distance", ignoreCase = true)) {
            // In this case the payout is a rate per unit of distance, and the total multiplies
            // that rate by the distance.
            holder.optionTV.text = context.getString(R.string.per_distance)
            holder.optionValue.text = "$currency ${item.payoutAmount}"
            holder.deliveryDistanceTV.text = context.getString(R.string.delivery_distance)
            holder.deliveryDistance.text = item.distance
            holder.totalPrice.text = "$currency ${item.payoutAmount * item.distance.toDouble()}"
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The holder caches the views once, and each payout branch overwrites the caption and value
     * views it uses.
     */
    class InvoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val id = itemView.findViewById<TextView>(R.id.invoiceDetailsId)
        val payoutType = itemView.findViewById<TextView>(R.id.payoutType)
        val optionValue = itemView.findViewById<TextView>(R.id.invoiceDetailsOptionValueTV)
        val optionTV = itemView.findViewById<TextView>(R.id.invoiceDetailsOptionTV)
        val deliveryDistanceTV = itemView.findViewById<TextView>(R.id.deliveryDistanceTV)
        val deliveryDistance = itemView.findViewById<TextView>(R.id.deliveryDistance)
        val totalPrice = itemView.findViewById<TextView>(R.id.totalPrice)
    }
}
