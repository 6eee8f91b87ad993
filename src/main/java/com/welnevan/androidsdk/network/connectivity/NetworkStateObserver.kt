/*
 * Forwards network changes from ConnectivityManager to the session. onLost posts the Disconnected
 * state plus a NetworkLost alert, while onUnavailable raises only a NetworkUnavailable alert.
 * onAvailable and onLosing just log, so regaining a network posts no state from this callback.
 */
package com.welnevan.androidsdk.network.connectivity

import android.net.ConnectivityManager
import android.net.Network
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.SessionState
import timber.log.Timber

class NetworkStateObserver(private val session: CirrusSession): ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        Timber.tag(TAG).d("onAvailable()")
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        Timber.tag(TAG).d("onLosing()")
    }

    override fun onLost(network: Network) {
        Timber.tag(TAG).d("onLost()")
        session.postState(SessionState.Connection.Disconnected)
        session.addAlert(SessionEvents.NetworkLost)
    }

    override fun onUnavailable() {
        Timber.tag(TAG).d("onUnavailable()")
        session.addAlert(SessionEvents.NetworkUnavailable)
    }

    companion object {
        private const val TAG = "NetworkStateObserver"
    }
}
