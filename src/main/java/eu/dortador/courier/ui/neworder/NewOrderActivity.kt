/*
 * Shows an incoming order offer from the JSON passed in the "NewOrder" extra, and lets the courier
 * accept it, reject it or close it before a 60-second countdown closes the screen. loadUI fills
 * the views, keeps the order id for later requests, starts the countdown and plays a sound. The
 * click handlers from initListeners call updateOrder, which stops the sound and posts the chosen
 * status through the view model. The activity closes when updateOrder emits a non-null result,
 * whether it reports success or an error. onDestroy cancels the countdown and stops the sound.
 */
package eu.dortador.courier.ui.neworder

import android.content.ContentResolver
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.api.Constants
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.utils.LoginSession
import org.json.JSONException
import org.json.JSONObject

class NewOrderActivity : BaseActivity() {
    /**
     * Its repository is initialised in onResume, which runs before any button click can reach
     * updateOrderStatus.
     */
    private lateinit var viewModel: NewOrderViewModel

    private var ringtone: Ringtone? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Stays null if the extra is missing or parsing fails before "OrderId" is read, and
     * updateOrder then sends nothing.
     */
    private var orderId: Int? = null

    companion object{
        const val TAG = "NewOrder Debug"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_order)

        viewModel = ViewModelProvider(
            this,
            NewOrderViewModelFactory()
        )[NewOrderViewModel::class.java]

        // Every non-null result closes the offer, because finish runs after both the error toast
        // and the success toast.
        viewModel.updateOrder.observe(this@NewOrderActivity, Observer {
            if (it != null) {
                if (it.errorMessage != null) {
                    showToast(it.errorMessage)
                }else if (it.success != null){
                    showToast(it.success as String)
                }
                hideProgressDialog()
                finish()
            }
        })

        loadUI()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the repository is set up again each time the screen returns to
        // the foreground.
        viewModel.initRepository(this)
    }

    /**
     * However the offer ends, its countdown and its sound end with the screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        ringtone?.stop()
    }

    private fun loadUI(){
        // Any parse or view failure is only logged, so the screen stays open with whatever views
        // were filled before the failure.
        try {
            val newOrder=intent.getStringExtra("NewOrder")
            if (newOrder!=null) {

                val jsonObject = JSONObject(newOrder)
                val orderDetails = jsonObject.getJSONObject("OrderDetails")
                orderId = orderDetails.getInt("OrderId")
                findViewById<TextView>(R.id.sourceTV).text = orderDetails.getString("StoreName")
                findViewById<TextView>(R.id.sourceAddressTV).text = orderDetails.getString("SourceAddress")
                findViewById<TextView>(R.id.customerTV).text = orderDetails.getString("CustomerName")
                findViewById<TextView>(R.id.customerAddressTV).text = orderDetails.getString("DestinationAddress")
                findViewById<TextView>(R.id.deliveryTimeTV).text = orderDetails.getString("OrderTime")

                val paymentType = orderDetails.getString("paymentType")
                // The match ignores case, so "Stripe" or "BLUESNAP" shows the credit-card label,
                // and any other value is shown as sent.
                if (paymentType.equals("bluesnap", true) || paymentType.equals("stripe", true)){
                    findViewById<TextView>(R.id.paymentTypeTV).text = getString(R.string.credit_card)
                }else{
                    findViewById<TextView>(R.id.paymentTypeTV).text = paymentType
                }

                val loginSession = LoginSession.getInstance(this)
                val orderPrice = orderDetails.getDouble("OrderPrice")
                findViewById<TextView>(R.id.orderPriceTV).text = loginSession.currencySymbol + " " + orderPrice

                var countTime = 0.0f
                val progressBar=findViewById<CircularProgressBar>(R.id.circularProgressbar)
                progressBar.progress = 0.0f
                // The order offer closes the screen after 60 seconds
                countDownTimer = object : CountDownTimer(60000, 1000){
                    override fun onTick(millisUntilFinished: Long) {
                        // countTime counts ticks, not elapsed seconds. For example, after 30 ticks
                        // the bar shows 30 * 100 / 60 = 50 percent.
                        countTime += 1.0f
                        val progressPercentage = (countTime.toInt() * 100).toFloat() / 60
                        findViewById<CircularProgressBar>(R.id.circularProgressbar).apply {
                            this.progress = progressPercentage
                        }
                        // The remaining seconds are zero-padded by hand, so 9 seconds shows as
                        // "00:09" and 45 seconds as "00:45".
                        val sec = millisUntilFinished/1000
                        if (sec < 10) findViewById<TextView>(R.id.countDownTimer).text = "00:0$sec" else findViewById<TextView>(R.id.countDownTimer).text = "00:$sec"
                    }

                    // When time runs out, the offer is closed with no status sent, and the bar is
                    // reset first.
                    override fun onFinish() {
                        countTime += 1.0f
                        findViewById<CircularProgressBar>(R.id.circularProgressbar).apply {
                            this.progress = 0.0f
                        }
                        finish()
                    }

                }
                countDownTimer?.start()
                val uri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + applicationContext.packageName + "/raw/" + "thirty"
                )
                // The sound comes from the app's raw resource "thirty". A null ringtone is
                // skipped, so the offer still works without sound.
                ringtone = RingtoneManager.getRingtone(applicationContext, uri)
                if (ringtone != null) {
                    if (ringtone!!.isPlaying) {
                        ringtone!!.stop()
                    } else {
                        ringtone!!.play()
                    }
                }
            }

        }catch (e : JSONException){
            Log.e(TAG,e.message.toString())
        } catch (e : Exception){
            Log.e(TAG,e.message.toString())
        }
    }

    private fun initListeners(){
        findViewById<ImageView>(R.id.close).setOnClickListener {
            try {
                if (ringtone != null) {
                    if (ringtone!!.isPlaying) {
                        ringtone!!.stop()
                    }
                }
            }catch (e : Exception){
                Log.e(TAG,e.message.toString())
            }
            // Closing only stops the sound and leaves the screen. No status is sent to the server.
            finish()
        }

        findViewById<Button>(R.id.acceptButton).setOnClickListener {
            updateOrder(Constants.OrderStatusDriverAccepted)
        }

        findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            // Rejection sends the literal "Reject", while acceptance uses the shared status
            // constant.
            updateOrder("Reject")
        }
    }

    private fun updateOrder(status : String){
        // When offline, only the alert is shown: no progress dialog, no request, and the sound
        // keeps playing.
        if (!isOnline()){
            noInternetAlertDialog()
        }else{
            showProgressDialog()
            val loginSession = LoginSession.getInstance(baseContext)
            val body = JSONObject()
            body.put("driverid",loginSession.userId)
            body.put("action","OrderStatus")
            body.put("status",status)

            try {
                // The sound is stopped before the request, so it ends even if the request is never
                // sent.
                if (ringtone != null) {
                    if (ringtone!!.isPlaying) {
                        ringtone!!.stop()
                    }
                }
            }catch (e : Exception){
                Log.e(TAG,e.message.toString())
            }

            // With no parsed order id, the progress dialog that was just shown is hidden and no
            // request is made. Otherwise the result arrives through the updateOrder observer,
            // which closes the screen.
            orderId?.let {
                body.put("orderid", it)

                viewModel.updateOrderStatus(loginSession.token,body,APIsClient.client)
            } ?: hideProgressDialog()


        }
    }

}
