/*
 * Drives the profile settings screen by filling a SettingsView from the session's user profile,
 * tracking field-edit analytics, and sending profile and profile-image saves through a coroutine
 * interactor. Work follows the view lifecycle: ON_START subscribes to profile emissions and to the
 * view's save events, and ON_DESTROY disposes those subscriptions and cancels the coroutine job.
 * Each save event is mapped to an UpdateUserProfile and launched on the main dispatcher. Its
 * outcome goes to the session as a SaveProfileResult, and saveResults re-exposes the session's
 * save stream.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.coroutines.logError
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.network.WelneVanCoroutineServiceInteractor
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.settings.model.SaveProfileResult
import com.welnevan.androidsdk.settings.model.UpdateProfileMapper
import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import com.welnevan.androidsdk.settings.view.SettingsView
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.Analytics
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class ProfileInfoPresenterImpl(mvpView: SettingsView,
                               viewLifecycle: Lifecycle?,
                               private val session: CirrusSession = SdkSession,
                               private val disposables: ArrayList<Disposable> = ArrayList(),
                               interactor: WelneVanCoroutineServiceInteractor? = null,
                               private val sharedPrefs: CertPinCallback? = null
) : ProfileSavePresenter {

    private val view: SettingsView = mvpView
    /**
     * This is the latest profile from the session stream. It stays null until the first emission,
     * and until then the field getters return empty values.
     */
    private var profile: UserProfile? = null
    private var lifecycle: Lifecycle? = viewLifecycle
    /**
     * A SupervisorJob keeps a failed save coroutine from cancelling the others. destroy cancels
     * this job, which also cancels any save still in flight.
     */
    private val job: CompletableJob =
        SupervisorJob()
    override val coroutineContext: CoroutineContext =
        job + Dispatchers.Main

    private val interactor: WelneVanCoroutineServiceInteractor by lazy {
        // Inside this initializer the name refers to the constructor argument, so an injected
        // interactor is used as is. Otherwise one is built over ApiClient with the optional
        // cert-pin callback.
        interactor ?: WelneVanCoroutineServiceInteractor(
            service = ApiClient.createService(
                certPinCallback = sharedPrefs
            )
        )
    }

    init {
        lifecycle?.addObserver(this)
        // Reading this.interactor here forces the lazy value at construction, so the interactor is
        // registered for the same lifecycle events as this presenter.
        lifecycle?.addObserver(this.interactor)
    }

    private fun applyProfile(profile: UserProfile) {
        // The date of birth is parsed and re-formatted through ViewUtils before it reaches the
        // view.
        val birthDate = profile.dob.let {
            val date = ViewUtils.parseDate(it)
            ViewUtils.formatDate(date)
        }

        with(view) {
            setLastName(profile.lastName)
            setFirstName(profile.firstName)
            // Optional text fields fall back to an empty string and list fields to an empty list,
            // so these setters receive non-null values.
            setPreferredFirstName(profile.displayFirstName ?: "")
            setPronouns(profile.pronouns ?: "")

            setGenderIdentity(profile.genderIdentity ?: emptyList())

            setBirthDate(birthDate)

            setZipCode(profile.zipcode)
            setPhoneNumber(profile.phone)
            setGender(profile.gender)
            setRaceOrEthnicity(profile.raceOrEthnicity ?: emptyList())

            // A null flag leaves setMarketingMessagesEnabled uncalled, keeping the view's current state.
            profile.agreeToMarketingPush?.let {
                view.setMarketingMessagesEnabled(it)
            }
        }
    }

    private fun trackClick(clickType: String) {
        val event = Analytics.createAnalyticsEvent(
            clickType = clickType,
            eventName = "product_patient_settings_click"
        )
        session.addAlert(SessionEvents.TrackAnalyticsEventAction(event))
    }

    /**
     * The profile is cached for the getters before the view is filled, and then the whole profile
     * is handed to showUserProfile.
     */
    private fun onProfileLoaded(profile: UserProfile) {
        this.profile = profile
        applyProfile(profile)
        view.showUserProfile(profile)
    }

    /**
     * Each save event launches its own coroutine, and saves are not queued, so two quick saves can
     * be in progress at the same time.
     */
    private fun onProfileUpdateRequested(event: UpdateUserProfile) = launch {
        updatePatientProfile(event)
    }

    override fun onFieldEdit(field: UserProfile.Field) {
        // Only these four fields produce an analytics click. For example, PRONOUNS sends
        // settings_change_pronouns, while any other field yields null and nothing is tracked.
        val event = when (field) {
            UserProfile.Field.DISPLAY_FIRST_NAME -> "settings_change_display_name"
            UserProfile.Field.PRONOUNS -> "settings_change_pronouns"
            UserProfile.Field.GENDER_IDENTITY -> "settings_change_gender_identity"
            UserProfile.Field.RACE_OR_ETHNICITY -> "settings_change_race_or_ethnicity"
            else -> null
        }
        event?.let(::trackClick)
    }

    /**
     * On success, the profile returned by the interactor replaces the session's profile before
     * Success is reported. On error, a Failure carrying the throwable's message, which may be
     * null, is reported and the error is logged.
     */
    suspend fun updatePatientProfile(event: UpdateUserProfile) {
        when (val result = interactor.updatePatientProfile(event)) {
            is ApiResult.Success -> {
                session.setUserProfile(result.data)
                session.onProfileSaved(SaveProfileResult.Success)
            }
            is ApiResult.Error -> {
                session.onProfileSaved(SaveProfileResult.Failure(result.throwable.message))
                logError("ProfileInfoPresenterImpl", result.throwable, session)
            }
        }
    }

    /**
     * Result handling matches updatePatientProfile, but the request is an image upload from a
     * local path.
     */
    suspend fun updatePatientProfileImage(path: String) {
        when (val result = interactor.updatePatientProfileImage(path)) {
            is ApiResult.Success -> {
                session.setUserProfile(result.data)
                session.onProfileSaved(SaveProfileResult.Success)
            }
            is ApiResult.Error -> {
                session.onProfileSaved(SaveProfileResult.Failure(result.throwable.message))
                logError("ProfileInfoPresenterImpl", result.throwable, session)
            }
        }
    }

    /**
     * Returns an empty list until a profile has been loaded.
     */
    override fun getFieldValues(field: UserProfile.Field): List<String> =
        profile?.getListValueForField(field) ?: emptyList()

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // Subscriptions are disposed before the job is cancelled. After this, any coroutine
        // launched in this scope is cancelled immediately.
        ViewUtils.clearDisposables(disposables)
        lifecycle = null
        job.cancel()
    }

    /**
     * Returns an empty string when no profile has loaded yet.
     */
    override fun getFieldValue(field: UserProfile.Field): String = profile?.getValueForField(field) ?: ""

    override val saveResults: Observable<SaveProfileResult> get() = ViewUtils.observeOnMain(session.observeProfileSaves())

    override fun onValueChanged(path: String) {
        // Only an empty path is rejected, so a blank but non-empty path still goes to the upload.
        if(path.isNotEmpty()){
            launch {
                updatePatientProfileImage(path)
            }
        } else {
            // No image path was selected
            view.showError(SecondaryResourceIds.otherIdLowerV0)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // The subscriptions of an earlier start are disposed first, so one edit is saved once;
        // these stay active until the next start or destroy clears them.
        ViewUtils.clearDisposables(disposables)
        with(disposables) {
            // startWith emits the session's current user first when there is one, so the view
            // fills at once instead of waiting for the next metadata emission. With no current
            // user, only later emissions arrive.
            add(
                    ViewUtils.applySchedulers(session.observeMetaData().startWith(listOfNotNull(session.currentUser)))
                            .subscribe { onProfileLoaded(it) }
            )

            // UpdateProfileMapper turns each save event from the view into an UpdateUserProfile
            // request.
            add(
                    view.getSaveEvents()
                            .map(UpdateProfileMapper())
                            .subscribe { onProfileUpdateRequested(it) }
            )
        }
    }
}
