/*
 * Holds the session state (access token, login and onboarding flags, language and text direction)
 * in process-wide companion fields and mirrors most of them to a private SharedPreferences file.
 * init must run first, since it assigns the lateinit preferences and token that every other method
 * reads. startSession, hideOnboarding, changeLanguage and deleteSession each update a field and
 * then write it back asynchronously with apply. The language value decides isRTL and the locale
 * applied to the resources. cartAddressID and timeSlotID live in memory only and are never saved.
 */
package com.selvaza.sol.session

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

class UserSession {
    companion object {
        lateinit var accessToken: String
        var isLoggedIn: Boolean = false
        var isFirstTime: Boolean = false
        var language: String = "Arabic"
        var isRTL: Boolean = true
        private lateinit var sharedPreferences: SharedPreferences
        var cartAddressID: Int = 0
        var timeSlotID: Int = -1

        fun init(context: Context) {
            sharedPreferences =
                context.getSharedPreferences("SolClientData", Context.MODE_PRIVATE);
            accessToken = sharedPreferences.getString("AccessToken", "")!!
            language = sharedPreferences.getString("Language", "Arabic")!!
            isFirstTime = sharedPreferences.getBoolean("FirstTime", true)
            isLoggedIn = accessToken.isNotEmpty()
            isRTL = language == "Arabic"

            setLocale(context, if (language == "Arabic") "ar" else "en")
        }

        fun startSession(accessToken: String) {
            // The saved token already carries the Bearer prefix, so init reloads it in that form.
            this.accessToken = "Bearer $accessToken"
            this.isLoggedIn = true

            sharedPreferences.edit()?.putString("AccessToken", this.accessToken)?.apply()
        }

        fun hideOnboarding() {
            this.isFirstTime = false

            sharedPreferences.edit()?.putBoolean("FirstTime", false)?.apply()
        }

        fun changeLanguage(language: String, context: Context) {
            // Any value other than "English" falls back to Arabic; for example, "French" gives
            // Arabic with isRTL true.
            this.language = if (language == "English") "English" else "Arabic"
            isRTL = this.language == "Arabic"
            changeLocale(context)

            // The chosen language is stored, so the next start is in it too
            sharedPreferences.edit()?.putString("Language", this.language)?.apply()
        }

        fun deleteSession() {
            accessToken = ""
            isLoggedIn = false
            sharedPreferences.edit()?.putString("AccessToken", "")?.apply()
        }

        private fun setLocale(context: Context, lang: String) {
            val locale = Locale(lang)
            val config = Configuration(context.resources.configuration)
            Locale.setDefault(locale)
            config.setLocale(locale)
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }

        private fun changeLocale(context: Context) {
            val config = Configuration(context.resources.configuration)
            // API 24 and above exposes a locale list; older versions have only the single locale
            // field.
            val currentLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.locales[0]
            } else {
                config.locale
            }

            // The new locale is flipped from the current resources locale, not taken from the
            // language field: ar gives en, and en or any other locale gives ar.
            val newLocale = if (currentLocale == Locale("ar")) {
                Locale("en")
            } else if (currentLocale == Locale("en")) {
                Locale("ar")
            } else Locale("ar")


            Locale.setDefault(newLocale)
            config.setLocale(newLocale)
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
    }
}
