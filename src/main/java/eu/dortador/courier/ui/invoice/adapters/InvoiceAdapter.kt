/*
 * Shows a list of invoice summaries and opens the detail screen for the one tapped.
 * onCreateViewHolder inflates item_invoice, and the holder looks up its views once.
 * onBindViewHolder then fills those views from the invoice at that position, prefixing money
 * fields with the currency symbol read from LoginSession. The list is read directly, so its
 * current size drives getItemCount, and edits to it appear only after the adapter is notified.
 */
package eu.dortador.courier.ui.invoice.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import eu.dortador.courier.R
import eu.dortador.courier.models.InvoiceResponse
import eu.dortador.courier.ui.invoice.InvoiceDetailsActivity
import eu.dortador.courier.utils.LoginSession

class InvoiceAdapter(private val context: Context, private val items: ArrayList<InvoiceResponse.InvoiceData>) : RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvoiceViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_invoice, parent, false)
        return InvoiceViewHolder(view)
    }

    override fun onBindViewHolder(holder: InvoiceViewHolder, position: Int) {

        val item = items[position]

        holder.invoiceNumber.text = item.invoiceNumber
        // The currency symbol is read from the session on every bind, so each row uses whatever
        // symbol the session holds at that moment.
        val session: LoginSession = LoginSession.getInstance(context)
        val currency = session.currencySymbol
        holder.invoiceAmount.text = "$currency ${item.invoiceAmount}"
        // Only the text before the first "T" is shown, which drops the time part of a timestamp; a
        // value with no "T" is shown whole.
        val date = item.invoiceDate.split("T")
        holder.invoiceDate.text = date[0]
        holder.orderCount.text = item.orderCount.toString()
        holder.deliveryFee.text = "$currency ${item.codDeliveryFee}"
        holder.payToCourier.text = "$currency ${item.payToDriver}"
        holder.status.text = item.status
        // A recycled holder gets a new listener on each bind, so a tap always opens the invoice
        // currently bound to it.
        holder.layout.setOnClickListener {
            val intent = Intent(context, InvoiceDetailsActivity::class.java)
            // InvoiceDetailsActivity receives the invoice id under the key "InvoiceId".
            intent.putExtra("InvoiceId", item.id)
            // This flag lets startActivity work when the adapter was given a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Views are looked up once per holder and reused on every bind.
     */
    class InvoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout = itemView.findViewById<ConstraintLayout>(R.id.itemInvoiceLayout)
        val invoiceNumber = itemView.findViewById<TextView>(R.id.invoiceNumber)
        val invoiceAmount = itemView.findViewById<TextView>(R.id.invoiceAmount)
        val invoiceDate = itemView.findViewById<TextView>(R.id.invoiceDate)
        val orderCount = itemView.findViewById<TextView>(R.id.orderCount)
        val deliveryFee = itemView.findViewById<TextView>(R.id.deliveryFee)
        val payToCourier = itemView.findViewById<TextView>(R.id.payToCourier)
        val status = itemView.findViewById<TextView>(R.id.status)
    }
}
