package eu.dortador.courier

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.FirebaseApp

import eu.dortador.courier.data.login.LoginRepository
import eu.dortador.courier.data.orders.OrdersRepository
import eu.dortador.courier.stubs.Host
import eu.dortador.courier.stubs.StubServer
import eu.dortador.courier.utils.LoginSession

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Each test gets the stand-in server, fresh from its seed, on the port the app's base-URL setting
 * names, and the app under the Host stand-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    lateinit var server: StubServer
    lateinit var host: Host
    val app get() = RuntimeEnvironment.getApplication()
    val session get() = LoginSession.getInstance(app)

    @Before
    fun startServer() {
        server = StubServer(Integer.getInteger("stub.server.port", 8089)).start()
        host = Host()
    }

    /**
     * Answers still on their way (a screen that reloads on resume) arrive in this test, not the
     * next. The app's singletons keep the first context they were given: each test starts from none.
     */
    @After
    fun stopServer() {
        repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        server.stop()
        for (type in listOf(LoginSession::class.java, LoginRepository::class.java, OrdersRepository::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        FirebaseApp.clearInstancesForTest()
    }

    /**
     * A driver logged in as LoginRepository leaves the session, with a token the server issued.
     */
    fun logIn(driverId: Int = 7) {
        val driver = server.driver(driverId)!!
        session.saveUser(driverId.toString(), driver.name, driver.image, driver.status, driver.phone, driver.currency)
        session.saveToken(server.issueToken(driverId))
    }

    fun <T : Activity> open(screen: Class<T>, intent: Intent = Intent(app, screen)): T {
        host.start(intent.setClass(app, screen))
        host.settle(1000)
        @Suppress("UNCHECKED_CAST")
        return host.top as T
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        host.settle(5000, condition)
        assertTrue(what, condition())
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun rows(id: Int): RecyclerView = host.top.findViewById(id)

    fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    fun text(id: Int): String = host.top.findViewById<android.widget.TextView>(id).text.toString()
}
