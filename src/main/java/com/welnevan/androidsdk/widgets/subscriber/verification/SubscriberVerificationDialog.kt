/*
 * Collects a subscriber id and hands it to the presenter for a benefit check, then reacts to the
 * ViewEffects the presenter emits. The presenter is built in onCreate, the views in onCreateView,
 * and the effect stream is subscribed in onStart and released in onStop, so effects reach the
 * views only while the dialog is started. onViewEffect maps each effect onto the button animation,
 * the in-progress text, an error alert, an accessibility announcement or dismissal.
 */
package com.welnevan.androidsdk.widgets.subscriber.verification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.hide
import com.welnevan.androidsdk.coroutines.show
import com.welnevan.androidsdk.widgets.subscriberverification.presenter.SubscriberVerificationPresenter
import com.welnevan.androidsdk.widgets.subscriberverification.presenter.SubscriberVerificationPresenterImpl
import com.welnevan.androidsdk.widgets.verify.model.ViewEffect
import com.welnevan.androidsdk.widgets.verify.ui.LabelProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Insurance (subscriber) verification, shown from the queue bar's verify button: the subscriber id is sent for a
 * benefit check, and the stream's benefits frame closes the dialog or shows why it failed.
 */
internal class SubscriberVerificationDialog : DialogFragment(), LabelProvider {
    /**
     * Nullable until onCreate; every use goes through a safe call.
     */
    private var presenter: SubscriberVerificationPresenter? = null
    private val disposables = CompositeDisposable()
    private var subscriberIdInput: EditText? = null
    private var inProgressText: View? = null
    private var verifyButton: CircularProgressButton? = null

    /**
     * The text read out for this dialog by accessibility services.
     */
    override fun getLabel(): String = getString(R.string.subscriber_verification_announcement)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = SubscriberVerificationPresenterImpl(lifecycle, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_subscriber_verification, container, false)
        subscriberIdInput = view.findViewById(R.id.subscriberIdInput)
        inProgressText = view.findViewById(R.id.subscriberVerifyInProgress)
        verifyButton = view.findViewById<CircularProgressButton>(R.id.subscriberVerifyButton).apply {
            // The id is trimmed, so surrounding spaces are not sent.
            setOnClickListener { presenter?.checkBenefits(subscriberIdInput?.text.toString().trim()) }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        presenter?.viewEvents?.observeOn(AndroidSchedulers.mainThread())?.subscribe { onViewEffect(it) }
            ?.let { disposables.add(it) }
    }

    override fun onStop() {
        super.onStop()
        // clear, not dispose, keeps the CompositeDisposable usable, so the next onStart can add a
        // new subscription.
        disposables.clear()
    }

    private fun onViewEffect(effect: ViewEffect) {
        // Finished starts the button's progress animation; StopButtonLoading reverts it and closes
        // the dialog only on success, leaving it open for another try. A WebSocket error shows an
        // alert over the open dialog, and ApiSuccess and Idle change nothing.
        when (effect) {
            is ViewEffect.Accessibility -> view?.announceForAccessibility(effect.announcement)
            is ViewEffect.Finished -> verifyButton?.startAnimation()
            is ViewEffect.ShowVerifyInProgressText -> if (effect.show) inProgressText?.show() else inProgressText?.hide()
            is ViewEffect.StopButtonLoading -> {
                verifyButton?.revertAnimation()
                if (effect.isSuccessful) dismiss()
            }
            is ViewEffect.ShowWebSocketErrorAlert -> AlertDialog.Builder(requireContext())
                .setTitle(R.string.subscriber_verification_error_title)
                .setMessage(effect.errorMessage)
                .setPositiveButton(R.string.subscriber_verification_error_dismiss, null)
                .show()
            is ViewEffect.Dismissed -> dismiss()
            is ViewEffect.ApiSuccess, is ViewEffect.Idle -> Unit
        }
    }

    companion object {
        private const val TAG = "SubscriberVerificationDialog"

        fun show(fragmentManager: FragmentManager) {
            SubscriberVerificationDialog().show(fragmentManager, TAG)
        }
    }
}
