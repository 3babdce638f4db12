/*
 * Requests the driver's invoices through OrdersViewModel on every resume, with driverid from
 * LoginSession, and shows the answer from invoices. A result carries a resource id for an empty
 * list, a message to toast, or an InvoiceResponse for the list.
 */
package eu.dortador.courier.ui.invoice

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.models.InvoiceResponse
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.invoice.adapters.InvoiceAdapter
import eu.dortador.courier.ui.orders.OrdersViewModel
import eu.dortador.courier.ui.orders.OrdersViewModelFactory
import eu.dortador.courier.utils.LoginSession

import org.json.JSONObject

/**
 * The driver's invoices; a row opens its details.
 */
class InvoicesActivity : BaseActivity() {

    private lateinit var viewModel: OrdersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoices)
        viewModel = ViewModelProvider(this, OrdersViewModelFactory()).get(OrdersViewModel::class.java)
        // The views are looked up once and captured by the observer.
        val emptyTV = findViewById<TextView>(R.id.invoicesEmptyTV)
        val invoicesRV = findViewById<RecyclerView>(R.id.invoicesRV)

        viewModel.invoices.observe(this, Observer {
            val result = it ?: return@Observer
            // The resource id is checked first: when it is set, its string fills the empty-state
            // text, which is made visible.
            if (result.error != null) {
                emptyTV.visibility = View.VISIBLE
                emptyTV.text = getString(result.error)
            } else if (result.errorMessage != null) {
                showToast(result.errorMessage)
            } else if (result.success != null) {
                val invoices = (result.success as InvoiceResponse).invoices
                invoicesRV.layoutManager = LinearLayoutManager(this)
                // A new adapter on an ArrayList copy replaces the old one on each answer.
                invoicesRV.adapter = InvoiceAdapter(this, ArrayList(invoices))
                invoicesRV.visibility = View.VISIBLE
            }
            // The dialog is hidden for every non-null result, whichever branch ran.
            hideProgressDialog()
        })

        findViewById<ImageView>(R.id.backArrowIV).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Registering with the repository before the request gives the answer a listener.
        viewModel.initRepository(this)
        if (!isOnline()) {
            noInternetAlertDialog()
        } else {
            showProgressDialog()
            val body = JSONObject()
                .put("driverid", LoginSession.getInstance(this).userId)
                .put("action", "Invoices")
            viewModel.getInvoices(body, APIsClient.client)
        }
    }
}
