/*
 * Shows the menu lines of an order, one row per OrderDetailsResponse.OrderMenu, using the
 * item_menu layout. Each row's quantity, name and price views are looked up once in
 * MenuViewHolder, then filled in onBindViewHolder for each position up to the list size.
 */
package eu.dortador.courier.ui.orderdetails.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R
import eu.dortador.courier.models.OrderDetailsResponse
import eu.dortador.courier.utils.LoginSession

import java.util.ArrayList

class OrderMenuAdapter(private val context: Context, private val items: ArrayList<OrderDetailsResponse.OrderMenu>) : RecyclerView.Adapter<OrderMenuAdapter.MenuViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false)
        return MenuViewHolder(view)
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = items[position]

        // The quantity is turned into a string first, because an Int passed to a TextView's
        // setText is read as a string resource id.
        holder.qty.text = item.quantity.toString()
        holder.name.text = item.menuName

        val loginSession = LoginSession.getInstance(context)
        // totalPrice is shown after the session's currency symbol and a space, for example "€
        // 12.5". It is not multiplied by the quantity here.
        holder.price.text = "${loginSession.currencySymbol} ${item.totalPrice}"
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val qty = itemView.findViewById<TextView>(R.id.itemMenuQty)
        val name = itemView.findViewById<TextView>(R.id.itemMenuName)
        val price = itemView.findViewById<TextView>(R.id.itemMenuPrice)
    }
}
