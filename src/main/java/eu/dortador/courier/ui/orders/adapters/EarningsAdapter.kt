/*
 * Binds a list of delivered orders to rows showing each order's generated id, the date part of its
 * timestamp and the earning with the session's currency symbol. The list is kept by reference
 * rather than copied, so a caller that changes it must notify the adapter afterwards.
 */
package eu.dortador.courier.ui.orders.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R
import eu.dortador.courier.models.DeliveredOrdersResponse
import eu.dortador.courier.utils.LoginSession

/**
 * One row per delivered order with what the driver earned on it.
 */
class EarningsAdapter(
    private val context: Context,
    private val items: ArrayList<DeliveredOrdersResponse.DeliveredOrder>
) : RecyclerView.Adapter<EarningsAdapter.EarningViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EarningViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_earning, parent, false)
        return EarningViewHolder(view)
    }

    override fun onBindViewHolder(holder: EarningViewHolder, position: Int) {
        val item = items[position]
        holder.orderId.text = item.orderGenerateId
        // Keeps what comes before the first T, so a yyyy-MM-ddTHH:mm:ss value shows as yyyy-MM-dd;
        // a value with no T is shown whole.
        holder.date.text = item.orderDate.split("T")[0]
        // Two decimals in the device's default locale, so 12.5 shows as 12.50, or 12,50 where the
        // decimal mark is a comma; the session is looked up on every bind.
        holder.earning.text =
            "${LoginSession.getInstance(context).currencySymbol} ${String.format("%.2f", item.earning)}"
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class EarningViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderId: TextView = itemView.findViewById(R.id.itemEarningOrderIdTV)
        val date: TextView = itemView.findViewById(R.id.itemEarningDateTV)
        val earning: TextView = itemView.findViewById(R.id.itemEarningValueTV)
    }
}
