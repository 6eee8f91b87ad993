/*
 * Checks login input and exchanges valid credentials for an access token, reporting each outcome
 * to the view. signInUser launches a coroutine on the main dispatcher, and signInUserSuspend
 * checks root status, empty username, empty password and email format in that order, calling the
 * interactor only when all of them pass. Every failure goes through handleLoginError, which picks
 * the view message and returns a Failure result. The presenter registers itself with the given
 * lifecycle: on create it subscribes to root-status updates from the session, and on destroy it
 * disposes them and cancels the coroutine job.
 */
package com.welnevan.android.auth.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent

import com.welnevan.android.auth.model.LoginEvent
import com.welnevan.android.auth.model.SignInErrorReason
import com.welnevan.android.auth.model.SignInResult
import com.welnevan.android.auth.model.pojo.oauth.SdkAccessTokenRequest
import com.welnevan.android.auth.view.SignInView
import com.welnevan.android.network.ApiConfig
import com.welnevan.android.network.ServiceFactory
import com.welnevan.android.network.ServiceInteractor
import com.welnevan.android.network.ServiceInteractorImpl
import com.welnevan.android.session.SessionManager
import com.welnevan.android.session.model.SessionEvent
import com.welnevan.android.session.model.State
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.ApiResult

import io.reactivex.disposables.Disposable

import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import retrofit2.HttpException
import timber.log.Timber

class SignInPresenterImp(private val mvpView: SignInView, private var userSession: SessionManager,
                         private var viewLifecycle: Lifecycle?, serviceInteractor: ServiceInteractor? = null,
                         private var sharedPrefs: CertPinCallback? = null) : SignInPresenter {
    /**
     * A SupervisorJob lets one failing sign-in coroutine end without cancelling the scope, so
     * later calls can still launch; once destroy cancels it, new launches in this scope do not run
     * their body.
     */
    private val job: Job = SupervisorJob()
    /**
     * Coroutines started by signInUser run in this context, so cancelling job in destroy also
     * cancels a sign-in still in flight.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    /**
     * Holds the Rx subscription to the session state so that destroy, or a repeated create, can
     * dispose it.
     */
    private val subscriptions = ArrayList<Disposable>()

    /**
     * Built on first use inside a sign-in; a passed-in interactor wins, otherwise two services are
     * made, the second with an ApiConfig, both sharing the same CertPinCallback.
     */
    private val interactor: ServiceInteractor by lazy {
        serviceInteractor ?: ServiceInteractorImpl(
            ServiceFactory.createService(sharedPrefs = sharedPrefs),
            ServiceFactory.createService(apiConfig = ApiConfig(), sharedPrefs = sharedPrefs),
            sharedPrefs
        )
    }

    init {
        // Hooks create and destroy to the lifecycle events; with a null lifecycle nothing here
        // calls them, so no root-status subscription is made.
        viewLifecycle?.addObserver(this)
    }

    private fun showRootedWarning(isRooted: Boolean) {
        if (isRooted) {
            mvpView.showRootedWarning()
        }
    }

    /**
     * ROOT is the only reason that also publishes a session event; whatever the reason, the result
     * is a Failure carrying it, so callers can return it directly.
     */
    private fun handleLoginError(reason: SignInErrorReason, throwable: Throwable? = null): SignInResult {
        when (reason) {
            SignInErrorReason.EMPTY_USERNAME -> mvpView.showEmptyUsernameError()
            SignInErrorReason.EMPTY_PASSWORD -> mvpView.showEmptyPasswordError()
            SignInErrorReason.INVALID_EMAIL -> mvpView.showInvalidEmailError()
            SignInErrorReason.ROOT -> {
                mvpView.showRootedWarning()
                userSession.publishSessionEvent(SessionEvent.Rooted)
            }
            SignInErrorReason.HTTP_ERROR -> mvpView.showHttpError(throwable)
            SignInErrorReason.UNKNOWN -> mvpView.showUnknownError()
            else -> {
            }
        }

        return SignInResult.Failure(reason)
    }

    /**
     * The loading indicator is turned on before any check runs; each failure branch of
     * signInUserSuspend turns it off again.
     */
    override fun signInUser(loginEvent: LoginEvent.Request) = launch {
        mvpView.setLoading(true)
        signInUserSuspend(loginEvent)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        subscribeToSession()
    }

    private fun subscribeToSession() {
        // Clearing first means a second ON_CREATE replaces the subscription instead of adding a
        // duplicate.
        disposeAll(subscriptions)
        subscriptions.add(
            userSession.state
                .ofType(State.RootStatus::class.java)
                .subscribe(::onSessionStateChanged)
        )
    }

    private fun onSessionStateChanged(state: State.RootStatus) {
        showRootedWarning(state.isRooted)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // Disposing the session subscription and cancelling the job together stops both UI
        // callbacks and any sign-in still running.
        disposeAll(subscriptions)
        job.cancel()
        viewLifecycle = null
    }

    /**
     * The checks short-circuit: a rooted device with an empty username returns Failure(ROOT) and
     * never reaches the username check. On success the token is stored before the view is told,
     * and Success is returned.
     */
    suspend fun signInUserSuspend(loginEvent: LoginEvent.Request): SignInResult {
        if (userSession.isRooted()) {
            mvpView.setLoading(false)
            return handleLoginError(SignInErrorReason.ROOT)
        } else if (loginEvent.isEmptyUsername) {
            mvpView.setLoading(false)
            return handleLoginError(SignInErrorReason.EMPTY_USERNAME)
        } else if (loginEvent.isEmptyPassword) {
            mvpView.setLoading(false)
            return handleLoginError(SignInErrorReason.EMPTY_PASSWORD)
        } else if (!loginEvent.isValidEmail) {
            mvpView.setLoading(false)
            return handleLoginError(SignInErrorReason.INVALID_EMAIL)
        } else {
            val tokenRequest = SdkAccessTokenRequest(loginEvent.email, loginEvent.password)
            return when (val result = interactor.requestAccessToken(tokenRequest)) {
                is ApiResult.Success -> {
                    Timber.d("Successfully signed in user")
                    userSession.storeAccessToken(result.data)
                    mvpView.onSignInSuccess()

                    SignInResult.Success
                }

                is ApiResult.Error -> {
                    Timber.e(result.throwable, "Error: could not sign in user")
                    // A Retrofit HttpException means the server answered with an error status and
                    // is passed on to the view; any other throwable, such as a network failure, is
                    // reported as UNKNOWN without it.
                    if (result.throwable is HttpException) {
                        mvpView.setLoading(false)
                        handleLoginError(SignInErrorReason.HTTP_ERROR, result.throwable)
                    } else {
                        mvpView.setLoading(false)
                        handleLoginError(SignInErrorReason.UNKNOWN)
                    }
                }
            }
        }
    }
}
