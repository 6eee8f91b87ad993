package com.welnevan.androidsdk

import android.view.View
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback

/**
 * The SDK's public face: the host's settings, and start, which opens the SDK session of a signed-in
 * user.
 */
object WelneVan {
    var enableDebugLogging: Boolean = false
    var enableSettings: Boolean = true
    var enableUserLogOut: Boolean = true
    var enableDebugFragmentInSettings: Boolean = false
    var enableAccountDeletion: Boolean = true
    /** Where the recovery pin is kept; start sets it to the SDK's shared preferences when unset. */
    var sharedPreferences: CertPinCallback? = null
    /** Base URL of the recovery certificate files (certs.medchat.example unless the host sets it). */
    var recoveryCertUrl: String = "https://certs.medchat.example/"
    /** Views the host shows in place of the SDK's error screen, keyed by ErrorType or CirrusEvents. */
    val errorViews = HashMap<Any, View>()

    fun getErrorView(type: ErrorType): View? = errorViews[type]

    fun getErrorView(event: CirrusEvents): View? = errorViews[event]
}
