/*
 * Binds each review to an item_review row. The row shows the order id after a localized label, a
 * star rating from the numeric rating and the message. The creation timestamp is reformatted for
 * the app's current language, and the date is left blank if that timestamp cannot be parsed.
 */
package eu.dortador.courier.ui.reviews

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R
import eu.dortador.courier.models.ReviewsDetailsResponse
import eu.dortador.courier.utils.LanguageRoutes

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class ReviewsAdapter(
    private val context: Context,
    private val items: ArrayList<ReviewsDetailsResponse.Review>
) : RecyclerView.Adapter<ReviewsAdapter.ReviewViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_review, parent, false)
        return ReviewViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        val item = items[position]

        holder.orderId.text = context.getString(R.string.order_id) + " " + item.orderId
        // A whole-number rating such as 4 becomes 4.0 stars.
        holder.ratingBar.rating = item.rating.toFloat()
        holder.review.text = item.message

        // The date is cleared first, so a recycled row never shows the date of the previous review
        // when parsing fails.
        holder.date.text = ""
        try {
            // The timestamp is read in the US locale, so its digits and literal 'T' parse the same
            // way whatever the device language.
            val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            // Gives an abbreviated month, day, year and 12-hour time with AM/PM, with names in the
            // app's chosen language.
            val output = SimpleDateFormat("MMM dd, yyyy h:mm a", LanguageRoutes.getCurrentLanguageLocale(context))
            val date: Date? = input.parse(item.created)
            // If parsing fails or returns null, the date stays empty.
            if (date != null) {
                holder.date.text = output.format(date)
            }
        } catch (e: Exception) {
            // A timestamp that does not match the input pattern throws here, and it is only
            // logged.
            Log.e("ReviewsAdapter", e.message.toString())
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ReviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderId: TextView = itemView.findViewById(R.id.itemReviewOrderId)
        val review: TextView = itemView.findViewById(R.id.itemReviewDescription)
        val ratingBar: RatingBar = itemView.findViewById(R.id.itemReviewRatingBar)
        val date: TextView = itemView.findViewById(R.id.itemReviewDateTV)
    }
}
