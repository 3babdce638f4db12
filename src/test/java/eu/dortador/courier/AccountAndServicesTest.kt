/*
 * Runs the app under Robolectric against a local test server seeded with drivers, orders, reviews
 * and invoices. Screens are driven through the host helper from AppTestBase, and the tests check
 * both the views and the server's records. Each test logs a driver in when it needs one, opens a
 * screen, waits on a condition with waitFor, then asserts. Services are built directly with
 * Robolectric.buildService and fed location fixes or push messages by hand. Shadows record the
 * resulting broadcasts, started activities, stopped services and notifications.
 */
package eu.dortador.courier

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import com.google.firebase.messaging.RemoteMessage

import eu.dortador.courier.api.Constants
import eu.dortador.courier.ui.account.MyAccountActivity
import eu.dortador.courier.ui.base.BaseApplication
import eu.dortador.courier.ui.invoice.InvoiceDetailsActivity
import eu.dortador.courier.ui.invoice.InvoicesActivity
import eu.dortador.courier.ui.login.LoginActivity
import eu.dortador.courier.ui.orders.OrdersActivity
import eu.dortador.courier.ui.orders.waiting.WaitingOrdersActivity
import eu.dortador.courier.ui.reviews.ReviewsActivity
import eu.dortador.courier.ui.tracking.TrackingActivity
import eu.dortador.courier.utils.FirebaseMessagingService
import eu.dortador.courier.utils.UpdateLocationService

import io.intercom.android.sdk.Intercom

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Reviews, invoices, my account, the location on duty, push messages and the app's start-up.
 */
class AccountAndServicesTest : AppTestBase() {

    private fun str(id: Int) = app.getString(id)

    /**
     * Reads the text of one view inside a list row. The row must be laid out, since
     * findViewHolderForAdapterPosition returns null for a row off screen and row() then throws.
     */
    private fun rowText(list: Int, position: Int, id: Int) =
        row(rows(list), position).findViewById<TextView>(id).text.toString()

    @Test
    fun reviewsListTheDriversReviewsOrTheEmptyText() {
        logIn()
        open(ReviewsActivity::class.java)
        // Driver 7, the default in logIn, has three reviews on the server; the date check shows
        // how the screen formats a review's time.
        waitFor("reviews") { rows(R.id.reviewsRV).adapter?.itemCount == 3 }
        assertEquals("A bit late, but polite.", rowText(R.id.reviewsRV, 0, R.id.itemReviewDescription))
        assertEquals("Jun 01, 2025 1:00 PM", rowText(R.id.reviewsRV, 0, R.id.itemReviewDateTV))

        // The screen is finished before switching drivers, so the next open builds a new screen
        // for driver 8, who has no reviews.
        host.top.finish()
        logIn(8)
        open(ReviewsActivity::class.java)
        waitFor("none") { host.top.findViewById<TextView>(R.id.reviewsEmptyTV).isShown }
        assertEquals(str(R.string.no_reviews), text(R.id.reviewsEmptyTV))
    }

    @Test
    fun invoicesOpenTheirDetailsWithEachPayoutType() {
        logIn()
        open(InvoicesActivity::class.java)
        // Driver 7 has two invoices; the first opens details with two payout rows and the second
        // with one.
        waitFor("invoices") { rows(R.id.invoicesRV).adapter?.itemCount == 2 }
        assertEquals("INV-2025-0007", rowText(R.id.invoicesRV, 0, R.id.invoiceNumber))
        assertEquals("2025-05-31", rowText(R.id.invoicesRV, 0, R.id.invoiceDate))
        row(rows(R.id.invoicesRV), 0).performClick()
        waitFor("details") { host.top is InvoiceDetailsActivity && rows(R.id.invoiceDetailsRV).adapter?.itemCount == 2 }
        assertEquals("INV-2025-0007", text(R.id.invoiceDetailsNumberTV))
        // perorder: the payout itself; earnings: a percentage of the delivery charge
        assertEquals("€ 3.5", rowText(R.id.invoiceDetailsRV, 0, R.id.totalPrice))
        assertEquals(str(R.string.percentage), rowText(R.id.invoiceDetailsRV, 1, R.id.deliveryDistanceTV))
        // The expectation is a Double expression turned into text: 80 / 100.0 * 9.0 prints as 7.2,
        // so it follows Kotlin's Double formatting rather than a fixed two decimals.
        assertEquals("€ ${80 / 100.0 * 9.0}", rowText(R.id.invoiceDetailsRV, 1, R.id.totalPrice))

        // The test waits until the list is back on top so the row lookup finds the invoices
        // RecyclerView.
        host.top.finish()
        waitFor("invoices") { host.top is InvoicesActivity }
        row(rows(R.id.invoicesRV), 1).performClick()
        waitFor("details") { host.top is InvoiceDetailsActivity && rows(R.id.invoiceDetailsRV).adapter?.itemCount == 1 }
        // distance: the rate times the distance
        assertEquals(str(R.string.per_distance), rowText(R.id.invoiceDetailsRV, 0, R.id.invoiceDetailsOptionTV))
        assertEquals("€ ${1.2 * 4.2}", rowText(R.id.invoiceDetailsRV, 0, R.id.totalPrice))
    }

    @Test
    fun myAccountShowsTheProfileAndSavesAnEdit() {
        logIn()
        open(MyAccountActivity::class.java)
        // The name field holds the driver's name only after the profile answer arrives, hence the
        // wait.
        waitFor("profile") { text(R.id.accountNameET) == "Ana Pop" }
        assertEquals("ana.pop@example.com", text(R.id.accountEmailET))

        // An empty name is refused with a toast; the second edit then goes through.
        host.type(R.id.accountNameET, "")
        host.click(R.id.accountSaveBtn)
        assertEquals(str(R.string.please_enter_driver_name), toast())

        host.type(R.id.accountNameET, "Ana Maria Pop")
        host.click(R.id.accountSaveBtn)
        waitFor("saved") { toast() == "Profile updated" }
        // Both ends are checked: the server's record for driver 7 and the name kept in
        // LoginSession.
        assertEquals("Ana Maria Pop", server.driver(7)!!.name)
        assertEquals("Ana Maria Pop", session.userName)
    }

    @Test
    fun onDutyEachLocationFixIsBroadcastAndPosted() {
        logIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host.launch()
        waitFor("ongoing") { rows(R.id.onGoingOrdersRV).adapter?.itemCount == 2 }
        // Tracking is opened first because its MyReceiver must be registered for the receiver
        // check below.
        row(rows(R.id.onGoingOrdersRV), 0).performClick()
        waitFor("tracking") { host.top is TrackingActivity }

        // The token and user id go in as string extras, the same ones the home screen passes when
        // going on duty; startCommand runs onStartCommand with that intent.
        val service = Robolectric.buildService(
            UpdateLocationService::class.java,
            Intent().putExtra("Token", session.token).putExtra("UserId", session.userId)
        ).create().startCommand(0, 1).get()
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 44.4312
            longitude = 26.1003
            accuracy = 5f
            time = System.currentTimeMillis()
        }
        // The shadow LocationManager delivers this fix to the listeners registered with it,
        // including the service's.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // The server stores coordinates as strings, so the comparison is with "44.4312" rather
        // than the double.
        waitFor("posted") { server.driver(7)!!.lastLocation?.latitude == "44.4312" }
        assertEquals("26.1003", server.driver(7)!!.lastLocation!!.longitude)
        // This takes the last broadcast with that action; its extra is the Location itself, so the
        // latitude must come back unchanged, with a delta of 0.0.
        val broadcast = shadowOf(app).broadcastIntents.last { it.action == Constants.BROADCAST_LOCATION }
        assertEquals(44.4312, broadcast.getParcelableExtra<Location>(Constants.BROADCAST_LOCATION)!!.latitude, 0.0)
        assertTrue(shadowOf(app).getReceiversForIntent(broadcast).any { it is TrackingActivity.MyReceiver })
        // A set package limits delivery of the broadcast to receivers inside this app.
        assertEquals(app.packageName, broadcast.`package`)
        // The system restarts the sticky service with no intent.
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, 2))
    }

    /**
     * A data message with a single entry named data, holding a JSON object whose payload.type
     * chooses what the service does.
     */
    private fun push(type: String) = RemoteMessage.Builder("courier")
        .addData("data", JSONObject().put("payload", JSONObject().put("type", type)).toString()).build()

    @Test
    fun eachPushDoesWhatItsTypeSays() {
        // The service is created directly and its callbacks are called by hand, so nothing arrives
        // over the network.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        // A new token is stored in the session even when no driver is logged in.
        assertEquals("fcm-token-1", session.fCMToken)
        service.onMessageReceived(push("acceptedorder"))
        // While logged out, a push starts no screen.
        assertNull("nothing while logged out", shadowOf(app).nextStartedActivity)

        logIn()
        service.onMessageReceived(push("acceptedorder"))
        // Once logged in, an acceptedorder push brings the home screen forward.
        assertEquals(OrdersActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The gcm.n keys make this a notification message rather than a data one; it is posted
        // with a content intent that opens the waiting orders.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.body", "You have a New Order")
        }))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(WaitingOrdersActivity::class.java.name,
            shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // A logout push clears the session, opens the login screen and stops the location service.
        service.onMessageReceived(push("logout"))
        assertFalse(session.isLoggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(UpdateLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun theAppStartsWithItsApplicationClass() {
        // The app object must be the manifest's BaseApplication, and Intercom.client() is then
        // reached without error.
        assertTrue(app is BaseApplication)
        Intercom.client()
        // With nobody logged in, the launch ends on the login screen.
        host.launch()
        waitFor("login") { host.top is LoginActivity }
    }
}
