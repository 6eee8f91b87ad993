package com.welnevan.androidsdk.eventstream.model

import android.os.Handler
import android.os.Looper

/**
 * Calls the listener once the care team has not typed for [timeoutMillis]; each start restarts the wait.
 */
class TypingTimer(
    private val listener: Listener,
    private val timeoutMillis: Long = TIMEOUT_MILLIS
) {

    interface Listener {
        fun onTimeout()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { listener.onTimeout() }

    fun start() {
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, timeoutMillis)
    }

    companion object {
        const val TIMEOUT_MILLIS = 5000L
    }
}
