package com.welnevan.android.debug

import android.content.Context
import com.welnevan.vahealthchat.R

/**
 * Settings that the debug actions change, kept in the app's preferences; the API URL starts at
 * the setting api_base_url.
 */
class DebugSettings(context: Context) {
    private val prefs = context.getSharedPreferences("DebugSettings", Context.MODE_PRIVATE)
    private val defaultApiUrl = context.getString(R.string.api_base_url)

    fun getApiUrl(): String = prefs.getString(API_URL, null) ?: defaultApiUrl

    fun setApiUrl(url: String) = prefs.edit().putString(API_URL, url).apply()

    fun setWebUrl(url: String) = prefs.edit().putString(WEB_URL, url).apply()

    fun getAccessToken(): String? = prefs.getString(ACCESS_TOKEN, null)

    fun isNotificationsEnabled(): Boolean? = if (prefs.contains(NOTIFICATIONS)) prefs.getBoolean(NOTIFICATIONS, true) else null

    fun getProfileIds(): List<String>? = prefs.getStringSet(PROFILE_IDS, null)?.toList()

    fun isBiometricEnabled(): Boolean = prefs.getBoolean(BIOMETRIC, false)

    fun isLoggingEnabled(): Boolean = prefs.getBoolean(LOGGING, false)

    fun setLoggingEnabled(enabled: Boolean) = prefs.edit().putBoolean(LOGGING, enabled).apply()

    fun setMockingEnabled(enabled: Boolean) = prefs.edit().putBoolean(MOCKING, enabled).apply()

    private companion object {
        const val API_URL = "api_url"
        const val WEB_URL = "web_url"
        const val ACCESS_TOKEN = "access_token"
        const val NOTIFICATIONS = "notifications_enabled"
        const val PROFILE_IDS = "profile_ids"
        const val BIOMETRIC = "biometric_enabled"
        const val LOGGING = "logging_enabled"
        const val MOCKING = "mocking_enabled"
    }
}
