/*
 * Binds each name in items to an item_language row and shows the check icon only on the row at
 * activePosition. A tap calls anInterface.onLanguageChanged with that row's position; the adapter
 * itself never moves the mark.
 */
package eu.dortador.courier.ui.languages

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R

/**
 * Lists the languages by name, marks the active one, and reports a tapped row's position.
 */
class LanguagesAdapter(
    private val context: Context,
    private val items: ArrayList<String>,
    private val activePosition: Int,
    private val anInterface: LanguagesInterface
) : RecyclerView.Adapter<LanguagesAdapter.LanguageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_language, parent, false)
        return LanguageViewHolder(view)
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.name.text = items[position]
        // INVISIBLE keeps the icon's space, so names stay aligned whether marked or not.
        holder.selected.visibility = if (position == activePosition) View.VISIBLE else View.INVISIBLE
        // The listener is set on every bind, so a recycled row reports its current position.
        holder.itemView.setOnClickListener { anInterface.onLanguageChanged(position) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.itemLanguageTV)
        val selected: ImageView = itemView.findViewById(R.id.itemLanguageSelectedIV)
    }
}
