/*
 * Shows a list of ongoing orders. Each row gets a live countdown to the preparation deadline,
 * which is the accepted time plus the preparation minutes, along with store, customer, delivery,
 * payment and price details. Each row also has buttons that open the dialer for the customer or
 * the restaurant, and tapping the row opens tracking. Every countdown started during binding is
 * kept both on its row holder and in the shared timers list. Binding a recycled row cancels that
 * row's previous countdown first, and onFragmentPauseStopTimers, reachable through
 * getAdapterInterface, cancels all of them.
 */
package eu.dortador.courier.ui.orders.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R
import eu.dortador.courier.models.Order
import eu.dortador.courier.ui.tracking.TrackingActivity
import eu.dortador.courier.utils.LoginSession

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class OnGoingOrdersAdapter(
    private val context: Context,
    private val items: ArrayList<Order>
) :
    RecyclerView.Adapter<OnGoingOrdersAdapter.OrderViewHolder>(), OrdersInterface {
    /**
     * Rebinding a row removes that row's old timer from this list, but onFragmentPauseStopTimers
     * only cancels timers and does not clear them, so cancelled timers stay listed until their row
     * is bound again.
     */
    var timers = ArrayList<CountDownTimer>()

    /**
     * Looks up every child view once, when the row is created, so binding only has to set text,
     * colours and listeners.
     */
    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: ConstraintLayout = itemView.findViewById(R.id.itemOrderLayout)
        val counter: TextView = itemView.findViewById(R.id.counter)
        val orderId: TextView = itemView.findViewById(R.id.orderIdTV)
        val deliveryTime: TextView = itemView.findViewById(R.id.deliveryTimeTV)
        val price: TextView = itemView.findViewById(R.id.orderPriceTV)
        val payment: TextView = itemView.findViewById(R.id.paymentTypeTV)
        val source: TextView = itemView.findViewById(R.id.sourceTV)
        val sourceAddress: TextView = itemView.findViewById(R.id.sourceAddressTV)
        val customer: TextView = itemView.findViewById(R.id.customerTV)
        val customerAddress: TextView = itemView.findViewById(R.id.customerAddressTV)
        val customerBtn: Button = itemView.findViewById(R.id.callCustomerBtn)
        val restaurantBtn: Button = itemView.findViewById(R.id.callRestaurantBtn)
        // The countdown this row runs for the order it shows.
        var timer: CountDownTimer? = null
    }

    /**
     * Returns the adapter typed as OrdersInterface, so a caller can stop the timers without
     * reaching the adapter's other members.
     */
    fun getAdapterInterface(): OrdersInterface {
        return this
    }

    /**
     * Cancels every timer held in timers; the list itself is left as it is.
     */
    override fun onFragmentPauseStopTimers() {
        for (timer in timers) {
            timer.cancel()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_order, parent, false)
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val item: Order = items[position]
        // A recycled row stops the countdown of the order it showed before.
        holder.timer?.let { it.cancel(); timers.remove(it) }
        // timeToPrepare is either a plain number or starts with the number of minutes
        val minutes: Int = if (TextUtils.isDigitsOnly(item.timeToPrepare)) {
            item.timeToPrepare.toInt()
        } else {
            item.timeToPrepare.split(" ")[0].toInt()
        }
        val acceptedTime: String = item.acceptedTime
        // The pattern sets no time zone, so acceptedTime is read as device-local time; the same
        // format is reused below for orderDate.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val acceptedDate: Date? = dateFormat.parse(acceptedTime)
        val c = Calendar.getInstance()
        if (acceptedDate != null) {
            c.time = acceptedDate
            c.add(Calendar.MINUTE, minutes)
            val deadline = c.time
            val currentTime = Calendar.getInstance().time
            val diff = deadline.time - currentTime.time
            // The division truncates to whole minutes. For example, accepted 12:00 with 30 minutes
            // to prepare and now 12:10:40 leaves 19 min 20 s, so diffMin is 19 and the spare
            // seconds are dropped from the countdown.
            val diffMin = diff / 1000 / 60
            // Under one whole minute left, or a deadline already passed, shows a red zero and
            // starts no timer.
            if (diffMin <= 0) {
                holder.counter.setTextColor(ContextCompat.getColor(context, R.color.red))
                holder.counter.text = "0 ${context.getString(R.string.mins)}"
            } else {
                val timeLeft: Long = TimeUnit.MINUTES.toMillis(diffMin)
                val timer = object : CountDownTimer(timeLeft, 1000) {
                    override fun onTick(ms: Long) {
                        // Truncates as well, so 9 min 59 s reads 9 and turns the label red.
                        val minutesLeft = TimeUnit.MILLISECONDS.toMinutes(ms)
                        if (minutesLeft < 10) {
                            holder.counter.setTextColor(ContextCompat.getColor(context, R.color.red))
                        } else {
                            holder.counter.setTextColor(ContextCompat.getColor(context, R.color.green))
                        }
                        holder.counter.text = if (minutesLeft > 0) {
                            "${minutesLeft} ${context.getString(R.string.mins)}"
                        } else {
                            "0 ${context.getString(R.string.mins)}"
                        }
                    }

                    // Does nothing, so the label keeps whatever the last tick wrote.
                    override fun onFinish() {

                    }
                }
                // The timer is stored on the holder and in timers so that both rebinding and
                // onFragmentPauseStopTimers can cancel it.
                timer.start()
                timers.add(timer)
                holder.timer = timer
            }
        }
        holder.source.text = item.storeName
        holder.sourceAddress.text = item.sourceAddress
        holder.customer.text = item.customerName
        holder.customerAddress.text = item.destinationAddress
        // "ASAP" is matched ignoring case and shown as is; any other orderTime is shown under
        // orderDate reformatted as day-month-year.
        if (item.orderTime.equals("ASAP", true)) {
            holder.deliveryTime.text = item.orderTime
        } else {
            val deliveryDate: Date = dateFormat.parse(item.orderDate)!!
            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.US)
            holder.deliveryTime.text = sdf.format(deliveryDate) + "\n" + item.orderTime
        }
        holder.orderId.text = item.orderGenerateId
        // Both gateway names are shown as the same localized credit card label; any other payment
        // type is shown raw.
        if (item.paymentType.equals("bluesnap", true) || item.paymentType.equals("stripe", true)) {
            holder.payment.text = context.getString(R.string.credit_card)
        } else {
            holder.payment.text = item.paymentType
        }
        val loginSession = LoginSession.getInstance(context)
        holder.price.text = "${loginSession.currencySymbol} ${item.orderPrice}"
        holder.customerBtn.setOnClickListener {
            // ACTION_DIAL only fills in the dialer and places no call; NEW_TASK lets the activity
            // start from a context that is not an Activity.
            val i = Intent(Intent.ACTION_DIAL)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.data = Uri.parse("tel: ${item.cusCountryCode}${item.cusNumber}")
            context.startActivity(i)
        }
        holder.restaurantBtn.setOnClickListener {
            val i = Intent(Intent.ACTION_DIAL)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.data = Uri.parse("tel: ${item.resNumber}")
            context.startActivity(i)
        }
        holder.layout.setOnClickListener {
            val intent = Intent(context, TrackingActivity::class.java)
            // The whole Order travels as the extra, so TrackingActivity receives this row's order
            // and not a lookup key.
            intent.putExtra("Order", item)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        // items is the caller's list itself, not a copy, so the count follows whatever that list
        // holds.
        return items.size
    }
}
