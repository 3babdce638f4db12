/*
 * Fetches one order's details from the server each time the screen resumes and renders them. The
 * order id comes from the intent. getOrderDetails sends the request through the view model. The
 * observer then either shows an error toast or passes the response to loadUI. In both cases it
 * hides the progress dialog. loadUI fills the customer and order fields, sets up the menu list and
 * builds the ordered price-breakdown rows for the second list.
 */
package eu.dortador.courier.ui.orderdetails

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.models.OrderCalculation
import eu.dortador.courier.models.OrderDetailsResponse
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.orderdetails.adapters.OrderCalculationsAdapter
import eu.dortador.courier.ui.orderdetails.adapters.OrderMenuAdapter
import org.json.JSONObject

class OrderDetailsActivity : BaseActivity() {
    private lateinit var viewModel: OrderDetailsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)

        viewModel = ViewModelProvider(
            this,
            OrderDetailsViewModelFactory()
        )[OrderDetailsViewModel::class.java]

        // The progress dialog shown by getOrderDetails is hidden for both an error and a success,
        // so it never stays up after a non-null result.
        viewModel.orderDetails.observe(this, Observer {
            if (it != null) {
                if (it.errorMessage != null) {
                    showToast(it.errorMessage)
                } else if (it.success != null) {
                    loadUI(it.success as OrderDetailsResponse)
                }
                hideProgressDialog()
            }
        })

        findViewById<ImageView>(R.id.backArrowIV).setOnClickListener {
            finish()
        }
    }


    override fun onResume() {
        super.onResume()
        viewModel.initRepository(this)
        // Fetching in onResume reloads the order whenever the screen comes back to the foreground,
        // after the repository has been initialised for this instance.
        getOrderDetails()
    }

    private fun getOrderDetails() {
        // When offline, only the alert is shown and the previously rendered data, if any, stays on
        // screen.
        if (!isOnline()) {
            noInternetAlertDialog()
        } else {
            showProgressDialog()
            // If the extra is missing, order id 0 is sent to the server.
            val orderId = intent.getIntExtra("OrderId", 0)
            val obj = JSONObject()
            obj.put("orderid", orderId)
            obj.put("action", "OrderDetail")

            viewModel.getOrderDetails(obj, APIsClient.client)
        }
    }

    private fun loadUI(orderDetails: OrderDetailsResponse) {

        findViewById<TextView>(R.id.nameValueTV).text=orderDetails.customerName
        // The door number and address are joined with one space, for example "12 Main Street".
        findViewById<TextView>(R.id.locationValueTV).text="${orderDetails.doorNo} ${orderDetails.customerAddress}"
        findViewById<TextView>(R.id.contactValueTV).apply {
            text=orderDetails.customerPhone
            setTextColor(ContextCompat.getColor(this@OrderDetailsActivity, R.color.blue))

        }
        // Tapping the phone number opens the dialer prefilled with the number. ACTION_DIAL only
        // fills in the number and places no call.
        findViewById<TextView>(R.id.contactValueTV).setOnClickListener{
            val intent = Intent(Intent.ACTION_DIAL)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = Uri.parse("tel: ${orderDetails.customerPhone}")
            startActivity(intent)
        }
        findViewById<TextView>(R.id.orderIdValueTV).text=orderDetails.orderGenerateId
        findViewById<TextView>(R.id.preparationTimeValueTV).text="${orderDetails.timeToPrepare} ${getString(R.string.mins)}"
        findViewById<TextView>(R.id.deliveryTimeValueTV).text=orderDetails.orderTime
        findViewById<TextView>(R.id.paymentTypeValueTV).text=orderDetails.paymentType
        // Only the exact value 1 counts as contactless. Any other value shows "no".
        findViewById<TextView>(R.id.contactLessValueTV).text=if (orderDetails.contactLessDelivery == 1)
            getString(R.string.yes) else getString(R.string.no)

        findViewById<RecyclerView>(R.id.menuRV).layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.menuRV).adapter=OrderMenuAdapter(this,orderDetails.orderMenu as ArrayList<OrderDetailsResponse.OrderMenu>)



        // The rows appear in insertion order. Subtotal always comes first and grand total always
        // last, and each optional row is added only when its amount is above zero or its flag is
        // "Yes". For example, a visible tax and a delivery charge of 2.5, with nothing else set,
        // give four rows: subtotal, tax, delivery and grand total.
        val orderCalculations=ArrayList<OrderCalculation>()

        orderCalculations.add(
            OrderCalculation(
                getString(R.string.subtotal),
                orderDetails.subTotal,
                false,
                R.color.Black
            )
        )
        // The type check guards the comparison. The tax row is shown only when showTax is a String
        // equal to "Yes" ignoring case, so "yes" also qualifies.
        if (orderDetails.showTax is String && orderDetails.showTax.equals("Yes",true)){
            orderCalculations.add(
                OrderCalculation(
                    "${getString(R.string.tax)} (${orderDetails.taxPercentage}%)",
                    orderDetails.tax,
                    false,
                    R.color.Black

                )
            )
        }

        if (orderDetails.deliveryCharge > 0){
            orderCalculations.add(
                OrderCalculation(
                    getString(R.string.delivery_charge),
                    orderDetails.deliveryCharge,
                    false,
                     R.color.Black


                )
            )
        }
        if (orderDetails.offer > 0){
            orderCalculations.add(
                OrderCalculation(
                    "${getString(R.string.offer)} (${orderDetails.offerPercentage}%)",
                    orderDetails.offer,
                    true,
                     R.color.Black

                )
            )
        }
        if (orderDetails.voucherAmount > 0){
            // A voucher mode of "Price", in any case, gets the label with the voucher percentage.
            // Any other mode gets the plain voucher-amount label.
            if (orderDetails.voucherMode.equals("Price",true)){
                orderCalculations.add(
                    OrderCalculation(
                        "${getString(R.string.voucher)} (${orderDetails.voucherPercentage}%)",
                        orderDetails.voucherAmount,
                        true,
                         R.color.Black

                    )
                )
            }else{
                orderCalculations.add(
                    OrderCalculation(
                        getString(R.string.voucher_amount),
                        orderDetails.voucherAmount,
                        true,
                         R.color.Black

                    )
                )
            }
        }
        if (orderDetails.tipAmount > 0){
            orderCalculations.add(
                OrderCalculation(
                    getString(R.string.tips),
                    orderDetails.tipAmount,
                    false,
                     R.color.Black

                )
            )
        }
        if (orderDetails.rewardOffer > 0){
            orderCalculations.add(
                OrderCalculation(
                    "${getString(R.string.redeem_amount)} (${orderDetails.rewardOfferPercentage}%)",
                    orderDetails.rewardOffer,
                    true,
                     R.color.Black

                )
            )
        }
        // A split payment adds a wallet row and overwrites the payment type set earlier, so "Cash"
        // becomes "Cash + " followed by the wallet string.
        if (orderDetails.splitPayment.equals("Yes",true)){
            orderCalculations.add(
                OrderCalculation(
                    getString(R.string.wallet_amount),
                    orderDetails.walletAmount,
                    true,
                     R.color.Black

                )
            )
            findViewById<TextView>(R.id.paymentTypeValueTV).text="${orderDetails.paymentType} + ${getString(R.string.wallet)}"
        }
        // The grand-total label always includes the tax percentage, even when the tax row was left
        // out. It is the only row drawn in the primary colour, while all the others use black.
        orderCalculations.add(
            OrderCalculation(
                    "${getString(R.string.grand_total)} (${getString(R.string.inc_vat)} %${orderDetails.taxPercentage})",
                    orderDetails.total,
                    false,
                     R.color.colorPrimary
            )
        )

        val calculationsAdapter = OrderCalculationsAdapter(this, orderCalculations)
        findViewById<RecyclerView>(R.id.calculationsRV).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false
        )
        findViewById<RecyclerView>(R.id.calculationsRV).adapter = calculationsAdapter


    }


}
