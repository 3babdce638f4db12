/*
 * Holds the name of the SharedPreferences file and the keys that LoginSession reads and writes;
 * each key's stored string matches its constant name.
 */
package eu.dortador.courier.utils

object PreferencesManager {
    const val UserId: String = "UserId"
    const val UserName: String = "UserName"
    const val UserPhone: String = "UserPhone"
    const val UserEmail: String = "UserEmail"
    const val UserImage: String = "UserImage"
    const val UserStatus: String = "UserStatus"
    const val IsLoggedIn: String = "IsLoggedIn"
    const val FCMToken: String = "FCMToken"
    const val Token: String = "Token"
    const val Language: String = "Language"

    /**
     * Passed to getSharedPreferences in LoginSession.getInstance; renaming it would point the app
     * at a new, empty file and lose existing sessions.
     */
    const val PreferencesMainFile: String = "PreferencesMainFile"

    const val CurrencySymbol: String = "CurrencySymbol"
}
