/*
 * Shows and edits one dependent's profile, chosen by the id passed to onPrimaryValueEdited. On
 * each resume it subscribes to three streams: session metadata, the view's save events and the
 * session's save results. Metadata emissions bind the matching dependent to the view. Save events
 * become UpdateUserProfile requests sent through the interactor in coroutines on the main
 * dispatcher. Request outcomes go to the session through onProfileSaved and alerts, and the view
 * hears of save results only through the observeProfileSaves stream, so the dependent id must be
 * set before a profile is bound or a save is sent.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.network.WelneVanCoroutineServiceInteractor
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents.SessionAlert
import com.welnevan.androidsdk.settings.model.SaveProfileResult
import com.welnevan.androidsdk.settings.model.UpdateProfileMapper
import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import com.welnevan.androidsdk.settings.view.ProfileView
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.androidsdk.shared.data.UserProfile
import com.welnevan.androidsdk.coroutines.clearDisposables
import com.welnevan.androidsdk.coroutines.formatDate
import com.welnevan.androidsdk.coroutines.logError
import com.welnevan.androidsdk.coroutines.observeOnMainThread
import com.welnevan.androidsdk.coroutines.parseDate
import io.reactivex.disposables.Disposable
import timber.log.Timber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class DependentProfilePresenterImpl(
    private val mvpView: ProfileView,
    private var viewLifecycle: Lifecycle?,
    private val session: CirrusSession = SdkSession,
    private val disposables: ArrayList<Disposable> = ArrayList(),
    interactor: WelneVanCoroutineServiceInteractor? = null,
    private val sharedPrefs: CertPinCallback? = null,

    ) : ProfileEditPresenter {

    /**
     * Coroutines started with launch run on the main thread under the SupervisorJob, so one failed
     * request does not cancel the others, and destroy cancels every request still running.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Null until onPrimaryValueEdited is called; while it is null, save events are dropped and
     * image uploads show the failure message instead.
     */
    private var dependentId: String? = null

    fun getDependentId(): String? = dependentId

    override fun onPrimaryValueEdited(primaryValue: String?) {
        dependentId = primaryValue
    }

    /**
     * An empty path, or no dependent id yet, shows the save failure message instead of starting an
     * upload.
     */
    override fun onSecondaryValueEdited(path: String) {
        if (getDependentId() == null || path.length <= 0) {
            mvpView.showError(SecondaryResourceIds.profileSaveFailed)
        } else getDependentId()?.let { updateDependentProfileImage(it, path) }
    }

    // Without an injected interactor, one is built on a service that uses the cert pinning callback.
    private val interactorLazy = lazy {
        interactor ?: WelneVanCoroutineServiceInteractor(
            service = ApiClient.createService(certPinCallback = sharedPrefs)
        )
    }

    private val interactor: WelneVanCoroutineServiceInteractor
        get() = interactorLazy.value

    private val job = SupervisorJob()
    /**
     * The last dependent bound to the view; getFieldValue and getFieldValues read from it and stay
     * empty until a matching profile arrives.
     */
    private var currentDependent: Dependent? = null

    /**
     * Must stay below the interactorLazy declaration, because reading interactor here forces the
     * lazy and its backing field would not be initialised yet otherwise; registering the
     * interactor ties it to the same lifecycle as this presenter.
     */
    init {
        viewLifecycle?.addObserver(this)
        viewLifecycle?.addObserver(this.interactor)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        subscribeToProfile()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        clearDisposables(disposables)
        viewLifecycle = null
        job.cancel()
    }

    private fun subscribeToProfile() {
        // Cleared first so that repeated resumes do not stack duplicate subscriptions on the same
        // streams.
        clearDisposables(disposables)

        // startWith puts the current user ahead of later metadata so the form fills at once; with
        // no current user the list is empty and only later emissions arrive.
        disposables.add(
            observeOnMainThread(session.observeMetaData().startWith(listOfNotNull(session.currentUser)))
                .subscribe { onProfileLoaded(it) }
        )
        // Each save event from the view is mapped to an UpdateUserProfile and sent for the current
        // dependent id.
        disposables.add(
            mvpView.getSaveEvents()
                .map(UpdateProfileMapper())
                .subscribe { onProfileUpdated(it) }
        )
        disposables.add(
            observeOnMainThread(session.observeProfileSaves())
                .subscribe { onSaveProfileResult(it) }
        )
    }

    /**
     * Success reports SaveProfileResult.Success to the session and adds an alert; an error reports
     * a Failure carrying the throwable's message and logs it, and neither path touches the view
     * directly.
     */
    private fun updateDependentProfile(id: String, profile: UpdateUserProfile) {
        launch {
            when (val response = interactor.updateDependentProfile(id, profile)) {
                is ApiResult.Success -> {
                    session.onProfileSaved(SaveProfileResult.Success)
                    session.addAlert(SessionAlert())
                }
                is ApiResult.Error -> {
                    session.onProfileSaved(SaveProfileResult.Failure(response.throwable.message))
                    logError(
                        "DependentProfilePresenterImpl",
                        response.throwable,
                        session = session
                    )
                }
            }
        }
    }

    /**
     * Unlike a profile save, success here only adds an alert and reports no SaveProfileResult, so
     * no success message reaches the view; errors report a Failure but are not logged.
     */
    private fun updateDependentProfileImage(id: String, image: String) {
        launch {
            when (val response = interactor.updateDependentProfileImage(id, image)) {
                is ApiResult.Success -> {
                    session.addAlert(SessionAlert())
                }
                is ApiResult.Error -> {
                    session.onProfileSaved(SaveProfileResult.Failure(response.throwable.message))
                }
            }
        }
    }

    /**
     * Binds only dependents whose id equals dependentId. With no match the screen keeps what it
     * showed, and if several match each is bound in turn, leaving the last as current.
     */
    private fun onProfileLoaded(profile: UserProfile) {
        profile.dependents
            .filter { it.id == getDependentId() }
            .forEach { bindDependent(it) }
    }

    private fun bindDependent(dependent: Dependent) {
        currentDependent = dependent

        // The stored birth date is parsed and reformatted before display rather than shown as
        // stored.
        val parsedDate = parseDate(dependent.dob)

        val formatted = formatDate(parsedDate)

        mvpView.showUser(dependent)
        mvpView.showFirstName(dependent.firstName)
        mvpView.showLastName(dependent.lastName)
        mvpView.showBirthDate(formatted)
        mvpView.showGender(dependent.gender.orEmpty())
        mvpView.showPcp(dependent.pcp)
        mvpView.showAllergies(dependent.allergies)
        mvpView.showMedication(dependent.medications)
        mvpView.showHistory(dependent.history)
    }

    private fun onProfileUpdated(profile: UpdateUserProfile) {
        getDependentId()?.let {
            updateDependentProfile(
                it,
                profile
            )
        }
    }

    /**
     * Both outcomes go through showError, which here only picks the message id; any other result
     * type is just logged.
     */
    private fun onSaveProfileResult(savedResult: SaveProfileResult) {
        when (savedResult) {
            is SaveProfileResult.Failure -> mvpView.showError(SecondaryResourceIds.profileSaveFailed)
            is SaveProfileResult.Success -> mvpView.showError(SecondaryResourceIds.profileSaveSucceeded)
            else -> Timber.d("SaveProfileResult event: $savedResult, was not handled.")
        }
    }

    /**
     * Returns an empty string when no dependent is bound or it has no value for the field.
     */
    override fun getFieldValue(field: UserProfile.Field): String {
        return currentDependent?.getValueForField(field) ?: ""
    }

    /**
     * Yields an empty list or a single value, never more than one.
     */
    override fun getFieldValues(field: UserProfile.Field): List<String> =
        listOfNotNull(currentDependent?.getValueForField(field))
}
