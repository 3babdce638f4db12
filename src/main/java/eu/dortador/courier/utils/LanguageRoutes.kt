/*
 * Lists the app's supported languages and stores the chosen language code in shared preferences.
 * The declaration order of the constants is the index shared by getLanguageTexts,
 * setCurrentLanguage and activeLanguagePosition, so a picker position maps straight to a constant.
 * A missing stored code reads as en, and an unknown one routes back to en. loadConfiguration
 * applies the stored locale to the activity's base resources.
 */
package eu.dortador.courier.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

enum class LanguageRoutes {

    en, ar, cs, de, es, fr, pt, ro, ru, sq;

    companion object {

        private fun defaultLanguage(): LanguageRoutes {
            return en
        }

        /**
         * Names are rendered in the current default locale, which loadConfiguration sets; under
         * English, "de" becomes "German".
         */
        fun getLanguageTexts(): ArrayList<String> {
            val texts = ArrayList<String>()
            for (language in values()) {
                texts.add(Locale(language.toString()).displayLanguage)
            }
            return texts
        }

        private fun getLanguageCode(context: Context): String? {
            val sharedPreferences = context.getSharedPreferences(
                PreferencesManager.PreferencesMainFile, Context.MODE_PRIVATE)
            return sharedPreferences.getString(PreferencesManager.Language, defaultLanguage().toString())
        }

        fun getCurrentLanguageLocale(context: Context): Locale {
            val languageCode = getLanguageCode(context)!!
            return Locale(languageCode)
        }

        private fun getCurrentLanguage(context: Context): LanguageRoutes {
            return routeLanguageCode(getLanguageCode(context)!!)
        }

        /**
         * The position must lie from 0 to 9, or values() throws. commit writes synchronously and
         * returns whether the write succeeded.
         */
        fun setCurrentLanguage(languagePosition: Int, context: Context): Boolean {
            return context.getSharedPreferences(
                PreferencesManager.PreferencesMainFile, Context.MODE_PRIVATE
            ).edit().putString(PreferencesManager.Language, values()[languagePosition].toString()).commit()
        }

        /**
         * Codes are matched ignoring case: "FR" gives 5, and an unlisted code such as "it" gives
         * -1.
         */
        private fun activeLanguagePosition(languageCode: String): Int {
            for ((currentPosition, currentValue) in values().withIndex()) {
                if (currentValue.toString().equals(languageCode, true)) {
                    return currentPosition
                }
            }
            return -1
        }

        /**
         * The stored code is first routed to a constant, so a stored "fr" returns 5 and an unknown
         * code returns 0 for en.
         */
        fun activeLanguagePosition(context: Context): Int {
            val currentValue = getCurrentLanguage(context)
            for ((currentPosition, value) in values().withIndex()) {
                if (value.toString().equals(currentValue.toString(), true)) {
                    return currentPosition
                }
            }
            return 0
        }

        private fun routeLanguageCode(language: String): LanguageRoutes {
            val position = activeLanguagePosition(language)
            return if (position != -1) {
                values()[position]
            } else defaultLanguage()
        }

        fun loadConfiguration(context: Activity) {
            val language = getCurrentLanguageLocale(context)
            // The JVM default locale changes too, which affects later default-locale formatting
            // and getLanguageTexts.
            Locale.setDefault(language)
            val configuration = Configuration()
            // setLocale exists from API 17; older versions set the locale field directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(language)
            } else {
                configuration.locale = language
            }
            context.baseContext.resources.updateConfiguration(configuration,
                context.baseContext.resources.displayMetrics
            )
        }
    }
}
