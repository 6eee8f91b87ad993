/*
 * Collects a minor dependent's first name, last name, birth date, email and a consent checkbox,
 * and hands them to a presenter for linking. onCreateView builds the presenter and inflates the
 * layout, then bindViews caches the views and installs text watchers that keep the consent label
 * reading "first last born date", with placeholders for empty fields. The presenter writes the
 * picked birth date back through setBirthDate. submitForm validates the form and passes a
 * DependentLinking to the presenter. The presenter answers through showLinkingError or
 * showLinkingSuccess, and each re-enables the submit button before opening a dialog.
 */
package com.welnevan.androidsdk.settings.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.applyText
import com.welnevan.androidsdk.coroutines.applyTextStyle
import com.welnevan.androidsdk.coroutines.isChecked
import com.welnevan.androidsdk.coroutines.isEditTextFilled
import com.welnevan.androidsdk.coroutines.isNullOrEmpty
import com.welnevan.androidsdk.coroutines.isTextViewFilled
import com.welnevan.androidsdk.coroutines.setButtonText
import com.welnevan.androidsdk.coroutines.setSupportContactText
import com.welnevan.androidsdk.coroutines.setToolbarTitle
import com.welnevan.androidsdk.coroutines.showToast
import com.welnevan.androidsdk.coroutines.textOf
import com.welnevan.androidsdk.data.DependentLinking
import com.welnevan.androidsdk.databinding.FragmentAddMinorDependentBinding
import com.welnevan.androidsdk.session.Session
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.settings.presenter.AddMinorDependentPresenterImpl
import com.welnevan.androidsdk.settings.presenter.DependentDatePresenter
import com.welnevan.androidsdk.shared.certpinning.SdkCertSharedPrefs
import com.welnevan.androidsdk.widgets.BaseFragment
import com.welnevan.androidsdk.widgets.DatePickerFragment
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import org.joda.time.DateTime
import org.joda.time.LocalDateTime
import timber.log.Timber

class AddDependentFragment : BaseFragment(), AddMinorDependentView {
  private var presenter: DependentDatePresenter? = null

  private var subtitleView: TextView? = null
  private var submitButton: CircularProgressButton? = null
  private var firstNameInput: EditText? = null
  private var lastNameInput: EditText? = null
  private var birthDateView: TextView? = null
  private var emailInput: EditText? = null
  private var consentCheckBox: CheckBox? = null
  private var supportEmailView: TextView? = null
  override var submitClicks: Observable<Any>? = null

  private lateinit var binding: FragmentAddMinorDependentBinding
  private val session: Session = SdkSession
  /**
   * Captured once when the fragment is constructed, as two-digit month and day plus four-digit
   * year, and shown in the consent label while no birth date is set.
   */
  private val currentDatePlaceholder: String = LocalDateTime.now().toString("MM/dd/yyyy")

  private fun resetCheckBoxLabel(checkBox: CheckBox?) {
    checkBox?.let { setCheckBoxLabel(it, "First Name", "Last Name", currentDatePlaceholder) }
  }

  /**
   * Each watcher rebuilds the whole label from its own new text plus the other two fields' current
   * values, using placeholders only for those other fields. Clearing the field being edited
   * therefore leaves a blank in the label rather than its placeholder.
   */
  private fun addTextWatchers() {
    birthDateView?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        val firstName = if (firstNameInput?.text.isNullOrEmpty()) "First Name" else firstNameInput?.text
        val lastName = if (lastNameInput?.text.isNullOrEmpty()) "Last Name" else lastNameInput?.text
        consentCheckBox?.let { setCheckBoxLabel(it, firstName.toString(), lastName.toString(), p0.toString()) }
      }

      override fun afterTextChanged(p0: Editable?) {}
    })

    firstNameInput?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        val dob = if (birthDateView?.text.isNullOrEmpty()) currentDatePlaceholder else birthDateView?.text
        val lastName = if (lastNameInput?.text.isNullOrEmpty()) "Last Name" else lastNameInput?.text
        consentCheckBox?.let { setCheckBoxLabel(it, p0.toString(), lastName.toString(), dob.toString()) }
      }

      override fun afterTextChanged(p0: Editable?) {}
    })

    lastNameInput?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

      override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        val firstName = if (firstNameInput?.text.isNullOrEmpty()) "First Name" else firstNameInput?.text
        val dob = if (birthDateView?.text.isNullOrEmpty()) currentDatePlaceholder else birthDateView?.text
        consentCheckBox?.let { setCheckBoxLabel(it, firstName.toString(), p0.toString(), dob.toString()) }
      }

      override fun afterTextChanged(p0: Editable?) {}
    })
  }

  /**
   * For example, a typed first name with an empty last name and no date yields "<first> Last Name
   * born <today>", which is inserted into the consent string resource.
   */
  private fun setCheckBoxLabel(checkBox: CheckBox?, firstName: String, lastName: String, dob: String) {
    checkBox?.let { it.text = getString(R.string.minor_dependent_consent_label, "$firstName $lastName born $dob") }
  }

  private fun clearEditText(editText: EditText?) =
    editText?.let { it.text?.clear() }

  private fun clearTextView(textView: TextView?) =
    textView?.let { it.text = "" }

  /**
   * Clearing the fields fires the watchers, which leave blanks in the label, so resetCheckBoxLabel
   * must run last to restore the placeholder text.
   */
  private fun resetForm() {
    clearEditText(firstNameInput)
    clearEditText(lastNameInput)
    clearTextView(birthDateView)
    clearEditText(emailInput)
    consentCheckBox?.let { it.isChecked = false }
    resetCheckBoxLabel(consentCheckBox)
  }

  /** Opens an email intent addressed to the customer's support email, or the default one. */
  private fun sendSupportEmail() {
    // The customer's support address from the session is preferred, and the default string
    // resource is used when it is null or empty.
    val email = if (!isNullOrEmpty(session.customer?.supportEmail)) {
      arrayOf(session.customer?.supportEmail)
    } else {
      arrayOf(getString(R.string.default_support_email))
    }

    // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the recipient
    // travels in EXTRA_EMAIL.
    val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
      type = "*/*"
      data = Uri.parse("mailto:")
      putExtra(Intent.EXTRA_EMAIL, email)
    }

    try {
      startActivity(emailIntent)
    } catch (ex: ActivityNotFoundException) {
      // The failure is only logged, so the tap has no visible effect when no email app is
      // installed.
      Timber.e("Email client not found on user's device.")
    }
  }

  /**
   * The presenter must already exist, because the subtitle reads its maxDependentAgeText. The
   * watchers are added last because their callbacks read every cached field.
   */
  private fun bindViews(binding: FragmentAddMinorDependentBinding) {
    subtitleView = binding.subtitleText
    subtitleView?.text = getString(R.string.minor_dependent_subtitle, presenter?.maxDependentAgeText)

    firstNameInput = binding.firstNameInput
    lastNameInput = binding.lastNameInput
    emailInput = binding.emailInput
    consentCheckBox = binding.consentCheckbox
    resetCheckBoxLabel(consentCheckBox)
    birthDateView = binding.birthDateInput
    supportEmailView = binding.supportContactText
    supportEmailView?.setSupportContactText(session.customer)

    setupBirthdayPicker()
    submitButton = binding.submitButton

    addTextWatchers()
  }

  private fun setupBirthdayPicker() {
    birthDateView?.setOnClickListener {
      // If a date is already shown, the picker reopens at the presenter's selectedDate, parsed
      // from its string form. Otherwise the picker opens with only the presenter.
      val dateFragment = if (birthDateView?.text?.isNotEmpty() == true) {
        val date = DateTime.parse(presenter?.selectedDate.toString())
        DatePickerFragment(presenter, date)
      } else {
        DatePickerFragment(presenter)
      }

      dateFragment.show(childFragmentManager, "BIRTHDAY-TAG")
    }
  }

  /**
   * Setting the text fires the birth date watcher, which refreshes the consent label with the new
   * date.
   */
  override fun setBirthDate(date: String) {
    birthDateView?.text = date
    birthDateView?.applyText(date)
    birthDateView?.applyTextStyle()
  }

  /** Validate form field inputs and check consent checkbox toggle. */
  fun isFormValid() =
    firstNameInput.isEditTextFilled() && lastNameInput.isEditTextFilled() && birthDateView.isTextViewFilled()
        && emailInput.isEditTextFilled() && consentCheckBox.isChecked()

  /** Calls presenter linking function when the form is valid. */
  override fun submitForm() {
    // The button is disabled before validating. A valid form leaves it disabled until the
    // presenter reports the outcome of the request.
    setInProgress(true)
    submitButton?.setButtonText(R.string.linking_in_progress)

    // An invalid form shows a toast and immediately re-enables the button, so the in-progress
    // state only persists while a request is pending.
    if (!isFormValid()) {
      showToast(getString(R.string.required_fields_error_toast))
      setInProgress(false)
    } else {
      // The birth date is taken from the presenter's selectedDate and formatted as year-month-day,
      // not from the displayed text. Null values become empty strings.
      val dependentLinking = DependentLinking(
        firstNameInput?.textOf().orEmpty(),
        lastNameInput?.textOf().orEmpty(),
        presenter?.selectedDate?.toString("yyyy-MM-dd").orEmpty(),
        emailInput?.textOf().orEmpty(),
        consentCheckBox.isChecked()
      )
      presenter?.setDependentLinking(dependentLinking)
    }
  }

  /** Toggle submit button to a loading state and disable it while in progress. */
  override fun setInProgress(inProgress: Boolean) {
    // The button is disabled whenever it animates, which keeps it from being clicked again while
    // in progress.
    submitButton?.apply {
      isEnabled = !inProgress

      if (inProgress) {
        startAnimation()
      } else {
        revertAnimation()
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // A new presenter is built on each view creation and is given this view, the fragment
    // lifecycle and the certificate shared preferences.
    presenter = AddMinorDependentPresenterImpl(
      this,
      lifecycle,
      sharedPrefs = SdkCertSharedPrefs(requireContext())
    )

    binding = FragmentAddMinorDependentBinding.inflate(inflater, container, false)
    bindViews(binding)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setToolbarTitle(R.string.add_minor_dependent_title)

    // submitClicks stays null until this runs, and after that it emits each tap on the submit
    // button.
    submitClicks = RxView.clicks(submitButton as Button)
  }

  /**
   * The button is re-enabled before the dialog opens, so the user can retry after closing it or
   * contacting support.
   */
  override fun showLinkingError(errorMessage: String) {
    Timber.e("Dependent linking error. Unable to link minor dependent")
    setInProgress(false)

    AlertDialog.Builder(requireContext(), R.style.SdkDialogTheme)
      .setTitle(R.string.minor_dependent_error_alert_title)
      .setMessage(errorMessage)
      .setPositiveButton(R.string.contact_support) { _, _ -> sendSupportEmail() }
      .setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
      .show()
  }

  override fun showLinkingSuccess() {
    Timber.d("Dependent linking success")
    setInProgress(false)
    val message = getString(R.string.minor_dependent_success_alert_body)

    // The dialog cannot be cancelled, so the user must choose one of the two buttons. Adding
    // another clears the form and stays on this screen, while closing pops this fragment off the
    // back stack.
    AlertDialog.Builder(requireContext(), R.style.SdkDialogTheme)
      .setTitle(R.string.minor_dependent_success_alert_title)
      .setMessage(message)
      .setCancelable(false)
      .setPositiveButton(R.string.add_another) { _, _ -> resetForm() }
      .setNegativeButton(R.string.close) { dialog, _ ->
        dialog.dismiss()
        parentFragmentManager.popBackStack()
      }
      .show()
  }
}
