/*
 * Loads and shows the logged-in driver's reviews. Each time the screen resumes, it prepares the
 * view model's repository and, if the device is online, requests the reviews for the session user
 * id behind a progress dialog. One observer on the view model's reviews handles every outcome: an
 * error resource goes to the empty-state text, an error message becomes a toast, and success fills
 * a vertical list. onCreate must create viewModel before onResume uses it.
 */
package eu.dortador.courier.ui.reviews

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
import eu.dortador.courier.data.ListenerResult
import eu.dortador.courier.models.ReviewsDetailsResponse
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.utils.LoginSession

import java.util.ArrayList

import org.json.JSONObject

class ReviewsActivity : BaseActivity() {

    // The views of R.layout.activity_reviews, looked up where they are used.
    private val backArrowIV get() = findViewById<ImageView>(R.id.backArrowIV)
    private val reviewsEmptyTV get() = findViewById<TextView>(R.id.reviewsEmptyTV)
    private val reviewsRV get() = findViewById<RecyclerView>(R.id.reviewsRV)
    private lateinit var viewModel: ReviewsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reviews)
        // ViewModelProvider returns the same ReviewsViewModel across configuration changes, and
        // the factory builds it the first time.
        viewModel = ViewModelProvider(this, ReviewsViewModelFactory()).get(ReviewsViewModel::class.java)
        viewModel.reviews
            .observe(this, object : Observer<ListenerResult> {
                override fun onChanged(result: ListenerResult?) {
                    if (result != null) {
                        // The fields are checked in this order, so only the first non-null one
                        // among error, errorMessage and success is acted on.
                        if (result.error != null) {
                            reviewsEmptyTV.visibility = View.VISIBLE
                            // result.error is read as a string resource id.
                            reviewsEmptyTV.text = getString(result.error)
                        } else if (result.errorMessage != null) {
                            showToast(result.errorMessage)
                        } else if (result.success != null) {
                            val response = result.success as ReviewsDetailsResponse
                            val reviews = response.result as ArrayList<ReviewsDetailsResponse.Review>
                            // Each success sets a new layout manager and adapter, which replaces
                            // any list shown before.
                            reviewsRV.layoutManager = LinearLayoutManager(this@ReviewsActivity, LinearLayoutManager.VERTICAL, false)
                            reviewsRV.adapter = ReviewsAdapter(this@ReviewsActivity, reviews)
                            reviewsRV.visibility = View.VISIBLE
                        }
                        // Runs after any non-null result, whether it was an error or a success, so
                        // the dialog from getReviews is always closed.
                        hideProgressDialog()
                    }
                }
            })
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        // The repository is set up before getReviews because that call reaches the view model
        // straight away.
        viewModel.initRepository(this)
        // Reviews are fetched again each time the activity returns to the foreground.
        getReviews()
    }

    private fun initListeners() {
        backArrowIV.setOnClickListener {
            finish()
        }
    }

    private fun getReviews() {
        if (!this.isOnline()) {
            // When offline, no progress dialog is shown, so the observer has nothing to close.
            noInternetAlertDialog()
        } else {
            val session = LoginSession.getInstance(baseContext)
            // Both views are hidden while loading, so stale content does not stay on screen, and
            // the observer shows one of them again.
            reviewsEmptyTV.visibility = View.GONE
            reviewsRV.visibility = View.GONE
            showProgressDialog()
            val params = JSONObject()
            // The request body has the form {"driverid": <session user id>}.
            params.put("driverid", session.userId)
            viewModel.getReviews(params, APIsClient.client)
        }
    }
}
