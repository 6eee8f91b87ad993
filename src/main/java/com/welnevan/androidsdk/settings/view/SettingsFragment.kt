/*
 * Shows the top-level settings list and routes row taps to child screens. The presenter emits
 * lists of ListItemViewType, and each list replaces the adapter's data. The fragment passes itself
 * to the adapter as the ListItemView. showListItem either replaces this fragment with a child on
 * the back stack, opens the terms URL, or asks to confirm sign out. The screen title is set on
 * view creation and resume and cleared on stop.
 */
package com.welnevan.androidsdk.settings.view

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.clearScreenTitle
import com.welnevan.androidsdk.coroutines.disposeAll
import com.welnevan.androidsdk.coroutines.isNullOrEmpty
import com.welnevan.androidsdk.coroutines.logOut
import com.welnevan.androidsdk.coroutines.setScreenTitle
import com.welnevan.androidsdk.debug.DebugFragment
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.settings.presenter.ListItemSourcePresenter
import com.welnevan.androidsdk.settings.presenter.SettingsPresenterImpl
import com.welnevan.androidsdk.widgets.BaseFragment
import io.reactivex.disposables.Disposable

class SettingsFragment : BaseFragment(), SettingsListView, ListItemView {
    private val presenter: ListItemSourcePresenter =
        SettingsPresenterImpl(this, lifecycle)
    private val subscriptions: MutableList<Disposable> = mutableListOf()
    private val session: SdkSession = SdkSession
    /**
     * Starts empty and is filled by the first emission from the presenter.
     */
    private val adapter = SettingsListAdapter(this, listOf())

    private val settingsList: RecyclerView
        get() = view?.findViewById<RecyclerView>(R.id.settings_list)!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.settings_layout, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the last list subscription made by subscribe.
        disposeAll(subscriptions)
    }

    override fun onResume() {
        super.onResume()
        setScreenTitle(R.string.screen_title_settings)
    }

    override fun onStop() {
        super.onStop()
        // This fragment is stopped when a child replaces it, so its title does not stay up behind
        // the child screen.
        clearScreenTitle()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        settingsList.adapter = adapter
        settingsList.layoutManager = LinearLayoutManager(context)
        subscribe()
        setScreenTitle(R.string.screen_title_settings)
    }

    fun subscribe() {
        // onViewCreated runs again on return from the back stack. Disposing first keeps only one
        // live subscription.
        disposeAll(subscriptions)
        subscriptions.add(presenter.getListItemSource().subscribe
        { onSettingsItemsChanged(it) })
    }

    private fun showChildFragment(fragment: Fragment) {
        // Swaps the R.id.settings container in the parent manager and records a back stack entry,
        // so Back brings this list back.
        parentFragmentManager.beginTransaction()
            .replace(R.id.settings, fragment, "settings_child_fragment")
            .addToBackStack("settings_child_fragment")
            .commit()
    }

    private fun openTermsOfService() {
        // A blank or missing customer URL falls back to the bundled terms_of_service_url string.
        val url: String? = if (!session.customer?.termsOfServiceUrl.isNullOrEmpty()) {
            session.customer?.termsOfServiceUrl
        } else { getString(R.string.terms_of_service_url) }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun showSignOutDialog() {
        context?.let {
            AlertDialog.Builder(it, R.style.AlertDialog)
                .setTitle(getString(R.string.logout_title)).setCancelable(true)
                .setPositiveButton(R.string.logout_confirm, this::onSignOutConfirmed)
                .setNegativeButton(R.string.logout_cancel, this::onSignOutCancelled)
                .setMessage(getString(R.string.logout_confirm_description)).create().show()
        }
    }

    private fun onSignOutConfirmed(dialog: DialogInterface, i: Int) {
        activity?.let {
            // The activity?.let check means requireActivity is reached only while the fragment is
            // attached.
            requireActivity().logOut()
        }
    }

    private fun onSignOutCancelled(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }

    private fun onSettingsItemsChanged(listItems: List<ListItemViewType>) {
        // The whole list is replaced and every row is rebound.
        adapter.items = listItems
        adapter.notifyDataSetChanged()
    }

    override fun showListItem(type: ListItemViewType) {
        // Any type without a branch is ignored.
        when (type) {
            ListItemViewType.PROFILE -> showChildFragment(ProfileInfoFragment())
            ListItemViewType.MEDICAL -> showChildFragment(MedicalInfoFragment())
            ListItemViewType.INSURANCE -> showChildFragment(InsuranceInfoFragment())
            ListItemViewType.TOS -> openTermsOfService()
            ListItemViewType.FAMILY -> showChildFragment(FamilyFragment())
            ListItemViewType.SIGN_OUT -> showSignOutDialog()
            ListItemViewType.SUPPORT -> showChildFragment(SupportInfoFragment())
            ListItemViewType.DEBUG -> showChildFragment(DebugFragment())
            ListItemViewType.DELETE_MY_ACCOUNT -> showChildFragment(AccountDeletionFragment())
            else -> {}
        }
    }

    companion object
}
