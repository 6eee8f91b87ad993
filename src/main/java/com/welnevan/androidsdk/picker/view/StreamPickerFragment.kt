/*
 * A fragment that lists streams through a StreamPickerAdapter under a navigation header, which
 * carries a settings button, a patient selector and a red dot. The presenter is built with this
 * fragment as its view. Its StreamPickerEvents become the matching adapter notify calls, and the
 * StreamPickerView methods update the header. Header children are looked up in onViewCreated; the
 * find helpers assert that a view exists, so header-touching methods must run only while the view
 * is alive. Subscriptions are made in onStart and disposed in onDestroy. A loading-started alert
 * replaces this screen with settings, and a loading-finished alert adds the patient picker on top.
 */
package com.welnevan.androidsdk.picker.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.welnevan.androidsdk.WelneVan
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.coroutines.hide
import com.welnevan.androidsdk.coroutines.prepareFragment
import com.welnevan.androidsdk.coroutines.show
import com.welnevan.androidsdk.data.User
import com.welnevan.androidsdk.picker.StreamPickerAdapter
import com.welnevan.androidsdk.picker.StreamPickerEvent
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.settings.view.SettingsFragment
import com.welnevan.androidsdk.streampicker.presenter.StreamPickerPresenterImp
import com.welnevan.androidsdk.widgets.BaseFragment
import com.welnevan.androidsdk.widgets.NavigationHeader
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import timber.log.Timber

class StreamPickerFragment(
    private val session: SdkSession = SdkSession
) : BaseFragment(), StreamPickerView {
    private val presenter = StreamPickerPresenterImp(this, session, lifecycle)
    private val adapter = StreamPickerAdapter(presenter.getStreamItems())
    private val subscriptions = ArrayList<Disposable>()
    private var settingsButton: ImageView? = null
    private var patientSelector: ConstraintLayout? = null
    private var patientSelectorIcon: ImageView? = null
    private var redDotShown = false
    override var settingsClicks: Observable<Any>? = null
    override var patientSelectorClicks: Observable<Any>? = null

    /**
     * Read once at construction; false when the session has no customer.
     */
    private var dependentLinkingEnabled = session.customer?.isDependentLinkingEnabled ?: false
    /**
     * Starts false when there is no current user or the user has no dependents, and is updated
     * afterwards only through setHasDependents.
     */
    var hasDependents = session.currentUser?.dependents?.isNotEmpty() ?: false
        private set

    /**
     * Adds the fragment on top instead of replacing this one, so this fragment stays underneath.
     * The fragment's class name serves as both the tag and the back-stack name.
     */
    private fun addFragment(fragment: Fragment) {
        val tag = fragment::class.java.name
        fragment.prepareFragment()
        parentFragmentManager.beginTransaction()
            .add(ResourceIds.fragmentContainer, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    private fun setUpList() {
        findList().layoutManager = LinearLayoutManager(context)
        findList().adapter = adapter
    }

    private fun updatePatientSelectorIcon() {
        // The clicks pass only while the selector is usable, so a selector that becomes usable
        // later (setHasDependents) opens the picker through the subscription already made.
        patientSelectorClicks = patientSelector?.let { RxView.clicks(it) }?.filter { hasDependents || dependentLinkingEnabled }
        // The icon is shown when either condition holds, for example when linking is enabled for a
        // user with no dependents.
        if (hasDependents || dependentLinkingEnabled) {
            patientSelectorIcon?.show()
        } else {
            patientSelectorIcon?.hide()
        }
    }

    private fun setUpSettingsIcon() {
        // When settings are disabled, the button is left as the layout has it and settingsClicks
        // stays null.
        if (WelneVan.enableSettings) {
            settingsButton?.show()
            settingsClicks = settingsButton?.let { RxView.clicks(it) }
        }
    }

    /**
     * The !! throws if this is called before onCreateView or after the view is gone.
     */
    private fun findHeader() = view?.findViewById<NavigationHeader>(ResourceIds.streamPickerHeader)!!

    private fun findList() = view?.findViewById<RecyclerView>(ResourceIds.streamPickerList)!!

    private fun findListHeader() = view?.findViewById<TextView>(ResourceIds.streamPickerListHeader)!!

    private fun onStreamItemEvent(event: StreamPickerEvent) {
        // Positions come straight from the event and must match the presenter's current item list.
        when (event) {
            is StreamPickerEvent.DataChanged -> adapter.notifyDataSetChanged()
            is StreamPickerEvent.ItemInserted -> adapter.notifyItemInserted(event.position)
            is StreamPickerEvent.ItemChanged -> adapter.notifyItemChanged(event.position)
            is StreamPickerEvent.ItemRemoved -> adapter.notifyItemRemoved(event.position)
        }
    }

    private fun replaceWithFragment(fragment: Fragment) {
        fragment.prepareFragment()
        parentFragmentManager.beginTransaction()
            .replace(ResourceIds.fragmentContainer, fragment, "stream_picker_fragment")
            .addToBackStack("stream_picker_fragment")
            .commit()
    }

    private fun subscribe() {
        subscriptions.disposeAll()
        subscriptions.add(
            presenter.getEvents().subscribe { onStreamItemEvent(it) }
        )
        subscriptions.add(
            session.observeAlerts()
                .ofType(SessionEvents.LoadingState::class.java)
                .subscribe {
                    // LoadingStarted swaps in SettingsFragment, while LoadingFinished pushes a
                    // PatientPickerFragment over the current content; other loading states are
                    // only logged.
                    when (it) {
                        is SessionEvents.LoadingState.LoadingStarted -> {
                            replaceWithFragment(SettingsFragment())
                        }
                        is SessionEvents.LoadingState.LoadingFinished -> {
                            addFragment(PatientPickerFragment())
                        }
                        else -> Timber.d("Unhandled Event: $it")
                    }
                }
        )
    }

    override fun showUser(user: User, name: String?) {
        findHeader().setUser(user)
        // A non-null name uses the header string formatted with that name; a null name falls back
        // to the plain list header.
        findListHeader().text = name?.let { context?.getString(SecondaryResourceIds.listHeaderWithName, name) } ?: context?.getString(SecondaryResourceIds.listHeader)
    }

    override fun setHasDependents(value: Boolean) {
        if (!value && !dependentLinkingEnabled) {
            setRedDotVisible(false)
        }
        hasDependents = value
        // The selector icon and a recorded red dot follow the new value.
        updatePatientSelectorIcon()
        // Example: setRedDotVisible(true) with no dependents and linking off records true but
        // hides the dot; a later setHasDependents(true) shows it here.
        if (value && redDotShown) findHeader().redDot?.show()
    }

    override fun setRedDotVisible(value: Boolean) {
        // The request is recorded even when the dot cannot be shown yet, so setHasDependents can
        // show it later.
        redDotShown = value
        if (value && (hasDependents || dependentLinkingEnabled)) {
            findHeader().redDot?.show()
            // Each time the dot is shown, screen readers hear an announcement on the patient
            // selector.
            findHeader().patientSelector?.announceForAccessibility(getString(SecondaryResourceIds.patientSelectorAnnouncement))
        } else {
            findHeader().redDot?.hide()
        }
    }

    override val streamSelections: Observable<String>
        get() = adapter.streamSelections()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout; all view lookup and wiring happen in onViewCreated.
        return inflater.inflate(LayoutIds.streamPickerLayout, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.disposeAll()
    }

    override fun onStart() {
        super.onStart()
        subscribe()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These fields must be filled before updatePatientSelectorIcon and setUpSettingsIcon,
        // which read them.
        settingsButton = findHeader().settings
        patientSelector = findHeader().patientSelector
        patientSelectorIcon = findHeader().patientSelectorIcon
        setUpList()
        updatePatientSelectorIcon()
        setUpSettingsIcon()
    }

    companion object

}
