/*
 * Shows a courier the route for one order on a Google map, first from the driver's position to the
 * restaurant and then to the customer, and lets the driver move the order forward or give it up.
 * The order arrives as an intent extra, and loadUI sets markerState from its status. fetchLocation
 * or the first location broadcast sets defaultLocation and requests the map, and onMapReady then
 * picks the destination and calls drawRoute. drawRoute places both markers, fetches directions on
 * a worker thread, draws the polyline back on the UI thread and fits the camera to both points.
 * While the screen is resumed, each location broadcast redraws the route, and the status and
 * disclaim buttons post JSON through the view model, whose observers advance markerState or close
 * the screen.
 */
package eu.dortador.courier.ui.tracking

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.DirectionsApi
import com.google.maps.GeoApiContext

import eu.dortador.courier.R
import eu.dortador.courier.api.APIsClient
import eu.dortador.courier.api.Constants
import eu.dortador.courier.models.Order
import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.orderdetails.OrderDetailsActivity
import eu.dortador.courier.utils.LoginSession

import java.util.ArrayList

import org.json.JSONObject

class TrackingActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * The route line last added, kept so each caller can remove it before drawing a new one.
     */
    private var polyline: Polyline? = null
    /**
     * Driver marker, replaced on every drawRoute call.
     */
    private var sourceMarker: Marker? = null
    /**
     * Restaurant or customer marker, chosen by markerState when it is added.
     */
    private var destinationMarker: Marker? = null
    /**
     * Set only in onMapReady, so every use outside the map callbacks is guarded with
     * isInitialized.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Set from the last cached location or the first broadcast fix, and read by onMapReady, so the
     * map must not be requested before this is set.
     */
    private lateinit var defaultLocation: Location
    private lateinit var order: Order
    /**
     * Driver position last passed to drawRoute, reused when the destination changes and by
     * openGoogleMaps.
     */
    private lateinit var source: LatLng
    /**
     * Target of the current route, set by onMapReady and by the status observer after collection.
     */
    private lateinit var destination: LatLng
    /**
     * Route state: "Driver Accepted" means heading to the restaurant and "Collected" means heading
     * to the customer, the order statuses of Constants.
     */
    private var markerState = Constants.OrderStatusDriverAccepted
    /**
     * Created through the custom factory, so the observers below are tied to this activity's
     * lifecycle.
     */
    private lateinit var viewModel: TrackingViewModel
    /**
     * A new receiver is made on every onResume and unregistered in onPause.
     */
    private lateinit var receiver : MyReceiver
    /**
     * Last disclaim dialog shown, kept so a successful disclaim can dismiss it before finishing.
     */
    private var disclaimDialog: Dialog? = null

    /**
     * loadUI runs before fetchLocation, because the map callbacks read order and markerState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking)

        viewModel = ViewModelProvider(this, TrackingViewModelFactory()).get(TrackingViewModel::class.java)

        // An error shows a toast. A success while heading to the restaurant switches to the
        // customer leg, and a success after collection closes the screen. The progress dialog is
        // hidden for any non-null result.
        viewModel.updateOrder.observe(this, Observer {
            // A null result returns early and leaves the progress dialog showing.
            val updateOrderResult = it ?: return@Observer

            if (updateOrderResult.errorMessage != null) {
                showToast(updateOrderResult.errorMessage)
            } else if (updateOrderResult.success != null) {
                // For example, a driver at "Driver Accepted" taps the button and the server
                // confirms. markerState becomes Collected, the button reads delivered, and the
                // route is redrawn from the last driver position to the customer's coordinates.
                if (markerState == Constants.OrderStatusDriverAccepted) {
                    markerState = Constants.OrderStatusCollected
                    val updateOrderStatusBtn = findViewById<Button>(R.id.updateOrderStatusBtn)
                    updateOrderStatusBtn.text = getString(R.string.delivered)
                    val lat = order.destinationLatitude.toDouble()
                    val lng = order.destinationLongitude.toDouble()
                    destination = LatLng(lat, lng)
                    // Until the map is ready there is no route to redraw; onMapReady draws it.
                    if (this::mMap.isInitialized) {
                        polyline?.remove()
                        // source is set whenever mMap is, because onMapReady always calls
                        // drawRoute, which stores it.
                        drawRoute(source, destination)
                    }
                } else {
                    // A success in the Collected state is the confirmation of the Delivered status
                    // sent by the button.
                    finish()
                }
                showToast(updateOrderResult.success as String)
            }

            hideProgressDialog()
        })

        viewModel.disclaimOrder.observe(this, Observer {
            val disclaimOrderResult = it ?: return@Observer

            // error holds a string resource id, which is resolved here before showing it.
            if (disclaimOrderResult.error != null) {
                showToast(getString(disclaimOrderResult.error))
            } else if (disclaimOrderResult.success != null) {
                disclaimDialog?.dismiss()
                finish()
            }

            hideProgressDialog()
        })

        loadUI()
        fetchLocation()
        initListeners()
    }

    /**
     * Location broadcasts reach this screen only between onResume and onPause. The repository is
     * initialised again on every resume.
     */
    override fun onResume() {
        super.onResume()

        val intentFilter = IntentFilter(Constants.BROADCAST_LOCATION)
        receiver = MyReceiver()
        registerReceiver(receiver, intentFilter)
        viewModel.initRepository(this)
    }

    /**
     * Only the "Receiver not registered" case is swallowed; any other IllegalArgumentException is
     * rethrown.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            if (e.message.toString().contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
            } else {
                // unexpected, re-throw
                throw e
            }
        }
    }

    /**
     * The status comparison ignores case. Any status other than the two handled here leaves
     * markerState at its default, and the button keeps its layout text.
     */
    private fun loadUI() {
        order = intent.getParcelableExtra<Parcelable>("Order") as Order
        findViewById<TextView>(R.id.titleOrderId).text = order.orderGenerateId
        findViewById<TextView>(R.id.restaurantName).text = order.storeName
        findViewById<TextView>(R.id.restaurantAddress).text = order.sourceAddress

        if (order.orderStatus.equals(Constants.OrderStatusDriverAccepted, true)) {
            markerState = Constants.OrderStatusDriverAccepted
            val updateOrderStatusBtn = findViewById<Button>(R.id.updateOrderStatusBtn)
            updateOrderStatusBtn.text = getString(R.string.collected)
        } else if (order.orderStatus.equals(Constants.OrderStatusCollected, true)) {
            markerState = Constants.OrderStatusCollected
            val updateOrderStatusBtn = findViewById<Button>(R.id.updateOrderStatusBtn)
            updateOrderStatusBtn.text = getString(R.string.delivered)
        }
    }

    private fun initListeners() {
        findViewById<TextView>(R.id.navigateTV).setOnClickListener {
           openGoogleMaps()
        }

        findViewById<Button>(R.id.updateOrderStatusBtn).setOnClickListener {
            // The offline check comes before showProgressDialog, so no progress dialog is left
            // open when there is no connection.
            if (!isOnline()) {
                noInternetAlertDialog()
            } else {
                showProgressDialog()
                val loginSession = LoginSession.getInstance(baseContext)
                val jsonObject = JSONObject()
                jsonObject.put("driverid", loginSession.userId)
                jsonObject.put("action", "OrderStatus")
                jsonObject.put("orderid", order.orderId)
                // The status sent is always the next step: Collected while markerState is Driver
                // Accepted, otherwise Delivered. An example body is driverid, action
                // "OrderStatus", orderid and status Collected.
                if (markerState == Constants.OrderStatusDriverAccepted) {
                    jsonObject.put("status", Constants.OrderStatusCollected)
                } else {
                    jsonObject.put("status", Constants.OrderStatusDelivered)
                }
                viewModel.updateOrderStatus(loginSession.token, jsonObject, APIsClient.client)
            }
        }

        findViewById<Button>(R.id.stuckBtn).setOnClickListener {
           showDisclaimDialog()
        }

        findViewById<ImageView>(R.id.backArrowIV).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.titleOrderDetails).setOnClickListener {
            val intent = Intent(this, OrderDetailsActivity::class.java)
            // Only the order id is passed, not the Order object.
            intent.putExtra("OrderId", order.orderId)
            startActivity(intent)
        }
    }

    /**
     * Builds a full-screen dialog on a translucent background with six reasons in a two-column
     * grid, and sends the chosen reason as an OrderDisclaim request.
     */
    private fun showDisclaimDialog() {
        val dialog = Dialog(this)
        disclaimDialog = dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.custom_disclaim_dialog)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.blacktrans)))
        dialog.show()

        val closeIV = dialog.findViewById<ImageView>(R.id.closeIV)
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.disclaimReasonsRV)
        val button = dialog.findViewById<Button>(R.id.reportStatusBtn)

        // The order of this list must match the positions in the when below. The labels are
        // localised, but the reason values sent are fixed English words.
        val reasons = ArrayList<String>()
        reasons.add(getString(R.string.traffic))
        reasons.add(getString(R.string.accident))
        reasons.add(getString(R.string.break_down))
        reasons.add(getString(R.string.puncture))
        reasons.add(getString(R.string.road_block))
        reasons.add(getString(R.string.others))

        recyclerView.layoutManager = GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false)
        val reasonsAdapter = DisclaimReasonsAdapter(this, reasons)
        recyclerView.adapter = reasonsAdapter

        closeIV.setOnClickListener { dialog.dismiss() }

        button.setOnClickListener {
            // A negative selectedPosition means no reason has been picked yet.
            if (reasonsAdapter.selectedPosition < 0) {
                showToast(getString(R.string.please_select_reason))
            } else {
                if (!isOnline()) {
                    noInternetAlertDialog()
                } else {
                    showProgressDialog()
                    val loginSession = LoginSession.getInstance(baseContext)
                    val jsonObject = JSONObject()
                    jsonObject.put("driverid", loginSession.userId)
                    jsonObject.put("action", "OrderDisclaim")
                    jsonObject.put("orderid", order.orderId)

                    // For example, tapping the third cell gives position 2, which sends
                    // "Breakdown". A position outside 0 to 5 sends no reason key.
                    when (reasonsAdapter.selectedPosition) {
                        0 -> {
                            jsonObject.put("reason", "Traffic")
                        }
                        1 -> {
                            jsonObject.put("reason", "Accident")
                        }
                        2 -> {
                            jsonObject.put("reason", "Breakdown")
                        }
                        3 -> {
                            jsonObject.put("reason", "Puncture")
                        }
                        4 -> {
                            jsonObject.put("reason", "Roadblock")
                        }
                        5 -> {
                            jsonObject.put("reason", "Others")
                        }
                    }

                    viewModel.disclaimOrder(loginSession.token, jsonObject, APIsClient.client)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun fetchLocation() {
        // Without fine location permission nothing happens here, and the map waits for a broadcast
        // fix.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showProgressDialog()
            val locationRequest = LocationRequest.create().apply {
                interval = 60 * 1000
                fastestInterval = 5 * 1000
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }
            val locationProviderClient = LocationServices.getFusedLocationProviderClient(this)
            // Only the last cached location is used. When it is null, the map is requested on the
            // first location broadcast.
            val task = locationProviderClient.lastLocation
            // The progress dialog is hidden even when the cached location is null.
            task.addOnSuccessListener { location ->
                hideProgressDialog()
                if (location != null) {
                    defaultLocation = location
                    val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
                    mapFragment.getMapAsync(this)
                }
            }
        }
    }

    /**
     * Removing the old marker first keeps a single driver marker on the map.
     */
    private fun updateDriverMarker(latLng: LatLng){
        sourceMarker?.remove()
        sourceMarker = mMap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_driver)).position(latLng).draggable(true).title(getString(R.string.my_location)))
    }

    /**
     * The restaurant icon is used while heading to the store, and the customer icon after
     * collection.
     */
    private fun updateDestinationMarker(latLng: LatLng) {
        destinationMarker?.remove()
        if (markerState == Constants.OrderStatusDriverAccepted) {
            destinationMarker = mMap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_restaurant)).position(latLng).draggable(true).title(getString(R.string.restaurant)))
        } else {
            destinationMarker = mMap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_customer)).position(latLng).draggable(true).title(getString(R.string.customer)))
        }
    }

    /**
     * Enables the my-location layer and button, then picks the destination from markerState.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        googleMap.isMyLocationEnabled = true
        googleMap.uiSettings.isMyLocationButtonEnabled = true
        mMap.mapType = GoogleMap.MAP_TYPE_NORMAL

        // This local source shadows the field, and drawRoute stores it.
        val source = LatLng(defaultLocation.latitude, defaultLocation.longitude)
        // For example, at Driver Accepted the target is the store's sourceLatitude and
        // sourceLongitude, and after collection it is the order's destination coordinates.
        destination = if (markerState == Constants.OrderStatusDriverAccepted) {
            val lat = order.sourceLatitude.toDouble()
            val lng = order.sourceLongitude.toDouble()
            LatLng(lat, lng)
        } else {
            val lat = order.destinationLatitude.toDouble()
            val lng = order.destinationLongitude.toDouble()
            LatLng(lat, lng)
        }
        polyline?.remove()

        drawRoute(source, destination)
    }

    /**
     * Runs on the main thread. Markers and camera update at once, while the polyline appears only
     * once the directions request returns.
     */
    private fun drawRoute(source: LatLng, destination: LatLng) {
        println("Test Source: $source , Destination: $destination")
        this.source = source
        updateDriverMarker(source)
        updateDestinationMarker(destination)

        val allPoints = ArrayList<LatLng>()

        // A new context with its own key is built for each call and shut down in the finally block
        // below.
        val geoApiContext = GeoApiContext.Builder().apiKey(getString(R.string.api_google_new)).build()
        // Origin and destination are passed as "lat,lng" strings, for example "52.1,4.3".
        val directions = DirectionsApi.getDirections(geoApiContext, "${source.latitude},${source.longitude}", "${destination.latitude},${destination.longitude}", )
        // The request runs on its own thread, and the route is drawn back on the main thread.
        Thread {
            try {
                // await() blocks this thread. Any failure is logged and leaves allPoints empty,
                // while the markers and camera still update.
                val result = directions.await()
                if (result.routes != null) {
                    if (result.routes.isNotEmpty()) {
                        // Only the first route is used. The decoded points of all its steps are
                        // appended in order to form one continuous path.
                        val route = result.routes[0]
                        if (route.legs != null) {
                            for (leg in route.legs) {
                                if (leg.steps != null) {
                                    for (step in leg.steps) {
                                        // Prefer the detailed sub-steps; fall back to the step's own polyline
                                        if (step.steps != null && step.steps.isNotEmpty()) {
                                            for (subStep in step.steps) {
                                                val subStepPolyline = subStep.polyline
                                                if (subStepPolyline != null) {
                                                    val subStepPath = subStepPolyline.decodePath()
                                                    for (latLng in subStepPath) {
                                                        allPoints.add(LatLng(latLng.lat, latLng.lng))
                                                    }
                                                }
                                            }
                                        } else {
                                            val polyline = step.polyline
                                            if (polyline != null) {
                                                val polylinePath = polyline.decodePath()
                                                for (latLng in polylinePath) {
                                                    allPoints.add(LatLng(latLng.lat, latLng.lng))
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("Tracking Activity", e.message.toString())
            } catch (e: NoClassDefFoundError) {
                Log.e("Tracking Activity", e.message.toString())
            } finally {
                // The context's threads end with its one request.
                geoApiContext.shutdown()
            }

            // The colour comes from markerState when the result arrives, not when it was
            // requested: red toward the restaurant, green toward the customer.
            runOnUiThread {
                // When no points were decoded nothing is added. Every caller removes the old line
                // before drawRoute, so the map then shows no route.
                if (allPoints.size > 0) {
                    val polylineOptions = if (markerState == Constants.OrderStatusDriverAccepted) {
                        PolylineOptions().addAll(allPoints).color(Color.RED).width(4f)
                    } else {
                        PolylineOptions().addAll(allPoints).color(Color.GREEN).width(4f)
                    }
                    // A route that was still on its way when the next one was asked for is replaced.
                    polyline?.remove()
                    polyline = mMap.addPolyline(polylineOptions)
                }
            }
        }.start()

        mMap.uiSettings.isZoomControlsEnabled = true

        // The bounds cover both points with 160 pixels of padding, so the driver and the target
        // both stay in view.
        val builder = LatLngBounds.Builder()
        builder.include(source)
        builder.include(destination)
        val bounds = builder.build()
        val padding = 160
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        // animateCamera with bounds throws IllegalStateException before the map has a size. In
        // that case the same update is retried once the map has loaded.
        try {
            mMap.animateCamera(cu)
        } catch (e: IllegalStateException) {
            mMap.setOnMapLoadedCallback {
                mMap.animateCamera(cu)
            }
        }
    }

    private fun openGoogleMaps() {
        // Uses the source and destination last set by drawRoute and onMapReady. Until a route has
        // been drawn there is none to navigate, and the tap does nothing.
        if (!this::source.isInitialized) return
        // For example, a driver at 52.1,4.3 going to 52.2,4.4 produces
        // saddr=52.1,4.3&daddr=52.2,4.4, which is opened by whichever app handles ACTION_VIEW for
        // that URL.
        val saddr = "${source.latitude},${source.longitude}"
        val daddr = "${destination.latitude},${destination.longitude}"
        val url = "http://maps.google.com/maps?saddr=$saddr&daddr=$daddr"
        val mapsIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(mapsIntent)
    }

    /**
     * Declared inner so it can read and update the activity's map, route and location fields.
     */
    inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (Constants.BROADCAST_LOCATION == intent.action) {
                // The location extra uses the same constant as the action name as its key.
                val location = intent.getParcelableExtra<Location>(Constants.BROADCAST_LOCATION)
                if (location != null) {
                    val source = LatLng(location.latitude, location.longitude)

                    // Every location broadcast redraws the whole route and both markers, and
                    // requests directions again, once the map is ready.
                    if (this@TrackingActivity::mMap.isInitialized) {
                        polyline?.remove()

                        drawRoute(source, destination)
                    } else if (!this@TrackingActivity::defaultLocation.isInitialized) {
                        // With no last known location, this first fix places the driver.
                        defaultLocation = location
                        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this@TrackingActivity)
                    }
                }
            }
        }
    }
}
