/*
 * AppSession is a process-wide session holder. It keeps the access token, its expiration, the
 * rooted flag and the lock-timeout flag in memory, and persists the token and expiration through
 * an optional PasscodeSessionStore. Debug URLs, logging and mocking are handed to an optional
 * DebugSettings. Until setPasscodeStore and setDebugSettings supply non-null objects, calls that
 * go through them do nothing or fall back to false or null. State changes go out on a replaying
 * subject, and session actions are re-emitted after they are applied. As a lifecycle observer, it
 * starts the lockout timer on pause and turns an expired timeout into a Locked state on resume.
 */
package com.welnevan.android.auth.model.authentication

import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.android.auth.model.pojo.oauth.SdkAccessToken
import com.welnevan.android.debug.DebugSettings
import com.welnevan.android.session.JwtSigner
import com.welnevan.android.session.PasscodeSessionStore
import com.welnevan.android.session.SessionManager
import com.welnevan.android.session.UserAgentProvider
import com.welnevan.android.session.model.Action
import com.welnevan.android.session.model.SetApiUrlAction
import com.welnevan.android.session.model.SetLoggingAction
import com.welnevan.android.session.model.SetMockingAction
import com.welnevan.android.session.model.SetWebUrlAction
import com.welnevan.android.session.model.State
import com.welnevan.androidsdk.coroutines.asObservable
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.joda.time.DateTime
import timber.log.Timber

object AppSession : SessionManager, LifecycleObserver, CoroutineScope {

    private var userProfile: UserProfile? = null
    private var passcodeStore: PasscodeSessionStore? = null
    private var debugSettings: DebugSettings? = null
    /**
     * Held in memory only. storeTokenExpiration is the path that also writes it to the passcode
     * store.
     */
    private var sessionExpiration: DateTime? = null
    private var rooted = false
    /**
     * An empty string means there is no in-memory token. isLoggedIn can still fall back to a token
     * kept in the passcode store.
     */
    private var accessToken = ""
    /**
     * Starts true, so a fresh process counts as timed out and isLockRequired keeps the app
     * locked until a passcode check succeeds.
     */
    private var lockTimedOut = true
    private val coroutineJob = SupervisorJob()
    private val jwtSigner = JwtSigner()
    /**
     * Started by onApplicationPaused, and cancelled by onApplicationResumed and clearSession.
     */
    private val lockoutTimer = LockoutTimer()
    private val userAgentProvider = UserAgentProvider()
    /**
     * Replays the latest State to each new subscriber. Until the first setState call, a subscriber
     * receives nothing.
     */
    private val stateSubject: BehaviorSubject<State> = BehaviorSubject.create()
    /**
     * Subscribers only see actions published after they subscribe.
     */
    private val actionSubject: PublishSubject<Action> = PublishSubject.create()

    override val coroutineContext: CoroutineContext
        get() = coroutineJob + Dispatchers.IO

    private var buildId = Build.ID

    fun setDebugSettings(debugSettings: DebugSettings?) {
        this.debugSettings = debugSettings
    }

    fun setPasscodeStore(passcodeStore: PasscodeSessionStore?) {
        this.passcodeStore = passcodeStore
    }

    private fun setWebUrl(environmentUrl: String) {
        debugSettings?.setWebUrl(environmentUrl)
    }

    /**
     * Stopping the timer here keeps a pending timeout from firing after logout. The rooted and
     * lockTimedOut flags are left as they are.
     */
    private fun clearSession() {
        passcodeStore?.clear()
        userProfile = null
        accessToken = ""
        setTokenExpiration(null)
        lockoutTimer.stopTimer()
    }

    private fun setApiUrl(environmentUrl: String) {
        debugSettings?.setApiUrl(environmentUrl)
    }

    /**
     * When there is no store, only the in-memory token changes.
     */
    private fun storeAccessToken(accessToken: String) {
        this.accessToken = accessToken

        passcodeStore?.storeEncrypted(
            "sdk_access_token",
            accessToken
        )
    }

    /**
     * The value is set before it is read back, so the stored string comes from the expiration just
     * assigned.
     */
    private fun storeTokenExpiration(expiration: DateTime) {
        setTokenExpiration(expiration)
        passcodeStore?.storeEncrypted("sdk-authData-expires",
            getTokenExpiration().toString()
        )
    }

    fun isLockTimedOut() = lockTimedOut

    /**
     * doOnNext runs for each emitted result, and a true result clears the lock timeout. With no
     * store, the call emits false.
     */
    override fun verifyPasscode(passcode: String): Observable<Boolean> =
        passcodeStore?.verifyPasscode(passcode)?.doOnNext { result ->
            onUnlockResult(result)
        } ?: Observable.just(false)

    /**
     *  Removes passcode protected sdk access
     *  token data and any cached data
     *  related to the current cirrus session.
     */
    private fun lockApp() {
        // LoggedOut is emitted before the wipe, so subscribers that react synchronously still see
        // the old token and expiration.
        setState(State.LoggedOut)
        clearSession()
    }

    /**
     * After a process restart, accessToken is "" but this can still be true through the stored
     * token.
     */
    override fun isLoggedIn(): Boolean = getSessionToken().isNotBlank() || passcodeStore?.hasSdkAccessToken() == true

    override fun hasPasscode(): Boolean = passcodeStore?.hasAuthData() ?: false

    override fun getSdkToken(): String = jwtSigner.createSdkToken()

    /**
     * This reads from debugSettings, not from the accessToken field. getSessionToken returns the
     * field.
     */
    override fun getAccessToken() = debugSettings?.getAccessToken()

    /**
     * Reports the flag written by setRooted.
     */
    override fun isRooted() = rooted

    override fun setState(state: State) {
        stateSubject.onNext(state)
    }

    override fun getState(): Observable<State> = stateSubject.asObservable()

    override fun getTokenExpiration(): DateTime? = sessionExpiration

    override fun setTokenExpiration(expiration: DateTime?) {
        sessionExpiration = expiration
    }

    override fun getSessionToken(): String = accessToken

    /**
     * Memory only; unlike storeAccessToken, nothing is persisted.
     */
    override fun setAccessToken(token: String) {
        this.accessToken = token
    }

    override fun isNotificationsEnabled() = debugSettings?.isNotificationsEnabled()

    override fun getUserAgent() = userAgentProvider.getUserAgent()

    override fun storeAccessToken(token: SdkAccessToken) {
        storeAccessToken(accessToken = token.accessToken)

        // The current time is read once, so the in-memory and persisted expirations use the same
        // instant plus 1209000 seconds.
        val startDate = DateTime.now()
        setTokenExpiration(
            expiration = startDate.plusSeconds(1209000)
        )
        // This sets the same expiration again and also writes its string form to the store.
        storeTokenExpiration(startDate.plusSeconds(1209000))
    }

    override fun getProfileIds() = debugSettings?.getProfileIds()

    override fun isBiometricEnabled(): Boolean? = debugSettings?.isBiometricEnabled()

    override fun setRooted(value: Boolean) {
        // Enabling makes observers see LoggedOut and wipes the session before RootStatus is
        // emitted. Disabling only emits RootStatus.
        rooted = value

        if (value) {
            lockApp()
        }

        setState(State.RootStatus(value))
    }

    /**
     * Null handling matches verifyPasscode. A true result from setPasscode clears the
     * timeout flag.
     */
    override fun setPasscode(passcode: String): Observable<Boolean> =
        passcodeStore?.setPasscode(passcode)?.doOnNext { result ->
            onPasscodeSet(result)
        } ?: Observable.just(false)

    /**
     * The events arrive after publishSessionEvent has applied their side effects.
     */
    override fun observeSessionEvents(): Observable<Action> = actionSubject.asObservable()

    override fun setLockTimedOut(value: Boolean) { lockTimedOut = value }

    private fun setDebugLogging(enabled: Boolean) = debugSettings?.setLoggingEnabled(enabled)

    private fun setDebugMocking(mockEnabled: Boolean) = debugSettings?.setMockingEnabled(mockEnabled)

    /**
     * On a fresh process with a passcode set, lockTimedOut starts true, so this returns true. It
     * stays true until verifyPasscode or setPasscode emits true.
     */
    override fun isLockRequired(): Boolean {
        // Hold the app lock if the user has never initially
        // set it
        if (!hasPasscode()) {
            Timber.d("Locked: passcode not set.")
            return true
        }

        // Hold the app locked if the amount of time
        // has been exceeded
        if (isLockTimedOut()) {
            Timber.d("Timeout limit reached!")
            return true
        }

        return false
    }

    override fun publishSessionEvent(action: Action) {
        // Action types not listed below get no side effect here but are still forwarded.
        when (action) {
            Action.ClearSession -> {
                lockApp()
            }
            is SetApiUrlAction -> {
                setApiUrl(action.url)
            }
            is SetWebUrlAction -> {
                setWebUrl(action.url)
            }
            is SetMockingAction -> {
                setDebugMocking(action.enabled)
            }
            is SetLoggingAction -> {
                setDebugLogging(action.enabled)
            }
        }
        // Emitted after the matching branch runs. For ClearSession, the LoggedOut state has
        // already gone out by this point.
        actionSubject.onNext(action)
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
    fun onApplicationPaused() {
        Timber.d("WelneVanApplication.onPaused()")
        // Mark the lock timeout as reached once the timer fires
        lockoutTimer.startTimer { setLockTimedOut(true) }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResumed() {
        Timber.d("WelneVanApplication.onResumed()")
        // For example, if the app resumes 5 s after a pause, the timer has not fired and no Locked
        // state is emitted. After 25 s, the flag is true and Locked is emitted.
        when(isLockTimedOut()) {
            true -> {
                Timber.d("Locking app...")
                setState(State.Locked)
            }
            else -> {}
        }
        // Cancelling here means a short background trip never sets the timeout flag.
        lockoutTimer.stopTimer()
    }

    /**
     * Handle when a user is returning into the app
     * from an authrorized session. If they successfully
     * unlocked their session with their passcoide
     * keep the app in the unlocked state.
     */
    private fun onUnlockResult(result: Boolean) {
        if (result) {
            setLockTimedOut(false)
        }
    }

    /**
     * Keep the app in the unlocked state once
     * the passcode was accepted.
     */
    private fun onPasscodeSet(result: Boolean) {
        if (result) {
            setLockTimedOut(false)
        }
    }

}
