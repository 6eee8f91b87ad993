package com.welnevan.androidsdk.coroutines

import androidx.fragment.app.Fragment
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.ErrorType
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.shared.data.Analytics
import retrofit2.HttpException
import timber.log.Timber
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Logs a failed call and tells the session what kind of failure it was: 401-404 an authentication
 * error, other HTTP errors from 405 a connection error, a pinning failure an SSL alert, anything
 * else an unknown error.
 */
fun logError(tag: String, throwable: Throwable, session: CirrusSession = SdkSession) {
    Timber.e(throwable, "$tag: ${throwable.message}")
    when {
        throwable is HttpException && throwable.code() in 401..404 -> session.postEvent(CirrusEvents.AUTHENTICATION_ERROR)
        throwable is HttpException && throwable.code() in 405..599 -> session.postEvent(CirrusEvents.CONNECTION_ERROR)
        throwable is SSLPeerUnverifiedException -> session.addAlert(SessionEvents.SslErrorAction)
        else -> session.postEvent(CirrusEvents.UNKNOWN_ERROR)
    }
}

/** The error screen kind of a session event. */
fun CirrusEvents.toErrorType(): ErrorType = when (this) {
    CirrusEvents.AUTHENTICATION_ERROR, CirrusEvents.INVALID_JWT, CirrusEvents.MISSING_SECRET, CirrusEvents.MISSING_JWT -> ErrorType.AUTHENTICATION
    CirrusEvents.CONNECTION_ERROR -> ErrorType.CONNECTION
    CirrusEvents.LOGGED_OUT -> ErrorType.LOGGED_OUT
    else -> ErrorType.UNKNOWN
}

/** Reports that the screen was shown (page-load analytics event, page name = the screen's class). */
fun Fragment.trackScreenView(session: CirrusSession = SdkSession) {
    val event = Analytics.createAnalyticsEvent(
        Analytics.EVENT_ONBOARDING_PAGE_LOAD,
        pageName = javaClass.simpleName,
        patientType = Analytics.getPatientType(session),
        planId = session.stream?.plan?.id,
        streamId = session.stream?.id
    )
    session.addAlert(SessionEvents.TrackAnalyticsEventAction(event))
}
