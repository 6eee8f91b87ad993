/*
 * Shows four medical profile fields (pcp, history, medications, allergies) as tappable detail
 * rows. Tapping a row opens an EditFieldDialog filled from the presenter's current value. The
 * dialog's onSave pushes a SaveProfileEvent into a subject that getSaveEvents exposes. The
 * lifecycle callbacks must run in order: onCreateView binds the views, onViewCreated creates the
 * presenter, and onActivityCreated subscribes to its save results. Those results then drive the
 * progress bar and the toasts until onDestroy disposes the subscription.
 */
package com.welnevan.androidsdk.settings.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.databinding.MedicalInfoBinding
import com.welnevan.androidsdk.settings.model.SaveProfileEvent
import com.welnevan.androidsdk.settings.model.SaveProfileResult
import com.welnevan.androidsdk.settings.presenter.MedicalInfoPresenterImpl
import com.welnevan.androidsdk.settings.presenter.ProfileFieldPresenter
import com.welnevan.androidsdk.settings.presenter.SaveProfilePresenter
import com.welnevan.androidsdk.shared.certpinning.SdkCertSharedPrefs
import com.welnevan.androidsdk.shared.data.UserProfile
import com.welnevan.androidsdk.widgets.BaseFragment
import com.welnevan.androidsdk.widgets.DetailsTextView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import timber.log.Timber

internal class MedicalInfoFragment : BaseFragment(),
    MedicalInfoView,
    EditFieldDialog.ProfileFieldListener
{

    // These stay null until bindViews runs, and while they are null the view setters below do
    // nothing.
    private var pcpView: DetailsTextView? = null
    private var conditionsView: DetailsTextView? = null
    private var prescriptionsView: DetailsTextView? = null
    private var allergiesView: DetailsTextView? = null
    private var progressBar: ProgressBar? = null

    // Null until onViewCreated, so taps before then open no dialog and onActivityCreated
    // subscribes only if it has been set.
    private var presenter: SaveProfilePresenter? = null

    private lateinit var binding: MedicalInfoBinding

    // A PublishSubject delivers only the events sent after a subscriber attaches, so a save made
    // before the subscription is lost.
    private val saveEvents: PublishSubject<SaveProfileEvent> = PublishSubject.create()
    // Holds the disposables from onActivityCreated, which onDestroy releases together.
    private val subscriptions = ArrayList<Disposable>()

    private fun showProgress(isInProgress: Boolean) {
        if (isInProgress) {
            // Loading is announced for accessibility services before the bar becomes visible.
            progressBar?.announceForAccessibility(getString(SecondaryResourceIds.loading))
            progressBar?.let { ViewUtils.show(it) }
        } else {
            progressBar?.let { ViewUtils.hide(it) }
        }
    }

    private fun bindViews(binding: MedicalInfoBinding?) {
        binding?.apply {
            pcpView = pcpDetails
            conditionsView = conditionsDetails
            prescriptionsView = prescriptionsDetails
            allergiesView = allergiesDetails
            progressBar = saveProgress
            setClickListeners()
        }
    }

    private fun handleSaveResult(result: SaveProfileResult) {
        // InProgress shows the bar. Success and Failure both hide it and then show a toast. Any
        // other result is only logged.
        when (result) {
            is SaveProfileResult.InProgress -> showProgress(true)
            is SaveProfileResult.Success -> {
                showProgress(false)
                showSaveSuccess()
            }
            is SaveProfileResult.Failure -> {
                showProgress(false)
                showError(result.message)
            }
            else -> Timber.d("Unhandled event: $result")
        }
    }

    private fun setClickListeners() {
        // Function references must match View.OnClickListener's (View) -> Unit shape, which is why
        // each handler takes a view parameter it does not read.
        pcpView?.setOnClickListener(::onPcpClicked)
        conditionsView?.setOnClickListener(::onConditionsClicked)
        allergiesView?.setOnClickListener(::onAllergiesClicked)
        prescriptionsView?.setOnClickListener(::onPrescriptionsClicked)
    }

    private fun onPcpClicked(view: View) {
        openEditDialog(UserProfile.Field.MED_PCP)
    }

    private fun onConditionsClicked(view: View) {
        openEditDialog(UserProfile.Field.MED_HISTORY)
    }

    private fun onAllergiesClicked(view: View) {
        openEditDialog(UserProfile.Field.MED_ALLERGIES)
    }

    private fun onPrescriptionsClicked(view: View) {
        openEditDialog(UserProfile.Field.MED_MEDICATIONS)
    }

    private fun openEditDialog(field: UserProfile.Field) {
        // Mutable properties cannot be smart-cast, so they are copied into locals before the null
        // check.
        val context: Context? = context
        val presenter: ProfileFieldPresenter? = presenter

        if (context != null && presenter != null) {
            // This fragment is the dialog's listener, so saves come back through onSave and edits
            // through onFieldChanged.
            EditFieldDialog(context, field, this).apply {
                setTitle(field.getTitle())
                setValueAndHint(
                        presenter.getFieldValue(field),
                        field.getTitle()
                )
            }.create().apply {
                show()
            }
        }
    }

    private fun showError(error: String?) {
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    }

    override fun setPcp(pcp: String?) {
        pcpView?.details?.text = pcp
    }

    override fun setConditions(conditions: String) {
        conditionsView?.details?.text = conditions
    }

    override fun setAllergies(allergies: String) {
        allergiesView?.details?.text = allergies
    }

    override fun setPrescriptions(prescriptions: String) {
        prescriptionsView?.details?.text = prescriptions
    }

    override fun getSaveEvents(): Observable<SaveProfileEvent> {
        return saveEvents
    }

    override fun onSave(field: UserProfile.Field, newValue: String?, newState: Boolean?, newValueList: List<String>?) {
        // Only the field and the text value are forwarded. newState and newValueList are dropped.
        saveEvents.onNext(SaveProfileEvent(field, newValue))
    }

    override fun onFieldChanged(field: UserProfile.Field) {
        // Edits in progress are only logged, and nothing is saved until onSave.
        Timber.d("onEdit triggered for ${field.name} in ${MedicalInfoFragment::class.java.simpleName}")
    }


    fun showSaveSuccess() {
        Toast.makeText(context, getString(SecondaryResourceIds.profileSaved), Toast.LENGTH_SHORT).show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ViewUtils.register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The lateinit binding is assigned before any use, and bindViews then copies its views and
        // attaches the click listeners.
        binding = MedicalInfoBinding.inflate(inflater, container, false)
        bindViews(binding)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Called after onViewCreated, so the presenter already exists when its save results are
        // subscribed.
        ViewUtils.addSubscription(
                subscriptions,
                presenter?.getSaveResults()
                        ?.subscribe(Consumer<SaveProfileResult> { handleSaveResult(it) })
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions are kept until the fragment itself is destroyed, not when its view is
        // destroyed.
        ViewUtils.disposeAll(subscriptions)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireContext().let { context ->
            val sharedPrefs = SdkCertSharedPrefs(context)
            // The presenter gets this fragment as its view, the fragment lifecycle, and shared
            // preferences built from the attached context.
            presenter = MedicalInfoPresenterImpl(this, lifecycle, sdkCertSharedPrefs = sharedPrefs)
        }

        ViewUtils.setupToolbar(this, SecondaryResourceIds.medicalInfoTitle)
    }
}
