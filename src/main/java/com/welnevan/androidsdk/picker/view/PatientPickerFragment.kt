/*
 * A fragment that lists dependents through a FamilyAdapter, topped by a header row whose taps are
 * exposed as clickEvents. The view and header are built in onCreateView, and the fragment hands
 * itself to the presenter as its view. onStart makes three subscriptions: presenter events refresh
 * the adapter, a session refresh alert replaces this screen with FamilyFragment, and a
 * dependent-selected state pops the back stack. These subscriptions survive onStop and are
 * disposed only by the next onStart or by onDestroy.
 */
package com.welnevan.androidsdk.picker.view

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.ColorIds
import com.welnevan.androidsdk.DrawableIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.coroutines.colorOf
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.coroutines.findFragmentManager
import com.welnevan.androidsdk.coroutines.hide
import com.welnevan.androidsdk.coroutines.hideKeyboard
import com.welnevan.androidsdk.coroutines.prepareFragment
import com.welnevan.androidsdk.coroutines.setTitleRes
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.databinding.PatientPickerBinding
import com.welnevan.androidsdk.picker.FamilyAdapter
import com.welnevan.androidsdk.picker.event.PickerEvent
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.session.events.SessionEvents
import com.welnevan.androidsdk.session.events.SessionState
import com.welnevan.androidsdk.settings.view.FamilyFragment
import com.welnevan.androidsdk.streampicker.presenter.PatientSelectorPresenterImpl
import com.welnevan.androidsdk.widgets.BaseFragment
import com.welnevan.androidsdk.widgets.DetailsTextView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import com.jakewharton.rxbinding2.view.RxView
import timber.log.Timber

class PatientPickerFragment : BaseFragment(), PatientPickerView {
    private var binding: PatientPickerBinding? = null

    private var recyclerView: RecyclerView? = null
    private var headerView: DetailsTextView? = null

    /**
     * Stays null until setUpViews has built a header, so readers that query it before
     * onCreateView, or while no context is attached, get null.
     */
    override var clickEvents: Observable<Any>? = null

    private var hasDependents = false

    private val session = SdkSession

    /**
     * Built at construction with this fragment as its view and the fragment's lifecycle.
     */
    private val presenter = PatientSelectorPresenterImpl(this, session, lifecycle)
    /**
     * The adapter is built from presenter.dependents; the presenter's list-change events reach it
     * as notifyDataSetChanged in handleEvent.
     */
    private val adapter = FamilyAdapter(presenter.dependents)

    private val subscriptions = ArrayList<Disposable>()

    /**
     * Swaps the container's content and records the swap on the back stack, so Back returns to
     * this picker. With no fragment manager the safe-call chain does nothing.
     */
    private fun replaceFragment(fragment: Fragment) {
        fragment.prepareFragment()
        findFragmentManager()?.beginTransaction()?.replace(ResourceIds.fragmentContainer, fragment, "PatientPickerFragment")
            ?.addToBackStack("PatientPickerFragment")
            ?.commit()
    }

    private fun createHeader(): DetailsTextView? {
        // Returns null when the fragment is not attached, which leaves both headerView and
        // clickEvents unset.
        val context = context ?: return null
        return DetailsTextView(context).apply {
            image?.setImageDrawable(ContextCompat.getDrawable(requireContext(), DrawableIds.headerIcon))
            image?.imageTintList = ColorStateList.valueOf(colorOf(ColorIds.iconTint))
            header?.text = context.getString(SecondaryResourceIds.patientPickerHeader)
            // The details line is hidden, so the header shows only the icon and the header text.
            details?.hide()
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun setUpViews() {
        recyclerView = binding?.recyclerView

        headerView = createHeader().also { header ->
            if (header != null) {
                clickEvents = RxView.clicks(header)
            }
        }

        // The header is given to the adapter before the adapter is attached to the list.
        adapter.headerView = headerView
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(context)
    }

    private fun handleEvent(event: PickerEvent) {
        if (event is PickerEvent.PatientListChanged) {
            adapter.notifyDataSetChanged()
        }
    }

    private fun subscribe() {
        // Drops the previous subscriptions, so a later onStart after onStop does not double every
        // handler.
        subscriptions.disposeAll()

        subscriptions.add(
            presenter.events.subscribe { handleEvent(it) }
        )

        subscriptions.add(
            session.observeAlerts()
                .ofType(SessionEvents.LoadingState::class.java)
                .subscribe {
                    // Only SessionRefreshAction changes the screen; any other loading state is
                    // just logged.
                    when (it) {
                        is SessionEvents.LoadingState.SessionRefreshAction -> replaceFragment(FamilyFragment())
                        else -> Timber.d("Unhandled Event: $it")
                    }
                }
        )

        subscriptions.add(
            session.state
                .ofType(SessionState.DependentSelectedAction::class.java).subscribe {
                    // A selected dependent closes the picker by popping the most recent back-stack
                    // entry.
                    findFragmentManager()?.popBackStack()
                }
        )
    }

    override val dependentSelections: Observable<Dependent>
        get() = adapter.dependentClicks()

    override fun setHasDependents(value: Boolean) {
        hasDependents = value
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = PatientPickerBinding.inflate(inflater, container, false)
        setUpViews()
        return binding?.root
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.disposeAll()
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(SecondaryResourceIds.patientPickerTitle)
    }

    override fun onStart() {
        super.onStart()
        subscribe()
    }

    override fun onStop() {
        super.onStop()
        // The keyboard is hidden whenever the fragment stops being visible.
        hideKeyboard()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same title is set again in onResume, so it is reapplied each time the fragment
        // resumes, not only when its view is created.
        setTitleRes(SecondaryResourceIds.patientPickerTitle)
    }

    companion object
}
