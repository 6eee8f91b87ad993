/*
 * Builds the support-contact list for a SupportInfoView once per ON_START from the session
 * customer. The list is published through a BehaviorSubject that replays the latest value. The
 * presenter does not observe the session, so a changed customer shows only after the next start.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.settings.view.SupportInfoView
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.Observable

class SupportInfoPresenterImpl(
    mvpView: SupportInfoView,
    viewLifecycle: Lifecycle?,
    private val session: CirrusSession = SdkSession
) : ListItemsObserver {

    private val view: SupportInfoView = mvpView
    private var lifecycle: Lifecycle? = viewLifecycle
    private val subject = BehaviorSubject.create<List<ListItemViewType>>()
    private val itemsStream: Observable<List<ListItemViewType>> = subject

    override fun getListItemsSource(): Observable<List<ListItemViewType>> = itemsStream

    init {
        lifecycle?.addObserver(this)
    }

    private fun emit(data: List<ListItemViewType>) {
        subject.onNext(data)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // Only the lifecycle reference is dropped, and the subject is left uncompleted.
        lifecycle = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // Without a customer an empty list is emitted, so subscribers still receive a value.
        session.customer?.let { customer ->
            val items = arrayListOf<ListItemViewType>()
            if (ViewUtils.isNotNullOrBlank(customer.supportEmail)) {
                // Enum entries are single instances, so this subtitle is set on the shared
                // TECHNICAL_SUPPORT constant and seen by every other use of it.
                ListItemViewType.TECHNICAL_SUPPORT.let { itemType ->
                    itemType.subtitle = "Contact Support at ${customer.supportEmail}"
                    items.add(itemType)
                }
            }
            customer.patientConcernHotLine.let {
                // The hotline itself becomes the subtitle. With both contacts set, the list is
                // [TECHNICAL_SUPPORT, REPORT_MEDICAL_CONCERN].
                if (!it.isNullOrBlank()) {
                    ListItemViewType.REPORT_MEDICAL_CONCERN.let { itemType ->
                        itemType.subtitle = customer.patientConcernHotLine
                        items.add(itemType)
                    }
                }
            }
            emit(items)
        } ?: emit(arrayListOf())

    }

}
