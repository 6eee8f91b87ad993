/*
 * Presents the patient's medical fields and saves edits one field at a time. On start it
 * subscribes to the session's profiles, seeded with the current user, to fill the view. It also
 * subscribes to the view's save events; UpdateProfileMapper turns each into an update body that
 * the interactor sends in a main-dispatcher coroutine. A success stores the returned profile and
 * posts Success, an error posts Failure, and getSaveResults relays both on the main thread.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.network.ApiClient
import com.welnevan.androidsdk.network.WelneVanCoroutineServiceInteractor
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.model.SaveProfileResult
import com.welnevan.androidsdk.settings.model.UpdateProfileMapper
import com.welnevan.androidsdk.settings.model.UpdateUserProfile
import com.welnevan.androidsdk.settings.view.MedicalInfoView
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

/**
 * Shows the patient's medical fields from the session profile and saves each edit with PUT profile;
 * the outcome reaches the view through the session's profile saves.
 */
internal class MedicalInfoPresenterImpl(
    private val view: MedicalInfoView,
    private var lifecycle: Lifecycle?,
    private val session: CirrusSession = SdkSession,
    interactor: WelneVanCoroutineServiceInteractor? = null,
    private val sdkCertSharedPrefs: CertPinCallback? = null,
    private val disposables: CompositeDisposable = CompositeDisposable()
) : SaveProfilePresenter {

    /**
     * A SupervisorJob keeps one failed save from cancelling the others or the scope.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main
    private var profile: UserProfile? = null

    /**
     * The value is lazy, but init reads it whenever a lifecycle is given, so in that case it is
     * built at construction. An injected interactor takes precedence over a newly created service.
     */
    private val interactor: WelneVanCoroutineServiceInteractor by lazy {
        interactor ?: WelneVanCoroutineServiceInteractor(
            service = ApiClient.createService(certPinCallback = sdkCertSharedPrefs)
        )
    }

    init {
        lifecycle?.addObserver(this)
        // The interactor observes the same lifecycle as this presenter.
        lifecycle?.addObserver(this.interactor)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // Clearing first lets a repeated ON_START resubscribe without doubling the subscriptions.
        disposables.clear()
        disposables.add(
            session.observeMetaData().startWith(listOfNotNull(session.currentUser))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onProfileLoaded(it) }
        )
        // Each save event starts its own coroutine, so several edits can be in flight at once and
        // their results may arrive in any order.
        disposables.add(
            view.getSaveEvents()
                .map(UpdateProfileMapper())
                .subscribe { launch { updatePatientProfile(it) } }
        )
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        disposables.dispose()
        lifecycle = null
        job.cancel()
    }

    private fun onProfileLoaded(profile: UserProfile) {
        this.profile = profile
        view.setPcp(profile.getValueForField(UserProfile.Field.MED_PCP))
        view.setConditions(getFieldValue(UserProfile.Field.MED_HISTORY))
        view.setAllergies(getFieldValue(UserProfile.Field.MED_ALLERGIES))
        view.setPrescriptions(getFieldValue(UserProfile.Field.MED_MEDICATIONS))
    }

    private suspend fun updatePatientProfile(update: UpdateUserProfile) {
        when (val result = interactor.updatePatientProfile(update)) {
            is ApiResult.Success -> {
                // With SdkSession, a non-null returned profile also flows back through
                // observeMetaData into onProfileLoaded, which refreshes the fields shown.
                session.setUserProfile(result.data)
                session.onProfileSaved(SaveProfileResult.Success)
            }
            is ApiResult.Error -> {
                Timber.e(result.throwable, "Medical info could not be saved")
                session.onProfileSaved(SaveProfileResult.Failure(result.throwable.message))
            }
        }
    }

    override fun getSaveResults(): Observable<SaveProfileResult> =
        session.observeProfileSaves().observeOn(AndroidSchedulers.mainThread())

    /**
     * A missing profile or field reads as an empty string; the list variant returns an empty list.
     */
    override fun getFieldValue(field: UserProfile.Field): String = profile?.getValueForField(field) ?: ""

    override fun getFieldValues(field: UserProfile.Field): List<String> =
        profile?.getListValueForField(field) ?: emptyList()
}
