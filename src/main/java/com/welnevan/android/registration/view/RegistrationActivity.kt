/*
 * Runs the two-page registration. onCreate builds both presenters and subscribes to their streams,
 * which feed onInvitationResult (prefill, terms, password policy) and onRegistrationResult (page
 * moves, success, errors). The presenters read form state back through the view methods, such as
 * isPageFilled, getOwnerAttributes and getPasswordRequest. The fields page, passwordRequest and
 * termsAndAgreements carry the state these paths share, and onDestroy disposes every subscription.
 */
package com.welnevan.android.registration.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.welnevan.android.R
import com.welnevan.android.main.view.MainActivity
import com.welnevan.android.navigation.SignInNavigator
import com.welnevan.android.registration.model.CompleteRegistrationResult
import com.welnevan.android.registration.model.InvitationResult
import com.welnevan.android.registration.model.InvitationToken
import com.welnevan.android.registration.model.OwnerAttributes
import com.welnevan.android.registration.model.SetPasswordRequest
import com.welnevan.android.registration.model.TermsAndAgreements
import com.welnevan.android.registration.presenter.RegistrationPasswordPresenterImp
import com.welnevan.android.registration.presenter.RegistrationPresenter
import com.welnevan.android.registration.presenter.RegistrationPresenterImp
import com.welnevan.android.resend.view.ResendInvitationActivity
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.json.JSONObject

/**
 * Registration by invitation (the token comes with the launching intent: extra or link query
 * "invitation_token"). Page 0 is the owner's form with the terms, page 1 the password.
 */
class RegistrationActivity : AppCompatActivity(), RegistrationMvpView, RegistrationPasswordMvpView {
    val navigator = SignInNavigator
    private lateinit var presenter: RegistrationPresenter
    /**
     * Each subscribe in onCreate is added here so that onDestroy can dispose them all.
     */
    private val subscriptions = ArrayList<Disposable>()
    /**
     * Index of the visible page: 0 for the form, 1 for the password. Only showPage writes it, and
     * the presenter reads it through currentPage.
     */
    private var page = 0
    /**
     * The last request emitted by the password presenter. onPasswordValidation resets it to null,
     * and page 1 counts as filled only while it is set.
     */
    private var passwordRequest: SetPasswordRequest? = null
    /**
     * Set from each successful invitation and null until one arrives. hasTerms passes it to the
     * presenter.
     */
    private var termsAndAgreements: TermsAndAgreements? = null

    private fun field(id: Int): EditText = findViewById(id)

    /**
     * The text is trimmed, so a field holding only spaces counts as empty in isPageFilled.
     */
    private fun text(id: Int): String = field(id).text.toString().trim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        // Both presenters take this activity as their view together with the lifecycle. They must
        // exist before their streams are subscribed to below.
        presenter = RegistrationPresenterImp(this, lifecycle)
        val passwordPresenter = RegistrationPasswordPresenterImp(this, lifecycle)
        subscriptions += presenter.getInvitationResults().subscribe(::onInvitationResult)
        subscriptions += presenter.completeRegistration().subscribe(::onRegistrationResult)
        subscriptions += passwordPresenter.getRequests().subscribe { passwordRequest = it }
        findViewById<View>(R.id.regBackToSignIn).setOnClickListener(RegistrationNavListener(this))
        findViewById<View>(R.id.regResendLink).setOnClickListener {
            startActivity(Intent(this, ResendInvitationActivity::class.java))
        }
        // The screen starts on the form page, and a Move result switches pages later.
        showPage(0)
    }

    private fun showPage(index: Int) {
        page = index
        // Any index other than 0 or 1 hides both pages.
        findViewById<View>(R.id.regFormPage).visibility = if (index == 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.regPasswordPage).visibility = if (index == 1) View.VISIBLE else View.GONE
    }

    private fun showError(message: String?) {
        findViewById<TextView>(R.id.regError).apply {
            // A null message falls back to the generic error string.
            text = message ?: getString(R.string.reg_generic_error)
            visibility = View.VISIBLE
        }
    }

    private fun onInvitationResult(result: InvitationResult) {
        when (result) {
            is InvitationResult.Success -> {
                // The invitation is answered again at every start: a field that holds text keeps the user's edit.
                with(result.attributes) {
                    // Example: if regFirstName already holds text, the invitation's firstName is
                    // ignored. An empty regDob takes the invitation's dob.
                    mapOf(R.id.regFirstName to firstName, R.id.regLastName to lastName, R.id.regZipcode to zipcode,
                        R.id.regGender to gender, R.id.regDob to dob).forEach { (id, value) -> if (field(id).text.isEmpty()) field(id).setText(value) }
                }
                // Stored before hasTerms is called a few lines below, because hasTerms reads this
                // field.
                termsAndAgreements = result.termsAndAgreements
                val terms = result.termsAndAgreements
                // Null entries are dropped, the invitation's tos comes last, and entries are
                // separated by a blank line. If every entry is null, the text is empty.
                findViewById<TextView>(R.id.regTermsText).text = listOfNotNull(
                    terms?.programName, terms?.customerName, terms?.patientFinancialResponsibility, terms?.informedConsent,
                    terms?.noticeOfPrivacyPractices, terms?.termsOfService, terms?.privacyPolicy, result.tos
                ).joinToString("\n\n")
                findViewById<View>(R.id.regTermsGroup).visibility = if (hasTerms()) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.regPasswordPolicy).text = result.passwordPolicy
            }
            is InvitationResult.Failure -> showError(result.message)
        }
    }

    private fun onRegistrationResult(result: CompleteRegistrationResult) {
        // Every registration result ends the loading state and hides any earlier error before the
        // new outcome is shown.
        showLoading(false)
        findViewById<View>(R.id.regError).visibility = View.GONE
        // If a 406 body has no readable "error" string, null is passed on and showError shows the
        // generic message.
        when (result) {
            is CompleteRegistrationResult.Move -> showPage(result.page)
            is CompleteRegistrationResult.Success -> {
                // The flags clear the task, so pressing back in MainActivity does not return to
                // registration.
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            is CompleteRegistrationResult.Failure -> showError(getString(result.messageRes))
            is CompleteRegistrationResult.TokenAuthFailure ->
                showError(runCatching { JSONObject(result.body).getString("error") }.getOrNull())
            is CompleteRegistrationResult.ValidationFailure -> showError(result.errors.describe())
        }
    }

    /**
     * Each read creates a new click observable on regButton.
     */
    override val buttonEvents: Observable<Any>
        get() = RxView.clicks(findViewById(R.id.regButton))

    override fun showLoading(loading: Boolean) {
        findViewById<View>(R.id.regProgress).visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun getPasswordRequest(): SetPasswordRequest? = passwordRequest

    override fun getOwnerAttributes(): OwnerAttributes? =
        OwnerAttributes(text(R.id.regFirstName), text(R.id.regLastName), text(R.id.regZipcode), text(R.id.regGender), text(R.id.regDob))

    /**
     * With no terms to show, acceptance counts as given; otherwise the checkbox decides.
     */
    override fun getTermsAndAgreementsRequest(): Boolean = !hasTerms() || findViewById<CheckBox>(R.id.regTermsCheck).isChecked

    /**
     * The extra takes precedence over the link's query parameter of the same name. The result is
     * null only when neither is present.
     */
    override fun getInvitationToken(): InvitationToken? =
        (intent.getStringExtra(EXTRA_INVITATION_TOKEN) ?: intent.data?.getQueryParameter(EXTRA_INVITATION_TOKEN))
            ?.let { InvitationToken(it) }

    /**
     * Disables regButton as well, so no submission starts without a token.
     */
    override fun onMissingInvitation() {
        showError(getString(R.string.reg_missing_invitation))
        findViewById<View>(R.id.regResendLink).visibility = View.VISIBLE
        findViewById<View>(R.id.regButton).isEnabled = false
    }

    /**
     * Page 0 needs all five fields non-empty after trimming and the terms accepted. Any other page
     * only needs a password request from the password presenter.
     */
    override fun isPageFilled(page: Int): Boolean = when (page) {
        0 -> listOf(R.id.regFirstName, R.id.regLastName, R.id.regZipcode, R.id.regGender, R.id.regDob).all { text(it).isNotEmpty() } &&
            getTermsAndAgreementsRequest()
        else -> passwordRequest != null
    }

    override fun currentPage(): Int = page

    /**
     * Passes the latest stored terms to the presenter; before an invitation arrives, that value is
     * null.
     */
    override fun hasTerms(): Boolean = presenter.isTermsComplete(termsAndAgreements)

    /**
     * Unlike the form fields, the password is not trimmed, so spaces are part of it.
     */
    override fun getPassword(): String? = field(R.id.regPassword).text.toString()

    override fun getConfirmPassword(): String? = field(R.id.regConfirmPassword).text.toString()

    override fun showPasswordMismatch(show: Boolean) {
        findViewById<View>(R.id.regPasswordMismatch).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onPasswordValidation() {
        passwordRequest = null
    }

    /**
     * textChanges emits each field's current text on subscribe, so skip(2) drops those two initial
     * emissions and only edits come through.
     */
    override fun passwordChanges(): Observable<Boolean> =
        Observable.merge(RxTextView.textChanges(field(R.id.regPassword)), RxTextView.textChanges(field(R.id.regConfirmPassword)))
            .skip(2)
            .map { true }

    override fun onDestroy() {
        // Disposing here stops presenter results from reaching this activity once it is being
        // destroyed.
        subscriptions.forEach { it.dispose() }
        super.onDestroy()
    }

    companion object {
        /**
         * Also the name of the query parameter read from the launching link.
         */
        const val EXTRA_INVITATION_TOKEN = "invitation_token"
    }
}
