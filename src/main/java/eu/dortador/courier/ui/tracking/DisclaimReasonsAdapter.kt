/*
 * Shows reason strings as a single-choice list. Tapping a row stores its index in selectedPosition
 * and rebinds every row, so the chosen row gets the primary colour with white text and the others
 * grey with black. Callers read selectedPosition, where -1 means no reason has been tapped yet.
 */
package eu.dortador.courier.ui.tracking

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R

/**
 * The reasons a driver can give for being stuck; selectedPosition stays -1 until one is tapped.
 */
class DisclaimReasonsAdapter(
    private val context: Context,
    private val items: ArrayList<String>
) : RecyclerView.Adapter<DisclaimReasonsAdapter.ReasonViewHolder>() {

    var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReasonViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_disclaim_reason, parent, false)
        return ReasonViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReasonViewHolder, position: Int) {
        holder.reason.text = items[position]
        // Colours are set on every bind in both branches, because a recycled row may still carry
        // the highlight of another position.
        val selected = position == selectedPosition
        holder.reason.setBackgroundColor(
            ContextCompat.getColor(context, if (selected) R.color.colorPrimary else R.color.grey)
        )
        holder.reason.setTextColor(ContextCompat.getColor(context, if (selected) R.color.white else R.color.Black))
        holder.reason.setOnClickListener {
            // adapterPosition is used rather than the bound position because the listener outlives
            // this bind; it is NO_POSITION (-1) while the row is being removed, which clears the
            // choice.
            selectedPosition = holder.adapterPosition
            // Every row is rebound so the previous choice loses its colours too; notifying only
            // the tapped row would leave two rows highlighted.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ReasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val reason: TextView = itemView.findViewById(R.id.itemReasonTV)
    }
}
