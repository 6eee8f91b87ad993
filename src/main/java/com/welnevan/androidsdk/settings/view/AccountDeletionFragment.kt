/*
 * Runs the account deletion screen. A delete press goes to the presenter, and the presenter
 * answers through the AccountDeletionView callbacks that this fragment implements: show or stop
 * the loading state, log the user out, or show an error. bindViews must run in onCreateView before
 * any callback, because the callbacks use the button and text fields it fills in. While those
 * fields are still null, the callbacks do nothing to the views.
 */
package com.welnevan.androidsdk.settings.view

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.disableView
import com.welnevan.androidsdk.coroutines.enableView
import com.welnevan.androidsdk.coroutines.injectFragment
import com.welnevan.androidsdk.coroutines.logOut
import com.welnevan.androidsdk.coroutines.setScreenTitle
import com.welnevan.androidsdk.databinding.AccountDeletionBinding
import com.welnevan.androidsdk.session.Session
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.presenter.AccountDeletionPresenterImpl
import com.welnevan.androidsdk.settings.presenter.ScopedPresenter
import com.welnevan.androidsdk.widgets.BaseFragment
import timber.log.Timber

class AccountDeletionFragment : BaseFragment(), AccountDeletionView {
    private var progressButton: CircularProgressButton? = null
    private var cancelButton: Button? = null
    private var legalText: TextView? = null
    /**
     * Built when the fragment is constructed, with this fragment as its view and the fragment's
     * lifecycle. Declared var so another ScopedPresenter can be assigned.
     */
    var presenter: ScopedPresenter = AccountDeletionPresenterImpl(this, lifecycle)
    private val session: Session = SdkSession

    private fun bindViews(binding: AccountDeletionBinding) {
        progressButton = binding.deleteButton
        progressButton?.setOnClickListener { onDeleteClick(it) }
        cancelButton = binding.cancelButton
        cancelButton?.setOnClickListener { onCancelClick(it) }
        legalText = binding.legalText
        // The text comes from the session customer. If there is no customer, null is set and the
        // TextView shows nothing.
        legalText?.text = session.customer?.deleteAccountLegalText
    }

    private fun onDeleteClick(v: View) {
        presenter.onDeleteButtonPressed()
    }

    private fun onCancelClick(v: View) {
        // Leaves the screen through the activity's back handling, so no deletion request is sent.
        activity?.onBackPressed()
    }

    private fun onErrorDismiss(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    override fun logOutUser() {
        // requireActivity throws IllegalStateException once the fragment is detached. Catching it
        // keeps a late presenter callback from crashing.
        try {
            requireActivity().logOut(true)
        } catch (e: IllegalStateException) {
            Timber.e("Unable to log out the user!")
        }
    }

    override fun setLoading(loading: Boolean) {
        if (loading) {
            // The loading announcement is made before the animation starts. Cancel stays disabled
            // until setLoading(false) turns it back on.
            progressButton?.announceForAccessibility(getString(R.string.a11y_loading_description))
            progressButton?.startAnimation()
            cancelButton?.disableView()
        } else {
            progressButton?.revertAnimation()
            cancelButton?.enableView()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        injectFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = AccountDeletionBinding.inflate(inflater, container, false)
        bindViews(binding)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setScreenTitle(R.string.semantic_header_delete)
    }

    override fun showErrorAlert(message: String?) {
        try {
            // requireContext throws when the fragment is detached, and that case is only logged. A
            // null message is shown as an empty string.
            AlertDialog.Builder(requireContext(), R.style.AlertDialog).setTitle(getString(R.string.alert_generic))
                .setCancelable(true)
                .setPositiveButton(R.string.add_approval_got_it, this::onErrorDismiss)
                .setMessage(message ?: "").create().show()
        } catch (e: IllegalStateException) {
            Timber.e("Unable to show error alert")
        }
    }
}
