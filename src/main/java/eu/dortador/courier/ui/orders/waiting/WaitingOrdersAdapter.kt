/*
 * Binds each waiting Order to an item_order row showing the store and customer addresses, order
 * time, generated id, payment label and price. The accept and disclaim buttons pass the order's
 * orderId to the WaitingOrdersInterface given at construction, which decides what happens next.
 * The adapter reads the list it was given directly, so whoever changes that list must notify the
 * adapter. Card processors are shown under one generic label, and the price is prefixed with the
 * session's currency symbol.
 */
package eu.dortador.courier.ui.orders.waiting

import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R
import eu.dortador.courier.models.Order
import eu.dortador.courier.utils.LoginSession

import java.util.ArrayList

class WaitingOrdersAdapter(
    private val context: Context,
    private val items: ArrayList<Order>,
    private val anInterface: WaitingOrdersInterface
) : RecyclerView.Adapter<WaitingOrdersAdapter.OrderViewHolder>() {

    var timers = ArrayList<CountDownTimer>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_order, parent, false)
        return OrderViewHolder(view)
    }

    /**
     * Every view is set again on each bind, so a recycled row never keeps text or listeners from
     * the order it showed before.
     */
    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val item = items[position]

        // The counter and its separator are hidden on every bind, so rows in this list never show
        // them.
        holder.counter.visibility = View.GONE
        holder.counterSep.visibility = View.GONE

        holder.source.text = item.storeName
        holder.sourceAddress.text = item.sourceAddress
        holder.customer.text = item.customerName
        holder.customerAddress.text = item.destinationAddress
        holder.deliveryTime.text = item.orderTime
        holder.orderId.text = item.orderGenerateId

        // Card payment processors are shown under a generic credit card label
        if((item.paymentType.equals("bluesnap", true)) || (item.paymentType.equals("stripe", true))) {
            holder.payment.text = context.getString(R.string.credit_card)
        } else {
            // Any other payment type is shown as it arrives, so "cash" stays "cash".
            holder.payment.text = item.paymentType
        }

        val session = LoginSession.getInstance(context)
        // For example, a symbol "€" and an orderPrice of "12.50" give "€ 12.50".
        holder.price.text = session.currencySymbol + " " + item.orderPrice

        holder.disclaimBtn.text = context.getString(R.string.disclaim)
        // The lambda captures this bind's item, so a recycled holder reports the orderId of the
        // order it currently shows.
        holder.disclaimBtn.setOnClickListener {
            anInterface.onDisclaimClicked(item.orderId)
        }

        holder.acceptBtn.text = context.getString(R.string.accept)
        holder.acceptBtn.setOnClickListener {
            anInterface.onAcceptClicked(item.orderId)
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up each child view once when the row is created, so binding does not search the view
     * tree again.
     */
    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val counter: TextView = itemView.findViewById(R.id.counter)
        val counterSep: View = itemView.findViewById(R.id.counterSep)
        val orderId: TextView = itemView.findViewById(R.id.orderIdTV)
        val deliveryTime: TextView = itemView.findViewById(R.id.deliveryTimeTV)
        val price: TextView = itemView.findViewById(R.id.orderPriceTV)
        val payment: TextView = itemView.findViewById(R.id.paymentTypeTV)
        val source: TextView = itemView.findViewById(R.id.sourceTV)
        val sourceAddress: TextView = itemView.findViewById(R.id.sourceAddressTV)
        val customer: TextView = itemView.findViewById(R.id.customerTV)
        val customerAddress: TextView = itemView.findViewById(R.id.customerAddressTV)
        /**
         * Disclaim and accept use the layout views with ids callCustomerBtn and callRestaurantBtn,
         * and their labels are set in onBindViewHolder.
         */
        val disclaimBtn: Button = itemView.findViewById(R.id.callCustomerBtn)
        val acceptBtn: Button = itemView.findViewById(R.id.callRestaurantBtn)
    }
}
