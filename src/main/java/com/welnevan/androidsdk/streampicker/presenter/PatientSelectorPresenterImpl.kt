/*
 * Feeds a patient picker view with the signed-in user's dependents and keeps that list in step
 * with the session while the bound lifecycle is started. On start it seeds the list from the
 * current user and subscribes to view selections, profile metadata, red-dot state and click
 * events; stop disposes those subscriptions, and destroy cancels the coroutine job. Profile
 * updates rebuild the list with a self entry appended, and red-dot updates change flags in place.
 * Every list change is announced through events as PatientListChanged, and selections go back to
 * the session as DependentSelectedAction.
 */
package com.welnevan.androidsdk.streampicker.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.coroutines.addDisposable
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.coroutines.observeOnMain
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.picker.event.PickerEvent
import com.welnevan.androidsdk.picker.view.PatientPickerView
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.SessionState
import com.welnevan.androidsdk.session.events.RedDotUpdate
import com.welnevan.androidsdk.session.events.UserRedDotUpdate
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

class PatientSelectorPresenterImpl(
    private val mvpView: PatientPickerView,
    val session: CirrusSession = SdkSession,
    private var lifecycle: Lifecycle?,
    private val disposables: ArrayList<Disposable> = ArrayList()
) : StreamPickerDataSource, LifecycleObserver, CoroutineScope {
    /**
     * Red-dot flag for the signed-in user, taken from the latest RedDotUpdate and applied to the
     * self entry.
     */
    private var selfRedDot: Boolean = false
    private var currentDependent: Dependent? = null

    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * A PublishSubject replays nothing, so observers that subscribe after start() miss the
     * PatientListChanged it emits.
     */
    private val dataEvents = PublishSubject.create<PickerEvent>()

    override val dependents = ArrayList<Dependent>()

    // Registered last so lifecycle callbacks see fully initialized state
    init {
        lifecycle?.addObserver(this)
    }

    override val events: Observable<PickerEvent>
        get() = dataEvents

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        job.cancel()
        lifecycle = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        session.settings?.refresh()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // Appends without clearing, and emits only when the current user has a dependents list.
        session.currentUser?.dependents?.let {
            dependents.addAll(it)
            dataEvents.onNext(PickerEvent.PatientListChanged)
        }
        subscribeToEvents()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        disposeAll(disposables)
    }

    private fun sendDependentSelected(dependent: Dependent) {
        session.postState(SessionState.DependentSelectedAction(dependent))
    }

    /**
     * Sets the self entry to selfRedDot, then sets each matching list entry to user.redDot and
     * emits one event per match. The self entry is the same object in dependents, so if it matches
     * it ends with user.redDot.
     */
    private fun applyRedDotUpdate(user: UserRedDotUpdate) {
        currentDependent?.let {
            if (it.id == user.userId) {
                it.redDot = selfRedDot
            }
        }

        dependents.filter { user.userId == it.id }
            .forEach { dep ->
                dep.redDot = user.redDot
                dataEvents.onNext(PickerEvent.PatientListChanged)
            }
    }

    private fun applyProfile(userProfile: UserProfile) {
        createSelfDependent(userProfile)
        setDependents(userProfile.dependents)
    }

    private fun applyRedDotState(redDot: RedDotUpdate) {
        // Must be set before the loop, because applyRedDotUpdate reads selfRedDot.
        selfRedDot = redDot.selfRedDot
        redDot.userUpdates.forEach {
            applyRedDotUpdate(it)
        }
    }

    private fun subscribeToEvents() {
        // Clears earlier subscriptions so that calling start again does not stack duplicate
        // handlers.
        disposeAll(disposables)

        disposables.add(mvpView.dependentSelections.subscribe { dependent ->
            sendDependentSelected(dependent)
        })

        disposables.add(session.observeMetaData().observeOnMain().subscribe { user ->
            applyProfile(user)
        })

        disposables.add(
            session.state.observeOnMain().ofType(SessionState.SessionStateChanged::class.java)
                .map { state -> state.redDotUpdate }
                .subscribe { redDot -> applyRedDotState(redDot) }
        )

        // clickEvents may be null, so this goes through addDisposable rather than disposables.add.
        addDisposable(disposables, mvpView.clickEvents?.subscribe {
            session.addAlert(SessionEvents.LoadingState.SessionRefreshAction)
        })
    }

    private fun createSelfDependent(user: UserProfile) {
        currentDependent = Dependent(
            id = user.id,
            fullLegalName = user.fullLegalName,
            initials = user.initials,
            firstName = user.firstName,
            lastName = user.lastName,
            gender = user.gender,
            dob = user.dob,
            allowedTextMessagingStreams = user.streams,
            profileImageUrl = user.profileImageUrl
        ).apply {
            // A null displayFirstName becomes an empty string.
            displayFirstName = user.displayFirstName ?: ""
        }
    }

    private fun setDependents(dependents: List<Dependent>) {
        // Copies the input so that appending the self entry leaves the caller's list untouched.
        val allDependents = ArrayList(dependents)
        currentDependent?.let { allDependents.add(it) }
        this.dependents.clear()
        // A signed-in provider's own entry is filtered, so the provider never appears in the picker.
        this.dependents.addAll(allDependents.filter { it.id != session.getProviderId() })
        dataEvents.onNext(PickerEvent.PatientListChanged)
        // Reports the count after filtering. For example, two dependents plus a self entry whose
        // id equals the provider id leave 2 entries and report true; no dependents and no self
        // entry report false.
        mvpView.setHasDependents(this.dependents.isNotEmpty())
    }
}
