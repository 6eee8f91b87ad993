/*
 * Shows the family screen: a RecyclerView of dependents and an add-dependent button, wired to a
 * MyFamilyPresenter created with this fragment as its FamilyView. Through the FamilyView methods,
 * the fragment exposes add-button clicks and dependent selections as Observables and takes
 * navigation and refresh calls. The presenter and adapter are built in field initializers before
 * any view exists. The views are bound in onCreateView and configured in onViewCreated. Navigation
 * replaces the settings container with a child fragment and adds it to the back stack.
 */
package com.welnevan.androidsdk.settings.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.RxView
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.picker.FamilyAdapter
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.coroutines.views.ListItemRowView
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.databinding.FamilyBinding
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.presenter.MyFamilyPresenter
import com.welnevan.androidsdk.settings.presenter.MyFamilyPresenterImpl
import com.welnevan.androidsdk.widgets.BaseFragment
import io.reactivex.Observable

internal class FamilyFragment : BaseFragment(), FamilyView {
    private lateinit var familyRecyclerView: RecyclerView

    private lateinit var addDependentButton: Button
    /**
     * Stays null until onViewCreated stores the add button's clicks, so getClickEvents returns
     * null before the view exists.
     */
    private var clickEvents: Observable<Any>? = null

    private val session: CirrusSession = SdkSession
    /**
     * Property initializers run top to bottom, so this line must stay above the adapter, which
     * reads presenter.getDependents() while it is built.
     */
    private val presenter: MyFamilyPresenter = MyFamilyPresenterImpl(this, lifecycle)
    private val adapter = FamilyAdapter(presenter.getDependents())
    /**
     * Read once when the fragment is constructed, and a null customer counts as disabled. A later
     * change in the session does not update the button.
     */
    private var dependentLinkingEnabled: Boolean = session.customer?.isDependentLinkingEnabled ?: false

    /**
     * The same tag names both the fragment and the back-stack entry, so Back pops the child and
     * shows this screen again.
     */
    private fun showChildFragment(fragment: Fragment) {
        ViewUtils.register(fragment)
        parentFragmentManager.beginTransaction()
            .replace(ResourceIds.settingsContainer, fragment, "settings_child_fragment")
            .addToBackStack("settings_child_fragment")
            .commit()
    }

    private fun updateAddButton() {
        // Reading a lateinit property before onCreateView assigns it would throw, so the
        // visibility change is skipped until the button is bound.
        if (hasAddButton()) {
            if (dependentLinkingEnabled) {
                ViewUtils.show(addDependentButton)
            } else {
                ViewUtils.hide(addDependentButton)
            }
        }
    }

    private fun hasAddButton(): Boolean {
        return this::addDependentButton.isInitialized
    }

    private fun setupAdapter() {
        // Needs an attached context, because requireContext throws otherwise.
        adapter.addFooter(ListItemRowView(requireContext()))
    }

    fun setClickEvents(clickEvents: Observable<Any>?) {
        this.clickEvents = clickEvents
    }

    override fun getClickEvents(): Observable<Any>? {
        return clickEvents
    }

    override fun refreshList() {
        adapter.notifyDataSetChanged()
    }

    override fun openAddDependent() {
        showChildFragment(AddDependentFragment())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        rootView: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // The binding is not attached to the container. The qualified this is needed because the
        // binding's own addDependentButton property shadows the fragment's field inside run.
        FamilyBinding.inflate(inflater, rootView, false).run {
            familyRecyclerView = familyRecycler
            this@FamilyFragment.addDependentButton = addDependentButton
            return root
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        familyRecyclerView.layoutManager = LinearLayoutManager(view.context)
        familyRecyclerView.adapter = adapter

        // The click stream can exist only after the button is bound in onCreateView.
        setClickEvents(RxView.clicks(addDependentButton))

        setupAdapter()
        // Runs after binding, so hasAddButton is true here, and the button is shown or hidden from
        // the flag read at construction.
        updateAddButton()
        ViewUtils.setupToolbar(this, SecondaryResourceIds.myFamilyTitle)
    }

    override fun getDependentSelections(): Observable<Dependent> {
        return adapter.dependentClicks()
    }

    override fun openDependent(id: String) {
        showChildFragment(DependentProfileFragment.create(id))
    }
}
