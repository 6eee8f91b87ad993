package com.welnevan.androidsdk.coroutines

import androidx.fragment.app.FragmentActivity
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionState
import timber.log.Timber

/**
 * Signs the user out of the SDK and closes its screen. The server session is ended first (DELETE
 * sessions) unless [accountDeleted], when the server has already dropped it. Then the websocket is
 * closed, the session is cleared (observers see SessionStateLoggedOut) and the host hears LOGGED_OUT.
 */
fun FragmentActivity.logOut(accountDeleted: Boolean = false, session: CirrusSession = SdkSession) {
    val signOut = {
        WelneVan.stop()
        session.postState(SessionState.SessionStateLoggedOut)
        session.postEvent(CirrusEvents.LOGGED_OUT)
        finish()
    }
    val service = if (accountDeleted) null else ApiClient.createService(certPinCallback = WelneVan.sharedPreferences)
    if (service == null) {
        signOut()
    } else {
        service.deleteSessions().applySchedulers().subscribe({ signOut() }, { error ->
            Timber.e(error, "The server session could not be ended")
            signOut()
        })
    }
}
