/*
 * Publishes the insurance rows of a settings list for the current user's payor plan. Lifecycle
 * events drive it: start subscribes to session metadata, resume shows progress and adds a session
 * alert, and destroy drops the subscription. Every metadata emission rebuilds the rows from
 * session.payorPlan and pushes them into a BehaviorSubject, which hands the latest list to anyone
 * subscribing through getListItems and hides the progress indicator.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.welnevan.androidsdk.data.QueueStatus
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents.SessionAlert
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.settings.view.InsuranceInfoView
import com.welnevan.androidsdk.shared.data.UserProfile
import com.welnevan.androidsdk.coroutines.clearDisposables
import com.welnevan.androidsdk.coroutines.observeOnMainThread
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

class InsuranceInfoPresenterImpl(
    private val mvpView: InsuranceInfoView,
    private var viewLifecycle: Lifecycle?,

    private val session: CirrusSession = SdkSession,
    private val disposables: ArrayList<Disposable> = ArrayList()
) : ListItemPresenter {

    /**
     * Keeps the last published list so that a late subscriber gets it at once; it holds nothing
     * until the first metadata emission.
     */
    private val dataSubject: BehaviorSubject<List<ListItemViewType>> = BehaviorSubject.create()
    private val dataStream: Observable<List<ListItemViewType>> = dataSubject

    init {
        viewLifecycle?.addObserver(this)
    }

    /**
     * Resume only shows progress; it is hidden again only when metadata arrives and items are
     * published.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                subscribeToProfile()
            }
            Lifecycle.Event.ON_RESUME -> {
                resume()
            }
            Lifecycle.Event.ON_DESTROY -> {
                unsubscribe()
            }
            else -> {
            }
        }
    }

    override fun getListItems(): Observable<List<ListItemViewType>> {
        return dataStream
    }

    fun subscribeToProfile() {
        clearDisposables(disposables)
        disposables.add(
            observeOnMainThread(session.observeMetaData())
                .subscribe { onProfileChanged(it) }
        )
    }

    fun unsubscribe() {
        clearDisposables(disposables)
        viewLifecycle = null
    }

    fun resume() {
        mvpView.showProgress(true)
        session.addAlert(SessionAlert())
    }

    /**
     * The emitted profile is not read; the rows come from session state instead.
     */
    private fun onProfileChanged(profile: UserProfile) {
        buildItems()
    }

    private fun publishItems(data: List<ListItemViewType>) {
        dataSubject.onNext(data)
        mvpView.showProgress(false)
    }

    /**
     * With no payor plan an empty list is still published, which also hides the progress
     * indicator.
     */
    private fun buildItems() {
        val plan = session.payorPlan

        val items = mutableListOf<ListItemViewType>()

        if (plan != null) {
            ListItemViewType.INSURANCE_PROVIDER.apply {
                subtitle = plan.payor.name
                items.add(this)
            }

            ListItemViewType.SUBSCRIBER_ID.apply {
                title = plan.payor.subscriberIdDisplayLabel
                // The subscriber id only counts as verified while no stream waits for subscriber verification.
                subtitle =
                    if (session.currentUser?.streams?.find {
                            it.patientQueueStatus?.status == QueueStatus.SUBSCRIBER_VERIFY
                        } == null) {
                        // With subscriberId "A1" and no waiting stream the subtitle is "A1", while
                        // a null or blank id gives "Not Verified"; a null current user or null
                        // streams counts as no waiting stream.
                        if (plan.subscriberId.isNullOrBlank().not()) {
                            plan.subscriberId
                        } else {
                            "Not Verified"
                        }
                    } else {
                        "Not Verified"
                    }
                items.add(this)
            }
        }


        publishItems(items)
    }
}
