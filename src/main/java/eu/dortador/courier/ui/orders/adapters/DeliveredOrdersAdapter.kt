/*
 * Lists delivered orders using the shared item_order row layout. That layout also holds a counter
 * and action buttons, which this adapter hides. Each bind fills the store, the addresses, the
 * customer, the time, the order id, a payment label and the price from a
 * DeliveredOrdersResponse.DeliveredOrder. It also makes the whole row open OrderDetailsActivity
 * for that order. Row views are looked up once in OrderViewHolder and reused as rows are recycled.
 */
package eu.dortador.courier.ui.orders.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R
import eu.dortador.courier.models.DeliveredOrdersResponse
import eu.dortador.courier.ui.orderdetails.OrderDetailsActivity
import eu.dortador.courier.utils.LoginSession

import java.util.ArrayList

class DeliveredOrdersAdapter(private val context: Context, private val items: ArrayList<DeliveredOrdersResponse.DeliveredOrder>) : RecyclerView.Adapter<DeliveredOrdersAdapter.OrderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_order, parent, false)
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val item = items[position]

        // Hide some views that are not needed here:
        holder.counter.visibility = View.GONE
        // GONE also frees the space these views would take. They are hidden again on every bind,
        // so a recycled row never shows them.
        holder.counterSep.visibility = View.GONE
        holder.buttonLayout.visibility = View.GONE

        holder.source.text = item.storeName
        holder.sourceAddress.text = item.sourceAddress
        holder.customer.text = item.customerName
        holder.customerAddress.text = item.destinationAddress
        holder.deliveryTime.text = item.orderTime
        holder.orderId.text = item.orderGenerateId

        // Both gateway names, compared ignoring case, are shown as the localized credit-card
        // label. Any other payment type is shown as its raw text.
        if (item.paymentType.equals("bluesnap", ignoreCase = true) || item.paymentType.equals("stripe", ignoreCase = true)) {
            holder.payment.text = context.getString(R.string.credit_card)
        } else {
            holder.payment.text = item.paymentType
        }

        // The payment text is red for every order, whatever its type.
        holder.payment.setTextColor(ContextCompat.getColor(context, R.color.red))


        val loginSession = LoginSession.getInstance(context)
        // The price is the session's currency symbol, a space, then orderPrice as it stands.
        holder.price.text = "${loginSession.currencySymbol} ${item.orderPrice}"

        // The listener is replaced on each bind and captures this item, so a recycled row opens
        // the order it currently shows.
        holder.layout.setOnClickListener {
            val intent = Intent(context, OrderDetailsActivity::class.java).apply {
                // The internal orderId is passed under the key "OrderId", not the orderGenerateId
                // shown in the row. The details screen must read this same key.
                putExtra("OrderId", item.orderId)
                // NEW_TASK lets startActivity work when the adapter's context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout = itemView.findViewById<ConstraintLayout>(R.id.itemOrderLayout)
        val counter = itemView.findViewById<TextView>(R.id.counter)
        val counterSep = itemView.findViewById<View>(R.id.counterSep)
        val orderId = itemView.findViewById<TextView>(R.id.orderIdTV)
        val deliveryTime = itemView.findViewById<TextView>(R.id.deliveryTimeTV)
        val price = itemView.findViewById<TextView>(R.id.orderPriceTV)
        val payment = itemView.findViewById<TextView>(R.id.paymentTypeTV)
        val source = itemView.findViewById<TextView>(R.id.sourceTV)
        val sourceAddress = itemView.findViewById<TextView>(R.id.sourceAddressTV)
        val customer = itemView.findViewById<TextView>(R.id.customerTV)
        val customerAddress = itemView.findViewById<TextView>(R.id.customerAddressTV)
        val buttonLayout = itemView.findViewById<LinearLayout>(R.id.buttonLayout)
    }
}
