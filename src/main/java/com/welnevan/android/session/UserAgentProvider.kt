/*
 * Builds the user agent from the Android release, manufacturer and model.
 */
package com.welnevan.android.session

import android.os.Build

class UserAgentProvider {
    fun getUserAgent(): String = "WelneVan Android/${Build.VERSION.RELEASE} (${Build.MANUFACTURER}; ${Build.MODEL})"
}
