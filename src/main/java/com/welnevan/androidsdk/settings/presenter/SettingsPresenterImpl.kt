/*
 * Produces the settings list for a SettingsListView by rebuilding it on each profile emission from
 * the session. The entries depend on the session customer, the payor plan, whether the profile has
 * dependents, and the WelneVan feature flags. Lifecycle callbacks arrive through onStateChanged,
 * where ON_START resubscribes and ON_DESTROY disposes the subscription. Each built list is pushed
 * into a BehaviorSubject, so a late subscriber gets the latest list at once.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import timber.log.Timber
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.settings.view.SettingsListView
import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.ArrayList

/**
 * Rebuilds the settings item list on every profile emission from the session customer, payor plan
 * and WelneVan flags.
 */
class SettingsPresenterImpl(mvpView: SettingsListView,
                            viewLifecycle: Lifecycle?,
                            private val session: CirrusSession = SdkSession,
                            private val disposables: ArrayList<Disposable> = ArrayList()
): ListItemSourcePresenter {

    private val view: SettingsListView = mvpView
    private var lifecycle: Lifecycle? = viewLifecycle
    /**
     * The BehaviorSubject keeps the most recent list and replays it to each new subscriber, while
     * itemsStream exposes it only as an Observable.
     */
    private val subject = BehaviorSubject.create<List<ListItemViewType>>()
    private val itemsStream: Observable<List<ListItemViewType>> = subject

    override fun getListItemSource(): Observable<List<ListItemViewType>> = itemsStream

    init {
        lifecycle?.addObserver(this)
    }

    /**
     * The order of the add calls fixes the list order. For example, with no customer, no payor
     * plan, no dependents and all flags off, the list is [TOS, APP_VERSION].
     */
    private fun buildItems(hasDependents: Boolean) {
        val items = arrayListOf<ListItemViewType>()
        session.customer?.let { customer ->
            if (customer.isPatientSettingsVisible == true) {
                // These two rows appear only when the flag is exactly true, so a null flag hides
                // them just as false does.
                items.add(ListItemViewType.PROFILE)
                items.add(ListItemViewType.MEDICAL)
            }

            // Support is shown when either a support e-mail or a concern hotline is set
            customer.supportEmail.let {
                // A blank e-mail counts as unset, and the hotline must be both non-null and
                // non-blank, so SUPPORT is added at most once.
                if (it.isNullOrBlank())
                    customer.patientConcernHotLine?.let {
                        if (it.isNotBlank()) {
                            items.add(ListItemViewType.SUPPORT)
                        }
                    }
                else
                    items.add(ListItemViewType.SUPPORT)
            }
        }
        session.payorPlan?.let { items.add(ListItemViewType.INSURANCE) }
        items.add(ListItemViewType.TOS)
        if(hasDependents) {
            items.add(ListItemViewType.FAMILY)
        }
        with (WelneVan) {
            if (enableUserLogOut) {
                items.add(ListItemViewType.SIGN_OUT)
            }
            if (enableDebugFragmentInSettings) {
                items.add(ListItemViewType.DEBUG)
            }
            items.add(ListItemViewType.APP_VERSION)
            if (enableAccountDeletion) {
                items.add(ListItemViewType.DELETE_MY_ACCOUNT)
            }
        }

        subject.onNext(items)
    }

    private fun onProfileLoaded(profile: UserProfile) {
        buildItems(profile.dependents.isNotEmpty())
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event) {
            // With no ON_STOP case, the profile subscription stays active until the next start or
            // destroy.
            Lifecycle.Event.ON_START -> subscribeProfile()
            Lifecycle.Event.ON_DESTROY -> release()
            else -> Timber.d("Lifecycle Event: ${event.name}")
        }
    }

    fun subscribeProfile() {
        // Clearing the earlier subscription first keeps repeated starts from leaving several
        // subscribers that each rebuild the list.
        ViewUtils.clearDisposables(disposables)
        with(disposables) {
            add(
                    ViewUtils.applySchedulers(session.observeMetaData().startWith(listOfNotNull(session.currentUser)))
                            .subscribe { onProfileLoaded(it) }
            )
        }
    }

    fun release() {
        lifecycle = null
        // The subject is not completed here, so it still holds the last list.
        ViewUtils.clearDisposables(disposables)
    }

}
