/*
 * Keeps the signed-in courier's profile, API token and push token in one private SharedPreferences
 * file, reached through a single process-wide instance. getInstance must run before any other
 * member, because it binds the context and opens the file named by
 * PreferencesManager.PreferencesMainFile. Each writer opens its own editor and commits with apply,
 * which writes asynchronously. Readers return the stored string, or an empty string when the key
 * was never written or was cleared by logout.
 */
package eu.dortador.courier.utils

import android.content.Context
import android.content.SharedPreferences

class LoginSession private constructor() {
    /**
     * Both lateinit fields are assigned only inside getInstance, and the private constructor keeps
     * any other code from creating an instance without them.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var context: Context

    fun saveUser(
        id: String,
        name: String,
        image: String,
        status: String,
        phone: String,
        currencySymbol: String
    ) {
        val editor = preferences.edit()
        // Login is marked here only, and email is not written, so userEmail exists only after
        // updateUser.
        editor.putBoolean(PreferencesManager.IsLoggedIn, true)
        editor.putString(PreferencesManager.UserId, id)
        editor.putString(PreferencesManager.UserName, name)
        editor.putString(PreferencesManager.UserImage, image)
        editor.putString(PreferencesManager.UserStatus, status)
        editor.putString(PreferencesManager.UserPhone, phone)
        editor.putString(PreferencesManager.CurrencySymbol, currencySymbol)
        editor.apply()
    }

    /**
     * Leaves id, status, currency and the login flag untouched, so it can follow saveUser without
     * logging the user out.
     */
    fun updateUser(
        name: String,
        email: String,
        image: String,
        phone: String
    ) {
        val editor = preferences.edit()
        editor.putString(PreferencesManager.UserName, name)
        editor.putString(PreferencesManager.UserImage, image)
        editor.putString(PreferencesManager.UserEmail, email)
        editor.putString(PreferencesManager.UserPhone, phone)
        editor.apply()
    }

    fun saveToken(token: String) {
        val editor = preferences.edit()
        // The stored value is ready for an Authorization header: "abc" is stored as "Bearer abc".
        // Passing an already-prefixed token would double the prefix.
        editor.putString(PreferencesManager.Token, "Bearer $token")
        editor.apply()
    }

    fun saveFCMToken(token: String) {
        val editor = preferences.edit()
        editor.putString(PreferencesManager.FCMToken, token)
        editor.apply()
    }

    fun saveUserStatus(status: String) {
        val editor = preferences.edit()
        editor.putString(PreferencesManager.UserStatus, status)
        editor.apply()
    }

    fun saveUserName(name: String) {
        val editor = preferences.edit()
        editor.putString(PreferencesManager.UserName, name)
        editor.apply()
    }

    /**
     * Every getter passes a non-null default and every writer stores non-null strings, so the !!
     * does not fire for keys written by this class.
     */
    val userId: String
        get() = preferences.getString(PreferencesManager.UserId, "")!!

    val isLoggedIn: Boolean
        get() = preferences.getBoolean(PreferencesManager.IsLoggedIn, false)

    val fCMToken: String
        get() = preferences.getString(PreferencesManager.FCMToken, "")!!

    val token: String
        get() = preferences.getString(PreferencesManager.Token, "")!!

    val userName: String
        get() = preferences.getString(PreferencesManager.UserName, "")!!

    val userMobile: String
        get() = preferences.getString(PreferencesManager.UserPhone, "")!!

    val userImage: String
        get() = preferences.getString(PreferencesManager.UserImage, "")!!

    val currencySymbol: String
        get() = preferences.getString(PreferencesManager.CurrencySymbol, "")!!

    val userStatus: String
        get() = preferences.getString(PreferencesManager.UserStatus, "")!!

    fun logout() {
        val editor = preferences.edit()
        // Clears every key in the file, including Token and FCMToken, so a new push token must be
        // saved again after the next login.
        editor.clear()
        editor.apply()
    }

    companion object {
        @Volatile
        private var instance: LoginSession? = null

        @Synchronized
        fun getInstance(context: Context): LoginSession {
            // Synchronized means only one instance is created across threads; later calls ignore
            // their context argument and keep the first one.
            if (instance == null) {
                instance = LoginSession()
                instance!!.context = context
                instance!!.preferences = instance!!.context.getSharedPreferences(
                    PreferencesManager.PreferencesMainFile,
                    Context.MODE_PRIVATE
                )
            }
            return instance!!
        }
    }
}
