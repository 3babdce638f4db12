/*
 * Fetches one invoice's details through OrdersViewModel on every resume and fills the number and
 * the order list from the answer on invoiceDetails. The progress dialog opened for the request is
 * hidden once any non-null result arrives, error or not.
 */
package eu.dortador.courier.ui.invoice

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.models.InvoiceDetailsResponse
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.invoice.adapters.InvoiceDetailsAdapter
import eu.dortador.courier.ui.orders.OrdersViewModel
import eu.dortador.courier.ui.orders.OrdersViewModelFactory

import org.json.JSONObject

/**
 * One invoice's orders with their payouts; the invoice's id comes in the "InvoiceId" extra.
 */
class InvoiceDetailsActivity : BaseActivity() {

    private lateinit var viewModel: OrdersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_details)
        // Each activity gets its own OrdersViewModel from the provider.
        viewModel = ViewModelProvider(this, OrdersViewModelFactory()).get(OrdersViewModel::class.java)

        viewModel.invoiceDetails.observe(this, Observer {
            val result = it ?: return@Observer
            // An error message is toasted, and the number and list keep whatever they showed.
            if (result.errorMessage != null) {
                showToast(result.errorMessage)
            } else if (result.success != null) {
                val details = result.success as InvoiceDetailsResponse
                findViewById<TextView>(R.id.invoiceDetailsNumberTV).text = details.invoiceDetails.invoiceNumber
                findViewById<RecyclerView>(R.id.invoiceDetailsRV).apply {
                    layoutManager = LinearLayoutManager(this@InvoiceDetailsActivity)
                    // The adapter gets an ArrayList copy of the orders, and a new adapter replaces
                    // the old one on each answer.
                    adapter = InvoiceDetailsAdapter(this@InvoiceDetailsActivity, ArrayList(details.orderDetails))
                }
            }
            hideProgressDialog()
        })

        findViewById<ImageView>(R.id.backArrowIV).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Registering first gives the repository a listener before the request goes out.
        viewModel.initRepository(this)
        if (!isOnline()) {
            noInternetAlertDialog()
        } else {
            showProgressDialog()
            val body = JSONObject()
                .put("invoiceid", intent.getIntExtra("InvoiceId", 0))
                .put("action", "InvoiceDetails")
            viewModel.getInvoiceDetails(body, APIsClient.client)
        }
    }
}
