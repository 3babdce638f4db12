/*
 * Walks the courier's order flows end to end under Robolectric: going on and off duty, the five
 * screens opened from home, and logout. It also covers the ongoing and waiting lists, a pushed
 * offer and its countdown, tracking from collected to delivered, being stuck, server refusals,
 * delivered orders by date, order details and earnings. Most tests start at home with driver 7,
 * act through views found on host.top, then check both the screen and the server's records. The
 * last test binds OnGoingOrdersAdapter directly and moves its countdowns with the main looper's
 * clock.
 */
package eu.dortador.courier

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import eu.dortador.courier.models.Order

import eu.dortador.courier.ui.account.MyAccountActivity
import eu.dortador.courier.ui.invoice.InvoicesActivity
import eu.dortador.courier.ui.languages.LanguagesActivity
import eu.dortador.courier.ui.login.LoginActivity
import eu.dortador.courier.ui.neworder.NewOrderActivity
import eu.dortador.courier.ui.orderdetails.OrderDetailsActivity
import eu.dortador.courier.ui.orders.OrdersActivity
import eu.dortador.courier.ui.orders.adapters.OnGoingOrdersAdapter
import eu.dortador.courier.ui.orders.fragments.OnGoingFragment
import eu.dortador.courier.ui.orders.waiting.WaitingOrdersActivity
import eu.dortador.courier.ui.reviews.ReviewsActivity
import eu.dortador.courier.ui.tracking.TrackingActivity
import eu.dortador.courier.utils.FirebaseMessagingService
import eu.dortador.courier.utils.UpdateLocationService

import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Home, ongoing orders, waiting orders, an offer, tracking, delivered orders, order details and
 * earnings.
 */
class OrdersTest : AppTestBase() {

    private fun str(id: Int) = app.getString(id)

    /**
     * Driver 7 has two ongoing orders on the server, so two rows mean home has received its first
     * answer.
     */
    private fun home() {
        logIn()
        host.launch()
        waitFor("home with the ongoing orders") { rows(R.id.onGoingOrdersRV).adapter?.itemCount == 2 }
    }

    /**
     * isShown also requires every ancestor to be visible, so it tells whether a list or its empty
     * text is actually on screen.
     */
    private fun shown(id: Int) = host.top.findViewById<View>(id).isShown

    /**
     * The first ongoing row, ORD-1003, opened as the driver taps it.
     */
    private fun openTracking() {
        row(rows(R.id.onGoingOrdersRV), 0).performClick()
        waitFor("tracking") { host.top is TrackingActivity }
    }

    @Test
    fun homeSwitchesDutyAndOpensEveryScreen() {
        home()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host.click(R.id.dutySwitch)
        // Both the server's record and the session must show the new status before the service is
        // checked.
        waitFor("on duty") { server.driver(7)!!.status == "Available" && session.userStatus == "Available" }
        // Going on duty starts UpdateLocationService with the token and the user id as string
        // extras.
        val service = shadowOf(app).nextStartedService
        assertEquals(UpdateLocationService::class.java.name, service.component!!.className)
        assertEquals(session.token, service.getStringExtra("Token"))
        assertEquals("7", service.getStringExtra("UserId"))

        // Drains the stopped services recorded so far, so the next nextStoppedService is the one
        // caused by switching off.
        generateSequence { shadowOf(app).nextStoppedService }.count()
        host.click(R.id.dutySwitch)
        waitFor("off duty") { server.driver(7)!!.status == "Offline" && session.userStatus == "Offline" }
        assertEquals(UpdateLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // Each button must open its screen, and finishing that screen must put home back on top
        // before the next click.
        for ((button, screen) in listOf(
            R.id.waitingOrdersBtn to WaitingOrdersActivity::class.java,
            R.id.reviewsBtn to ReviewsActivity::class.java,
            R.id.invoicesBtn to InvoicesActivity::class.java,
            R.id.myAccountBtn to MyAccountActivity::class.java,
            R.id.languagesBtn to LanguagesActivity::class.java
        )) {
            host.click(button)
            waitFor(screen.simpleName) { screen.isInstance(host.top) }
            host.top.finish()
            waitFor("home") { host.top is OrdersActivity }
        }
    }

    @Test
    fun homeComesBackWithWhicheverTabTheSystemRestores() {
        logIn()
        for (tab in listOf(R.id.onGoingTabBtn, R.id.deliveredTabBtn, R.id.earningsTabBtn)) {
            // For each tab, a fresh activity is shown, the tab is tapped, its state is saved, and
            // a second activity is built from that state.
            val shown = Robolectric.buildActivity(OrdersActivity::class.java).setup()
            shown.get().findViewById<View>(tab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val state = Bundle().also { shown.saveInstanceState(it) }
            val restored = Robolectric.buildActivity(OrdersActivity::class.java).setup(state).get()
            shadowOf(Looper.getMainLooper()).idle()
            // Whichever tab was saved, the restored home shows OnGoingFragment in the container.
            assertTrue(restored.supportFragmentManager.findFragmentById(R.id.ordersFragmentContainer) is OnGoingFragment)
        }
    }

    @Test
    fun logoutEndsTheSessionHereAndOnTheServer() {
        home()
        // The token is kept before logout so the server can be asked afterwards whether that token
        // was revoked.
        val token = session.token
        host.click(R.id.logoutBtn)
        waitFor("login") { host.top is LoginActivity }
        assertFalse(session.isLoggedIn)
        assertTrue(server.isRevoked(token))
    }

    @Test
    fun anOngoingOrderOpensItsTrackingAndNoneShowsTheEmptyText() {
        home()
        openTracking()
        // The first ongoing row is ORD-1003, and its id and restaurant fill the tracking title.
        assertEquals("ORD-1003", text(R.id.titleOrderId))
        assertEquals("Shaorma Unirii", text(R.id.restaurantName))

        host.top.finish()
        // Driver 8 has no ongoing orders, so home shows the empty text instead of rows.
        logIn(8)
        host.launch()
        waitFor("no orders") { shown(R.id.onGoingOrdersEmptyTV) }
        assertEquals(str(R.string.no_orders), text(R.id.onGoingOrdersEmptyTV))
    }

    @Test
    fun waitingOrdersAreAcceptedOrDisclaimedAndReload() {
        logIn()
        open(WaitingOrdersActivity::class.java)
        waitFor("two waiting") { rows(R.id.waitingOrdersRV).adapter?.itemCount == 2 }
        // In these rows callRestaurantBtn accepts the order and callCustomerBtn disclaims it, as
        // the server checks below show.
        row(rows(R.id.waitingOrdersRV), 0).findViewById<Button>(R.id.callRestaurantBtn).performClick()
        // Accepting assigns order 1001 to driver 7 and reloads the list, leaving one row.
        waitFor("reloaded") { server.order(1001)!!.driverId == 7 && rows(R.id.waitingOrdersRV).adapter?.itemCount == 1 }
        assertEquals("Driver Accepted", server.order(1001)!!.status)
        assertTrue(toast()!!.startsWith("Order ORD-1001"))

        row(rows(R.id.waitingOrdersRV), 0).findViewById<Button>(R.id.callCustomerBtn).performClick()
        waitFor("none left") { shown(R.id.waitingOrdersEmptyTV) }
        // Disclaiming records driver 7 among the rejecters but leaves the order waiting for other
        // drivers.
        assertTrue(7 in server.order(1002)!!.rejectedBy)
        assertEquals("Waiting", server.order(1002)!!.status)
    }

    /**
     * A push of type assignorder, as Firebase hands it to the app's messaging service.
     */
    private fun pushOffer() {
        // These are the fields the offer screen shows: store, addresses, customer, time, payment
        // type and price.
        val details = JSONObject().put("OrderId", 1001).put("StoreName", "Pizzeria Dorobanți")
            .put("SourceAddress", "Calea Dorobanților 120").put("CustomerName", "Ioana Marin")
            .put("DestinationAddress", "Calea Victoriei 155").put("OrderTime", "ASAP")
            .put("paymentType", "stripe").put("OrderPrice", 73.0)
        // The details sit inside payload next to type assignorder, and the whole object travels as
        // one JSON string under the data entry.
        val payload = JSONObject().put("payload", JSONObject().put("type", "assignorder").put("OrderDetails", details))
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("courier").addData("data", payload.toString()).build())
        // An offer push opens NewOrderActivity over home.
        waitFor("the offer") { host.top is NewOrderActivity }
    }

    @Test
    fun anOfferIsShownAndAcceptedOnTheServer() {
        home()
        pushOffer()
        // The offer broadcast is limited to the app's own package.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)
        assertEquals("Pizzeria Dorobanți", text(R.id.sourceTV))
        // The payment type from the push is shown as the credit-card label, and the price 73.0
        // follows the session's currency symbol.
        assertEquals(str(R.string.credit_card), text(R.id.paymentTypeTV))
        assertEquals("€ 73.0", text(R.id.orderPriceTV))
        // Accepting sends the status change and closes the offer back to home.
        host.click(R.id.acceptButton)
        waitFor("closed") { host.top is OrdersActivity }
        assertEquals("Driver Accepted", server.order(1001)!!.status)
        assertTrue(toast()!!.startsWith("Order ORD-1001"))
    }

    @Test
    fun anUnansweredOfferClosesAfterAMinute() {
        home()
        pushOffer()
        // After 30 seconds the timer reads 00:29 rather than 00:30; 31 more seconds take it past
        // the minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("00:29", text(R.id.countDownTimer))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor("closed") { host.top is OrdersActivity }
        // The extra second lets any late request reach the server before it is checked.
        host.settle(1000)
        // Letting the offer run out sends no OrderStatus request, keeps the order waiting and does
        // not count driver 7 as rejecting it.
        assertFalse("OrderStatus" in server.requests)
        assertEquals("Waiting", server.order(1001)!!.status)
        assertFalse(7 in server.order(1001)!!.rejectedBy)
    }

    @Test
    fun trackingCollectsThenDelivers() {
        home()
        openTracking()
        // No route without the map, so nothing to navigate.
        host.click(R.id.navigateTV)
        assertNull(shadowOf(app).nextStartedActivity)
        host.click(R.id.titleOrderDetails)
        waitFor("details") { host.top is OrderDetailsActivity }
        // Order details receive the tracked order's id as the OrderId extra, here 1003.
        assertEquals(1003, host.top.intent.getIntExtra("OrderId", 0))
        host.top.finish()
        waitFor("tracking") { host.top is TrackingActivity }

        // The button names the next status: collected first, then delivered.
        assertEquals(str(R.string.collected), text(R.id.updateOrderStatusBtn))
        host.click(R.id.updateOrderStatusBtn)
        waitFor("collected") { text(R.id.updateOrderStatusBtn) == str(R.string.delivered) }
        assertEquals("Collected", server.order(1003)!!.status)
        host.click(R.id.updateOrderStatusBtn)
        // Delivering closes tracking and returns to home.
        waitFor("delivered and closed") { host.top is OrdersActivity }
        assertEquals("Delivered", server.order(1003)!!.status)
    }

    @Test
    fun beingStuckNeedsAReasonThenGivesTheOrderBack() {
        home()
        openTracking()
        host.click(R.id.stuckBtn)
        val dialog = ShadowDialog.getLatestDialog()
        // Reporting with no reason tapped only shows a toast, and no OrderDisclaim request reaches
        // the server.
        dialog.findViewById<Button>(R.id.reportStatusBtn).performClick()
        assertEquals(str(R.string.please_select_reason), toast())
        assertFalse("OrderDisclaim" in server.requests)

        // This gives the dialog's list time to lay out its rows before one is looked up.
        host.settle(200)
        val reasons = dialog.findViewById<RecyclerView>(R.id.disclaimReasonsRV)
        // Row 1 is the Accident reason, as the server's record checked below shows.
        reasons.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.itemReasonTV).performClick()
        dialog.findViewById<Button>(R.id.reportStatusBtn).performClick()
        waitFor("closed") { host.top is OrdersActivity }
        // Being stuck hands the order back: its status returns to Waiting and the chosen reason is
        // stored with the disclaim.
        assertEquals("Waiting", server.order(1003)!!.status)
        assertEquals("Accident", server.order(1003)!!.disclaims.last().reason)
    }

    @Test
    fun refusalsShowTheServersMessageAndChangeNothing() {
        home()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // token is the session's value without the Bearer prefix; one extra character makes the
        // server refuse it, and the plain value restores the session below.
        val token = session.token.removePrefix("Bearer ")
        session.saveToken(token + "x")
        host.click(R.id.dutySwitch)
        waitFor("refused") { toast() == "Invalid or expired token, please log in again" }
        // After the refusal the switch must be back off, and neither the server nor the session
        // may record Available.
        assertFalse(host.top.findViewById<SwitchCompat>(R.id.dutySwitch).isChecked)
        assertEquals("Offline", server.driver(7)!!.status)
        assertEquals("Offline", session.userStatus)

        session.saveToken(token)
        openTracking()
        // Reassigning the order on the server turns the status update into a refusal whose message
        // is shown as the toast.
        server.order(1003)!!.driverId = 8
        host.click(R.id.updateOrderStatusBtn)
        waitFor("refused") { toast() == "Order ORD-1003 is Driver Accepted with another driver" }
        assertEquals(str(R.string.collected), text(R.id.updateOrderStatusBtn))
        assertEquals("Driver Accepted", server.order(1003)!!.status)

        // The request count is taken before going offline; with no active network the app shows
        // its no-internet dialog and sends nothing.
        val sent = server.requests.size
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        host.click(R.id.updateOrderStatusBtn)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.noInternetActionBtn).isShown)
        host.settle(500)
        assertEquals(sent, server.requests.size)
    }

    @Test
    fun deliveredShowsTodayThenAPickedDateWhoseRowOpensDetails() {
        home()
        host.click(R.id.deliveredTabBtn)
        // The delivered tab starts on today's date, and driver 7 has no deliveries for it.
        waitFor("none today") { shown(R.id.deliveredOrdersEmptyTV) }
        assertEquals(str(R.string.no_delivered_orders), text(R.id.deliveredOrdersEmptyTV))

        host.click(R.id.pickDateTV)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 4 is the fifth month.
        picker.updateDate(2025, 4, 28)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // The test waits for the row and for the list being visible, since the empty text was on
        // screen a moment ago.
        waitFor("that day's") { rows(R.id.deliveredOrdersRV).adapter?.itemCount == 1 && shown(R.id.deliveredOrdersRV) }
        val first = row(rows(R.id.deliveredOrdersRV), 0)
        assertEquals("ORD-1005", first.findViewById<TextView>(R.id.orderIdTV).text.toString())
        first.performClick()
        waitFor("details") { host.top is OrderDetailsActivity }
        waitFor("the customer") { text(R.id.nameValueTV) == "Maria Popescu" }
    }

    /**
     * Opens order details for an id and returns the title of each price row once the list has an
     * adapter.
     */
    private fun priceRows(orderId: Int): List<String> {
        open(OrderDetailsActivity::class.java, Intent().putExtra("OrderId", orderId))
        waitFor("rows") { rows(R.id.calculationsRV).adapter != null }
        val list = rows(R.id.calculationsRV)
        // Every row must be laid out here, because row() throws for a row that is not attached.
        return (0 until list.adapter!!.itemCount).map {
            row(list, it).findViewById<TextView>(R.id.itemTitle).text.toString()
        }
    }

    @Test
    fun orderDetailsShowTheCustomerItemsAndThePriceRowsThatApply() {
        val all = priceRows(1005)
        assertEquals("Maria Popescu", text(R.id.nameValueTV))
        assertEquals(3, rows(R.id.menuRV).adapter!!.itemCount)
        // Titles may carry a suffix in parentheses, which is cut off before comparing; order 1005
        // has every price row, in this order.
        assertEquals(
            listOf(R.string.subtotal, R.string.tax, R.string.delivery_charge, R.string.offer, R.string.voucher,
                R.string.tips, R.string.redeem_amount, R.string.wallet_amount, R.string.grand_total).map { str(it) },
            all.map { it.substringBefore(" (") })
        // A cash order that also drew on the wallet.
        assertEquals("Cash + ${str(R.string.wallet)}", text(R.id.paymentTypeValueTV))

        host.top.finish()
        // Order 1001 shows only subtotal, delivery charge and grand total, so the rows that do not
        // apply are left out.
        assertEquals(listOf(R.string.subtotal, R.string.delivery_charge, R.string.grand_total).map { str(it) },
            priceRows(1001).map { it.substringBefore(" (") })
    }

    @Test
    fun earningsShowEachDeliveredOrderAndTheTotal() {
        home()
        host.click(R.id.earningsTabBtn)
        waitFor("earnings") { shown(R.id.earningsLayout) }
        // The expected values come from the server's own records of driver 7's delivered orders.
        val delivered = server.orders().filter { it.driverId == 7 && it.status == "Delivered" }
        assertEquals(delivered.size, rows(R.id.earningsRV).adapter!!.itemCount)
        // The total has two decimals after the euro sign and a space; for example, earnings of 3.5
        // and 4.25 give € 7.75.
        assertEquals("€ " + String.format("%.2f", delivered.sumOf { it.earning!! }), text(R.id.totalEarningsValue))
    }

    /**
     * Builds an order accepted minutesAgo minutes ago, with accepted_time written in local time
     * without a zone and truncated to whole seconds.
     */
    private fun accepted(minutesAgo: Long, timeToPrepare: String, orderTime: String): Order {
        val at = Date(System.currentTimeMillis() - minutesAgo * 60_000)
        val json = JSONObject().put("OrderId", 1).put("OrderTime", orderTime).put("OrderDate", "2025-06-02T12:45:00")
            .put("accepted_time", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(at))
            .put("time_to_prepare", timeToPrepare).put("PaymentType", "Cash")
        return Gson().fromJson(json.toString(), Order::class.java)
    }

    @Test
    fun ongoingRowsCountDownToTheirPreparationDeadline() {
        // Accepted 5 minutes ago with 20 to prepare leaves just under 15 minutes, shown as 14
        // because the seconds were truncated. 10 ago with 15 shows 4, and 30 ago with 15 is past
        // and shows 0.
        val orders = arrayListOf(accepted(5, "20 mins", "ASAP"), accepted(10, "15", "19:30"), accepted(30, "15", "ASAP"))
        val adapter = OnGoingOrdersAdapter(app, orders)
        val holders = orders.indices.map { position ->
            adapter.onCreateViewHolder(FrameLayout(app), 0).also { adapter.onBindViewHolder(it, position) }
        }
        val looper = shadowOf(Looper.getMainLooper())
        // idle runs the first tick of each row's countdown.
        looper.idle()
        val (green, red) = listOf(R.color.green, R.color.red).map { ContextCompat.getColor(app, it) }
        fun counter(position: Int) = holders[position].counter.let { it.text.toString() to it.currentTextColor }
        val mins = str(R.string.mins)
        assertEquals("14 $mins" to green, counter(0))
        assertEquals("4 $mins" to red, counter(1))
        assertEquals("0 $mins" to red, counter(2))
        assertEquals("ASAP", holders[0].deliveryTime.text.toString())
        // An ASAP order shows that word, while a set time is shown under the order's date written
        // as dd-MM-yyyy.
        assertEquals("02-06-2025\n19:30", holders[1].deliveryTime.text.toString())

        // Five minutes later row 0 shows 9 and has turned red.
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals("9 $mins" to red, counter(0))
        // After the fragment's pause hook the timers are stopped, so two more minutes leave row 0
        // at 9.
        adapter.getAdapterInterface().onFragmentPauseStopTimers()
        looper.idleFor(Duration.ofMinutes(2))
        assertEquals("9 $mins" to red, counter(0))

        // A recycled row counts down only for the order it shows now.
        adapter.onBindViewHolder(holders[1], 0)
        // Holder 1 is bound to order 0, then to order 2, and must end up showing order 2's 0
        // rather than a count left over from order 0.
        adapter.onBindViewHolder(holders[1], 2)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("0 $mins" to red, counter(1))
    }
}
