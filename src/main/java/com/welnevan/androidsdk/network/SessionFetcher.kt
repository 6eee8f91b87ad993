/*
 * Sends push-device registration, session cleanup and stream, customer and profile fetches through
 * a replaceable service. Each call is an Rx request whose subscription is passed, with one shared
 * CompositeDisposable, to ViewUtils.addDisposable. Successful results go into the session via
 * setStream, setCustomer or setUserProfile, while null bodies become session messages or metadata
 * rather than events. Failures in every method except registration go through handleError, which
 * logs them and posts an authentication, connection or unknown error event.
 */
package com.welnevan.androidsdk.network

import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.coroutines.ViewUtils.applySchedulers
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionAction
import com.welnevan.androidsdk.session.events.SessionFailure

import io.reactivex.disposables.CompositeDisposable

import retrofit2.HttpException
import timber.log.Timber

internal class SessionFetcher(
    private val session: CirrusSession = SdkSession,
    private var apiService: WelneVanService? = ApiClient.createService()) {

    /**
     * One container holds the subscriptions of every request this fetcher starts.
     */
    private val disposables = CompositeDisposable()

    fun registerPushDevice(token: String) {
        // Blank or empty tokens are dropped silently, with no request and no log.
        token.takeIf { it.isNotBlank() }?.let {
            ViewUtils.addDisposable(
                disposables,
                apiService?.registerDevice(token)?.applySchedulers()?.subscribe({
                    Timber.d("Registered push device: $token")
                }, { error ->
                    if (error is HttpException) {
                        // Registration failures are only logged and never reach the session,
                        // unlike the other requests; for example a 404 is logged as an invalid
                        // token.
                        when (error.code()) {
                            403 ->
                                Timber.w("${error.code()}: You are not allowed to register this device. $error")
                            404 ->
                                Timber.w("${error.code()}: Invalid Push token. $error")
                            else ->
                                Timber.w("${error.code()}: Error registering push device. $error")
                        }
                    } else {
                        Timber.w("An unknown error occurred while registering the push device. $error")
                    }
                })
            )
        }
    }

    /**
     * Only requests started after this call use the new service; subscriptions already made are
     * left as they are.
     */
    fun setApiService(apiService: WelneVanService?) {
        this.apiService = apiService
    }

    /**
     * complete runs only on success; on failure handleError posts an event and complete is never
     * invoked.
     */
    fun clearPushDevices(complete: (() -> Unit)?) {
        ViewUtils.addDisposable(
                disposables,
                apiService?.deleteSessions()
                        ?.applySchedulers()
                        ?.subscribe({
                            complete?.invoke()
                        }, { error ->
                            handleError(error)
                        })
        )
    }

    fun deletePushDevice(token: String, complete: (() -> Unit)?) {
        ViewUtils.addDisposable(
            disposables,
            apiService?.unregisterDevice(token)?.applySchedulers()?.subscribe({
                Timber.d("Deleted push device: $token")
                complete?.invoke()
            }, { error ->
                handleError(error)
            })
        )
    }

    fun fetchStream(streamId: String) {
        ViewUtils.addDisposable(
            disposables,
            apiService?.getStream(streamId)?.applySchedulers()?.subscribe({ stream ->
                if (stream != null) {
                    Timber.d("Active Stream: $stream")
                    session.setStream(stream)
                } else {
                    // A null stream is reported through postMessageUpdate as an error action, not
                    // through postEvent.
                    session.postMessageUpdate(
                            SessionAction.ErrorEvent.SessionStreamNullError(
                                    "The stream fetched from the server was null"))
                }
            }, { error ->
                handleError(error)
            })
        )
    }

    fun fetchCustomer() {
        ViewUtils.addDisposable(
            disposables,
            apiService?.getCustomer()?.applySchedulers()?.subscribe({ customer ->
                if (customer != null) {
                    Timber.d("Customer: $customer")
                    session.setCustomer(customer)
                } else {
                    // A null customer becomes an InvalidResponse failure posted as metadata,
                    // leaving the stored customer unchanged.
                    session.postMetaData(
                            SessionFailure.FailureKind
                            .InvalidResponse("The customer fetched from the server was invalid."))
                }
            }, { error ->
                handleError(error)
            })
        )
    }

    /**
     * sendDeviceToken is not read here; it is handed unchanged to setUserProfile with the fetched
     * profile.
     */
    fun fetchProfile(sendDeviceToken: Boolean?) {
        ViewUtils.addDisposable(
            disposables,
            apiService?.getProfile()?.applySchedulers()?.subscribe({ profile ->
                if (profile != null) {
                    Timber.d("Profile: $profile")
                    session.setUserProfile(profile, sendDeviceToken)
                } else {
                    session.postMetaData(
                            SessionFailure.FailureKind
                            .InvalidResponse("The profile fetched from the server was invalid."))
                }
            }, { error ->
                handleError(error)
            })
        )
    }

    private fun handleHttpError(e: HttpException) {
        // The range is inclusive, so 401, 402, 403 and 404 all count as authentication errors; 400
        // or 500 gives a connection error.
        if (e.code() in 401..404) {
            session.postEvent(CirrusEvents.AUTHENTICATION_ERROR)
        } else {
            session.postEvent(CirrusEvents.CONNECTION_ERROR)
        }
    }

    private fun handleError(error: Throwable) {
        // Logging comes before the mapping, so every failure that reaches here is logged once,
        // whatever its type.
        Timber.e(error)
        when (error) {
            is HttpException -> handleHttpError(error)
            else -> session.postEvent(CirrusEvents.UNKNOWN_ERROR)
        }
    }
}
