/*
 * Runs the add-minor-dependent form: the date picker feeds a birth date, submit clicks from the
 * view trigger the form submit and an analytics alert, and setDependentLinking sends the linking
 * request in a coroutine on the main dispatcher. On success the new dependent streams are
 * subscribed, the session profile is replaced and the view shows success. Failures are routed by
 * type and HTTP code to a view message or a session event. Click subscriptions are rebuilt on each
 * ON_START and, with the coroutine job, torn down on ON_DESTROY.
 */
package com.welnevan.androidsdk.settings.presenter

import android.widget.DatePicker
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.data.DependentLinking
import com.welnevan.androidsdk.data.MinorDependentAPIError
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.network.WelneVanCoroutineServiceInteractor
import com.welnevan.androidsdk.network.SuspendApi
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents.SubscribeStreamsAction
import com.welnevan.androidsdk.session.events.SessionEvents.TrackAnalyticsEventAction
import com.welnevan.androidsdk.settings.view.AddMinorDependentView
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.Analytics
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.androidsdk.shared.data.UserProfile
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.squareup.moshi.JsonAdapter
import io.reactivex.disposables.Disposable
import timber.log.Timber
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import retrofit2.HttpException
import retrofit2.Response

class AddMinorDependentPresenterImpl(
        private val view: AddMinorDependentView,
        private var lifecycle: Lifecycle? = null,
        interactor: SuspendApi? = null,
        private var sharedPrefs: CertPinCallback? = null,
        private val session: CirrusSession = SdkSession,
        private val disposables: ArrayList<Disposable> = ArrayList()
) : DependentDatePresenter {

    private var birthDate: LocalDateTime? = null
    /**
     * Falls back to "18" when there is no current user or it has no maximum age.
     */
    override val maxDependentAgeText: String
        get() = session.currentUser?.maxDependentRegistrationAge?.toString() ?: "18"
    override val selectedDate: LocalDateTime?
        get() = birthDate

    private val job = Job()
    /**
     * Computed once from job, which is why job must be declared above this line.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    private val interactor: SuspendApi by lazy {
        interactor
                ?: WelneVanCoroutineServiceInteractor(service = ApiClient.createService(certPinCallback = sharedPrefs))
    }

    init {
        lifecycle?.addObserver(this)
        lifecycle?.addObserver(this.interactor)
    }

    override fun setDependentLinking(dependentLinkingData: DependentLinking) {
        launch {
            sendDependentLinkingData(dependentLinkingData)
        }
    }

    suspend fun sendDependentLinkingData(dependentLinkingData: DependentLinking) {
        val res = interactor.linkDependent(dependentLinkingData)
        when (res) {
            is ApiResult.Success -> {
                // Must run before setUserProfile: the diff needs the old profile still held as
                // the current user.
                subscribeToNewStreams(session.currentUser, res.data)
                session.setUserProfile(res.data)
                view.showLinkingSuccess()
            }
            is ApiResult.Error -> {
                handleError(res.throwable)
            }
        }
    }

    /**
     * Returns null for a missing response, a missing error body or any parse failure (which is
     * logged). Reading the error body as a string consumes it, so it can be parsed only once.
     */
    private fun parseApiError(response: Response<*>?): MinorDependentAPIError? {
        if (response == null) {
            return null
        }
        try {
            val adapter: JsonAdapter<MinorDependentAPIError> = ApiClient
                    .createMoshi()
                    .adapter(MinorDependentAPIError::class.java)

            return response.errorBody()?.let {
                adapter.fromJson(it.string())
            }
        } catch (e: Exception) {
            Timber.e(e, "Could not parse Minor Dependent API error: %s", e.message)
        }
        return null
    }

    private fun handleHttpError(t: HttpException) {
        view.setInProgress(false)
        Timber.e(t, "Http error code: ${t.code()}")
        // Progress has already been cleared for every branch. The range is inclusive, so 401, 402,
        // 403 and 404 all post an authentication error.
        when (t.code()) {
            in 401..404 -> {
                session.postEvent(CirrusEvents.AUTHENTICATION_ERROR)
            }
            422 -> {
                val error = parseApiError(t.response())
                // When the body cannot be parsed or has no message, the view still gets an empty
                // string.
                view.showLinkingError(error?.meta?.message ?: "")
            }
            else -> {
                session.postEvent(CirrusEvents.UNKNOWN_ERROR)
            }
        }
    }

    /**
     * Failures that are not HTTP errors get the same progress reset as HTTP errors, plus an
     * unknown-error event.
     */
    private fun handleError(t: Throwable) {
        when (t) {
            is HttpException -> {
                handleHttpError(t)
            }
            else -> {
                view.setInProgress(false)
                session.postEvent(CirrusEvents.UNKNOWN_ERROR)
                Timber.e(t)
            }
        }
    }

    fun setBirthDate(date: LocalDateTime?) {
        birthDate = date
    }

    override fun onDateSet(dialog: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // DatePicker months start at zero, so one is added before formatting; the string must
        // match the MM/dd/yyyy pattern below or Joda throws while parsing.
        val date = ViewUtils.formatDate(monthOfYear + 1, dayOfMonth, year)
        setBirthDate(DateTimeFormat.forPattern("MM/dd/yyyy").parseLocalDateTime(date))
        // Stored value and displayed text come from the same string, so they agree.
        view.setBirthDate(date)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // Existing subscriptions are cleared before subscribing again, since ON_START can fire
        // more than once in a lifecycle.
        ViewUtils.clearDisposables(disposables)

        // Each click runs submitForm and then queues the analytics event.
        ViewUtils.addDisposable(disposables, view.submitClicks?.subscribe {
            view.submitForm()

            trackSubmitEvent()
        })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        ViewUtils.clearDisposables(disposables)
        // The view is a non-null val and is not released here.
        lifecycle = null

        // Cancels any linking coroutine still running and makes later launches start already
        // cancelled.
        job.cancel()
    }

    private fun trackSubmitEvent() {
        val analyticsEvent = Analytics.createAnalyticsEvent("product_patient_dependent_linking",
                "patient_settings",
                "add_minor_dependent_submit")
        session.addAlert(TrackAnalyticsEventAction(analyticsEvent))
    }

    private fun subscribeToNewStreams(previous: UserProfile?, profile: UserProfile) {
        // Sends only the ids present in the new profile but not the old one, with duplicates
        // removed: old ids A and B with new ids A, B and C give [C]. With no previous user nothing
        // is subscribed and the error is only logged.
        previous?.let { user ->
            //Get the stream ids of the new profile
            val newStreams = profile.dependents.flatMap { it.streams }.map { it.id }
            //Get the stream ids of the previous profile
            val previousStreams = user.dependents.flatMap { it.streams }.map { it.id }

            //Set action to subscribe to the newly added streams
            session.addAlert(SubscribeStreamsAction((newStreams.toSet() - previousStreams.toSet()).toList()))
        } ?: Timber.e("Error subscribing to new dependent streams, previous user data is null!")
    }
}
