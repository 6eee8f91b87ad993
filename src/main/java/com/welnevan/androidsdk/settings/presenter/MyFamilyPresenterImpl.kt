/*
 * Follows the session profile and the family list's clicks while the screen is started. Each
 * profile emission empties and refills the presenter's own mutable list before asking the view to
 * refresh. Taps open a dependent by id, and the add action posts an analytics alert before opening
 * the add screen. Subscriptions are made on ON_START, cleared on ON_STOP and disposed on
 * ON_DESTROY.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents.TrackAnalyticsEventAction
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.settings.view.FamilyView
import com.welnevan.androidsdk.shared.data.Analytics
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

/**
 * Keeps the dependents list that FamilyFragment's adapter holds: the list handed out by
 * getDependents is refilled on every profile emission and the view is asked to redraw it.
 */
internal class MyFamilyPresenterImpl(
    private val view: FamilyView,
    private var lifecycle: Lifecycle?,
    private val session: CirrusSession = SdkSession,
    private val disposables: CompositeDisposable = CompositeDisposable()
) : MyFamilyPresenter {

    /**
     * The list is seeded from the current user so it is filled before ON_START; with no signed-in
     * user it starts empty.
     */
    private val dependents: MutableList<Dependent> =
        session.currentUser?.dependents.orEmpty().toMutableList()

    init {
        lifecycle?.addObserver(this)
    }

    override fun getDependents(): List<Dependent> = dependents

    override fun showListItem(listItemViewType: ListItemViewType) {
        Timber.d("Family list item: $listItemViewType")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        disposables.clear()
        disposables.add(
            session.observeMetaData().startWith(listOfNotNull(session.currentUser))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onProfileLoaded(it) }
        )
        disposables.add(view.getDependentSelections().subscribe { view.openDependent(it.id) })
        // A null click stream means the view offers no add action, so no subscription is made.
        view.getClickEvents()?.let { clicks ->
            disposables.add(clicks.subscribe { onAddDependentClicked() })
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        disposables.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        disposables.dispose()
        lifecycle = null
    }

    private fun onProfileLoaded(profile: UserProfile) {
        // clear and addAll keep the list's identity; assigning a new list would leave holders of
        // the old reference stale.
        dependents.clear()
        dependents.addAll(profile.dependents)
        view.refreshList()
    }

    private fun onAddDependentClicked() {
        // The analytics event goes out on the alert channel before the add-dependent screen opens.
        val event = Analytics.createAnalyticsEvent(
            Analytics.EVENT_DEPENDENT_LINKING,
            Analytics.PAGE_NAME_PATIENT_SETTINGS,
            Analytics.CLICK_TYPE_ADD_MINOR_DEPENDENT_MODAL_TRIGGER
        )
        session.addAlert(TrackAnalyticsEventAction(event))
        view.openAddDependent()
    }
}
