package eu.dortador.courier

import android.widget.EditText

import eu.dortador.courier.ui.forgetpassword.ForgetPasswordActivity
import eu.dortador.courier.ui.languages.LanguagesActivity
import eu.dortador.courier.ui.login.LoginActivity
import eu.dortador.courier.ui.orders.OrdersActivity
import eu.dortador.courier.ui.signup.SignUpActivity
import eu.dortador.courier.utils.LanguageRoutes

import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The start, logging in, signing up, a forgotten password and the languages.
 */
class StartAndAccessTest : AppTestBase() {

    /**
     * Resolves a string resource so that toasts can be compared with the app's own messages rather
     * than with fixed text.
     */
    private fun str(id: Int) = app.getString(id)

    @Test
    fun launcherOpensLoginWhenLoggedOutAndHomeWhenLoggedIn() {
        // Host.launch starts the manifest's launcher activity, which must forward to login while
        // no session exists and to home once logIn() has stored one.
        host.launch()
        waitFor("login") { host.top is LoginActivity }
        logIn()
        host.launch()
        waitFor("home") { host.top is OrdersActivity }
    }

    @Test
    fun loginStoresTheUserFromTheTokenAndOpensHome() {
        host.launch()
        // Lets the launcher hand over to the login screen before its fields are looked up by id.
        host.settle(500)
        host.type(R.id.loginPhoneET, "0700000001")
        host.type(R.id.loginPasswordET, "secret1")
        host.click(R.id.loginActionBtn)
        waitFor("home") { host.top is OrdersActivity }
        assertTrue(session.isLoggedIn)
        // These values come from the token the stub server issued for the driver with phone
        // 0700000001, so the session must hold id 7 and that driver's name, currency and status.
        assertEquals("7", session.userId)
        assertEquals("Ana Pop", session.userName)
        assertEquals("0700000001", session.userMobile)
        assertEquals("€", session.currencySymbol)
        assertEquals("Offline", session.userStatus)
        // The stored token already carries the "Bearer " prefix, which the stub server requires on
        // the Authorization header of authenticated calls.
        assertTrue(session.token.startsWith("Bearer ey"))
        assertEquals("Ana Pop", text(R.id.driverNameTV))
    }

    @Test
    fun loginRefusalsShowTheirMessageAndStay() {
        host.launch()
        host.settle(500)
        host.click(R.id.loginActionBtn)
        // Both empty-field refusals are shown at once, with no waiting, because they are decided
        // before any request is sent.
        assertEquals(str(R.string.please_enter_your_mobile_number), toast())
        host.type(R.id.loginPhoneET, "0700000001")
        host.click(R.id.loginActionBtn)
        assertEquals(str(R.string.please_enter_your_password), toast())

        host.type(R.id.loginPasswordET, "wrong")
        host.click(R.id.loginActionBtn)
        // A wrong password makes the stub server answer 401, and the app must show the server's
        // message rather than a message of its own.
        waitFor("the server's refusal") { toast() == "Wrong phone number or password" }

        server.stop()
        host.type(R.id.loginPasswordET, "secret1")
        host.click(R.id.loginActionBtn)
        waitFor("the network's message") { toast()?.contains("127.0.0.1") == true }
        assertTrue(host.top is LoginActivity)
        assertFalse(session.isLoggedIn)
    }

    private fun fillSignUp(name: String, email: String, number: String, password: String, confirm: String, vehicle: String) {
        // Host.type sets each field's text, so an empty value clears whatever an earlier call
        // left, which lets the same screen be refilled step by step.
        for ((id, value) in listOf(
            R.id.nameET to name, R.id.emailET to email, R.id.numberET to number,
            R.id.passwordET to password, R.id.confirmPasswordET to confirm, R.id.vehicleNameET to vehicle
        )) host.type(id, value)
        host.click(R.id.signUpButton)
    }

    @Test
    fun signUpAddsADriverWhoCanThenLogIn() {
        open(LoginActivity::class.java)
        host.click(R.id.loginSignUpTV)
        host.settle(500)
        assertTrue(host.top is SignUpActivity)
        fillSignUp("Dan Ion Vasile", "dan@example.com", "0700000009", "Secret123!", "Secret123!", "Scooter")
        waitFor("back at login") { host.top is LoginActivity }
        assertTrue(toast()!!.startsWith("Registration successful"))
        // The stub server stores first_name and last_name as sent, so this shows that the app
        // splits "Dan Ion Vasile" into "Dan" and "Vasile".
        val driver = server.driverByPhone("0700000009")!!
        assertEquals("Dan", driver.firstName)
        assertEquals("Vasile", driver.lastName)
        assertFalse(session.isLoggedIn)

        host.type(R.id.loginPhoneET, "0700000009")
        host.type(R.id.loginPasswordET, "Secret123!")
        host.click(R.id.loginActionBtn)
        waitFor("home") { host.top is OrdersActivity }
        assertEquals("Dan Ion Vasile", session.userName)
    }

    @Test
    fun signUpChecksTheFieldsInTheirOrder() {
        open(SignUpActivity::class.java)
        // Each step makes the previous step's field pass and leaves the next check failing. The
        // password checks expect letters only to be weak, letters plus digits to be medium, and
        // mixed case with a digit and a symbol to pass.
        val steps = listOf(
            listOf("", "", "", "", "", "") to R.string.please_enter_driver_name,
            listOf("Dan", "", "", "", "", "") to R.string.please_enter_email,
            listOf("Dan", "dan@", "", "", "", "") to R.string.please_enter_valid_email_address,
            listOf("Dan", "dan@example.com", "", "", "", "") to R.string.please_enter_contact_number,
            listOf("Dan", "dan@example.com", "07", "", "", "") to R.string.please_enter_password,
            listOf("Dan", "dan@example.com", "07", "abcdefgh", "", "") to R.string.weakPassword,
            listOf("Dan", "dan@example.com", "07", "abcd1234", "", "") to R.string.mediumPassword,
            listOf("Dan", "dan@example.com", "07", "Abcd123!", "", "") to R.string.please_enter_confirm_password,
            listOf("Dan", "dan@example.com", "07", "Abcd123!", "Abcd1234", "") to R.string.please_confim_mismatch_password,
            listOf("Dan", "dan@example.com", "07", "Abcd123!", "Abcd123!", "") to R.string.please_enter_vehicle
        )
        for ((fields, message) in steps) {
            fillSignUp(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5])
            assertEquals(str(message), toast())
        }
        // An empty request log proves that all ten refusals were decided on the device.
        assertTrue(server.requests.isEmpty())

        // The stub server answers 409 when the email already belongs to a driver, so the screen
        // stays on sign-up and no driver with this phone is added.
        fillSignUp("Dan", "ana.pop@example.com", "0700000009", "Abcd123!", "Abcd123!", "Car")
        // Waits until the toast differs from the last local refusal, which means the server's
        // answer has been shown.
        waitFor("the server's refusal") { toast() != str(R.string.please_enter_vehicle) }
        assertTrue(host.top is SignUpActivity)
        assertEquals(null, server.driverByPhone("0700000009"))
    }

    @Test
    fun forgetPasswordAnswersForAKnownDriverOnly() {
        open(LoginActivity::class.java)
        host.click(R.id.loginForgetPasswordTV)
        host.settle(500)
        assertTrue(host.top is ForgetPasswordActivity)
        host.click(R.id.forgetPasswordBtn)
        assertEquals(str(R.string.please_enter_your_mobile_number), toast())

        host.type(R.id.forgetPasswordPhoneET, "0799999999")
        host.click(R.id.forgetPasswordBtn)
        // No driver has this phone, so the stub server answers 404 and the form stays open.
        waitFor("refused") { toast() != str(R.string.please_enter_your_mobile_number) }
        assertTrue(host.top is ForgetPasswordActivity)

        host.type(R.id.forgetPasswordPhoneET, "0700000001")
        host.click(R.id.forgetPasswordBtn)
        waitFor("back at login") { host.top is LoginActivity }
        assertTrue(toast()!!.startsWith("A password reset link was sent"))
        // The reset request marks the driver's record. Driver 7 is the one with phone 0700000001,
        // as the login test shows.
        assertTrue(server.driver(7)!!.resetRequested)
    }

    @Test
    fun aChosenLanguageRestartsTheAppInIt() {
        logIn()
        host.launch()
        waitFor("home") { host.top is OrdersActivity }
        host.click(R.id.languagesBtn)
        waitFor("languages") { host.top is LanguagesActivity }
        val list = rows(R.id.languagesRV)
        assertEquals(LanguageRoutes.values().size, list.adapter!!.itemCount)
        // The first row is expected to be selected while no language has been chosen; it is the
        // English fallback, as the last test shows.
        assertTrue(row(list, 0).findViewById<android.view.View>(R.id.itemLanguageSelectedIV).isShown)

        // Rows follow the LanguageRoutes order, so a language's ordinal is its row index.
        row(list, LanguageRoutes.de.ordinal).performClick()
        waitFor("home again") { host.top is OrdersActivity }
        assertEquals("de", Locale.getDefault().language)
        assertEquals("de", host.top.resources.configuration.locales[0].language)
        host.click(R.id.languagesBtn)
        waitFor("languages") { host.top is LanguagesActivity }
        assertTrue(row(rows(R.id.languagesRV), LanguageRoutes.de.ordinal)
            .findViewById<android.view.View>(R.id.itemLanguageSelectedIV).isShown)
    }

    @Test
    fun anUnknownSavedLanguageFallsBackToEnglish() {
        // Writes an unknown code straight into the app's preferences so that the fallback to
        // position 0 can be checked without the UI.
        app.getSharedPreferences("PreferencesMainFile", 0).edit().putString("Language", "xx").commit()
        assertEquals(0, LanguageRoutes.activeLanguagePosition(app))
        assertTrue(LanguageRoutes.setCurrentLanguage(LanguageRoutes.sq.ordinal, app))
        assertEquals(LanguageRoutes.sq.ordinal, LanguageRoutes.activeLanguagePosition(app))
    }
}
