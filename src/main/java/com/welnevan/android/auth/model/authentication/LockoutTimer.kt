package com.welnevan.android.auth.model.authentication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class LockoutTimer {

    /**
     * SupervisorJob keeps a failed timer from cancelling the scope, so later timers can still
     * launch.
     */
    private val job = SupervisorJob()

    /**
     *  The scope where these jobs run on.
     */
    private val scope = CoroutineScope(Dispatchers.Default + job)

    /**
     *  Timer that allows a leeway depending on when
     *  a user moves the main activity into the background.
     */
    private var timerJob: Job? = null

    /**
     *  Use a secondary timer in a coroutine scope to handle
     *  app close and resume events.
     *
     *  starts a timer, for the period when the user
     *  exits the application, and returns to a screen
     *  in the session after going to the home screen, or
     *  changing focus. After the period expires,
     *  the app state will update that the session
     *  is no longer valid to cause a user to re-authenticate.
     */
    fun startTimer(action: () -> Unit) {
        // The wrapper cancels its own job only after the action returns, so the action always
        // completes first.
        timerJob = startCoroutineTimer(
            action = {
                Timber.d("20 seconds have passed. Locking app...")
                action()
                stopTimer()
            }
        )
        timerJob?.start()
    }

    fun stopTimer() {
        Timber.d("Ending timer...")
        timerJob?.cancel()
    }

    /**
     * 20000 ms is the 20 seconds named in the log. The timer runs on Main, so the action updates
     * session state on the main thread, and delay suspends without blocking it.
     */
    private fun startCoroutineTimer(
        timeoutMillis: Long = 20000L,
        action: () -> Unit
    ) = scope.launch(Dispatchers.Main) {
        Timber.d("Starting App lockout timer...")
        delay(timeoutMillis)
        action()
    }

    companion object
}
