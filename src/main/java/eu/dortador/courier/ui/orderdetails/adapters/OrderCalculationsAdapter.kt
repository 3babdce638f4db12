/*
 * Renders a list of OrderCalculation entries as rows of the item_calculation layout, one row per
 * list position. RecyclerView calls onCreateViewHolder to inflate a row and look up its three text
 * views once, then onBindViewHolder to fill them from the item at that position. getItemCount
 * bounds the positions by the list size.
 */
package eu.dortador.courier.ui.orderdetails.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R
import eu.dortador.courier.models.OrderCalculation
import eu.dortador.courier.utils.LoginSession

import java.util.ArrayList

class OrderCalculationsAdapter(private val context: Context, private val items: ArrayList<OrderCalculation>) : RecyclerView.Adapter<OrderCalculationsAdapter.OrderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_calculation, parent, false)
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val item = items[position]

        // item.color is used as a color resource id, resolved against the context, and the same
        // color is applied to the title, separator and price.
        holder.title.setTextColor(ContextCompat.getColor(context, item.color))
        holder.sep.setTextColor(ContextCompat.getColor(context, item.color))
        holder.price.setTextColor(ContextCompat.getColor(context, item.color))

        holder.title.setText(item.title)

        // The currency symbol is read from the LoginSession on each bind rather than stored when
        // the adapter is built.
        val loginSession = LoginSession.getInstance(context)
        // Negative entries get a leading "- ", so symbol "€" and value 5 give "- € 5", otherwise
        // "€ 5". The value is printed as it stands, with no rounding or formatting.
        val value = if (item.isNegative) {
            "- ${loginSession.currencySymbol} ${item.value}"
        } else {
            "${loginSession.currencySymbol} ${item.value}"
        }
        holder.price.text = value


    }

    override fun getItemCount(): Int {
        return items.size
    }

    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.itemTitle)
        val sep = itemView.findViewById<TextView>(R.id.itemSep)
        val price = itemView.findViewById<TextView>(R.id.itemPrice)
    }
}
