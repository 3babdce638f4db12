/*
 * Picks the first real screen from the stored session, then finishes itself so that Back from that
 * screen does not return here. It draws nothing of its own, and the choice is made once in each
 * onCreate.
 */
package eu.dortador.courier.ui.splash

import android.content.Intent
import android.os.Bundle

import eu.dortador.courier.ui.base.BaseActivity
import eu.dortador.courier.ui.login.LoginActivity
import eu.dortador.courier.ui.orders.OrdersActivity
import eu.dortador.courier.utils.LoginSession

/**
 * The launcher: sends a logged-in driver home and anyone else to the login.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (LoginSession.getInstance(this).isLoggedIn) {
            OrdersActivity::class.java
        } else {
            LoginActivity::class.java
        }
        startActivity(Intent(this, next))
        finish()
    }
}
