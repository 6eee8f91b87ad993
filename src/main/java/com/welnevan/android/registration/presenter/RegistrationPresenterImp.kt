/*
 * Runs a registration flow. On start it reads an invitation token from the view and accepts it
 * through a service interactor, then pushes the outcome to a subject that the view reads through
 * getInvitationResults. completeRegistration maps each button event to one of three outcomes: a
 * page move, an incomplete-form failure, or a submission of passwords, owner attributes, terms and
 * the held token. A successful submission stores the returned access token in the session.
 * Coroutines run on the main dispatcher under a job that destroy cancels, and lifecycle callbacks
 * are registered at construction.
 */
package com.welnevan.android.registration.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.android.auth.model.authentication.AppSession
import com.welnevan.android.registration.model.CompleteRegistrationRequest
import com.welnevan.android.registration.model.CompleteRegistrationResult
import com.welnevan.android.registration.model.Invitation
import com.welnevan.android.registration.model.InvitationResult
import com.welnevan.android.registration.model.InvitationToken
import com.welnevan.android.registration.model.OwnerAttributes
import com.welnevan.android.registration.model.TermsAndAgreements
import com.welnevan.android.registration.model.ValidationErrorMap
import com.welnevan.android.registration.view.RegistrationMvpView
import com.welnevan.android.network.ServiceFactory
import com.welnevan.android.network.ServiceInteractor
import com.welnevan.android.network.ServiceInteractorImpl
import com.welnevan.android.network.ApiConfig
import com.welnevan.android.session.SessionManager
import com.welnevan.android.session.model.SessionEvent
import com.welnevan.androidsdk.coroutines.ViewUtils
import com.welnevan.androidsdk.shared.certpinning.CertPinCallback
import com.welnevan.androidsdk.shared.data.ApiResult
import com.welnevan.vahealthchat.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import retrofit2.HttpException

class RegistrationPresenterImp(
    private val mvpView: RegistrationMvpView,
    viewLifecycle: Lifecycle?,
    private val session: SessionManager = AppSession,
    serviceInteractor: ServiceInteractor? = null,
    private val sharedPrefs: CertPinCallback? = null
) : RegistrationPresenter {

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others.
     * Dispatchers.Main lets launched blocks call the view directly.
     */
    private val job = SupervisorJob()
    override val coroutineContext = job + Dispatchers.Main

    /**
     * Holds the value set in start. submitRegistration reads it at submission time.
     */
    private var invitationToken = InvitationToken()

    private var viewLifecycle = viewLifecycle

    /**
     * Built on first use. An interactor passed to the constructor wins. Otherwise a default is
     * built from two ServiceFactory services, the second with ApiConfig(), sharing the same
     * cert-pin callback.
     */
    private val serviceInteractor: Lazy<ServiceInteractor> = lazy {
        serviceInteractor ?: ServiceInteractorImpl(
            ServiceFactory.createService(sharedPrefs = sharedPrefs),
            ServiceFactory.createService(apiConfig = ApiConfig(), sharedPrefs = sharedPrefs),
            sharedPrefs
        )
    }

    private val invitationResults = PublishSubject.create<InvitationResult>()

    init {
        this.viewLifecycle?.addObserver(this)
    }

    private fun getServiceInteractor(): ServiceInteractor {
        return serviceInteractor.value
    }

    /**
     * A missing response or body becomes an empty string. Example: a 422 response has its body
     * parsed by ValidationErrorMap.fromString into field errors, 406 keeps the raw body, and any
     * other code maps to the generic message.
     */
    private fun parseHttpError(e: HttpException): CompleteRegistrationResult {
        val errorBody = e.response()?.errorBody()?.string() ?: ""

        return when (e.code()) {
            406 -> CompleteRegistrationResult.TokenAuthFailure(errorBody)
            422 -> {
                val errors = ValidationErrorMap.fromString(errorBody)
                CompleteRegistrationResult.ValidationFailure(errors)
            }
            else -> CompleteRegistrationResult.Failure(R.string.reg_generic_error)
        }
    }

    /**
     * Convert an exception to a failure result
     */
    private fun toFailure(tag: String, e: Throwable): CompleteRegistrationResult {
        // Default to generic error messages.
        Timber.e(e, "$tag: ${e.message}")

        // Only HttpException gets status-specific handling. Every other throwable maps to the
        // generic error string.
        return if (e is HttpException) {
            parseHttpError(e)
        } else CompleteRegistrationResult.Failure(R.string.reg_generic_error)
    }

    private fun invitationFailure(e: Throwable): InvitationResult {

        return InvitationResult.failure(e.message)
    }

    private fun submitRegistration(): Observable<CompleteRegistrationResult> {
        mvpView.showLoading(true)
        val passwords = mvpView.getPasswordRequest()
        val attributes = mvpView.getOwnerAttributes()
        val termsRequest = mvpView.getTermsAndAgreementsRequest()

        // A null password request produces Move(1), sending the user to the password page instead
        // of submitting.
        val validRequests = if (passwords == null) {
            CompleteRegistrationResult.Move(1)
        } else {
            null
        }
        if (validRequests != null) {
            return Observable.just(validRequests)
        } else {
            // The view must supply non-null owner attributes here, because the non-null assertion
            // throws otherwise.
            val request = CompleteRegistrationRequest(
                attributes!!,
                invitationToken,
                passwords!!.password,
                passwords.confirmPassword,
                termsRequest
            )
            // The call runs on the io scheduler, off the main thread that buttonEvents emits on,
            // and its result comes back on the main thread.
            return Observable.defer {
                // Observable.defer makes the network call per subscription rather than when this
                // method runs. runBlocking blocks that io thread until the suspend call returns.
                runBlocking {
                    when (val registrationCompletion = getServiceInteractor().completeRegistration(request)) {

                        is ApiResult.Success -> {
                            Timber.d("Successfully completed registration")
                            // The token is stored before Success is emitted, so subscribers
                            // reacting to Success see the stored session.
                            session.storeAccessToken(registrationCompletion.data)
                            Observable.just<CompleteRegistrationResult>(CompleteRegistrationResult.Success)
                        }

                        is ApiResult.Error -> {
                            Timber.e(registrationCompletion.throwable, "Failed to complete registration")
                            Observable.just(toFailure("Registration", registrationCompletion.throwable))
                        }
                    }
                }
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        // If the session is already logged in when the screen is created, this broadcasts
        // LoggedIn.
        if (session.isLoggedIn) {
            session.publishSessionEvent(SessionEvent.LoggedIn)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // Runs on every ON_START, so returning to the screen re-reads the token and accepts the
        // invitation again.
        launch {
            invitationToken = mvpView.getInvitationToken() ?: InvitationToken()

            // Handle invitation if one exists.
            if (invitationToken.invitationToken.isBlank()) {
                mvpView.onMissingInvitation()
            } else {
                acceptInvitation(invitationToken)
            }
        }
    }

    /**
     * Callers get the outcome only through invitationResults, since nothing is returned.
     */
    suspend fun acceptInvitation(token: InvitationToken) {
        val invitationResponse = getServiceInteractor().acceptInvitation(token.invitationToken)
        when (invitationResponse) {

            is ApiResult.Error -> {
                Timber.e(invitationResponse.throwable, "Failed to accept invitation token")
                invitationResults.onNext(invitationFailure(invitationResponse.throwable))
            }

            is ApiResult.Success -> {
                Timber.d("Successfully accepted invitation token: ${invitationResponse.data}")
                invitationResults.onNext(toInvitationResult(invitationResponse.data))
            }
        }
    }

    /**
     * Copies five invitation fields into OwnerAttributes. tos, password policy and terms pass
     * through unchanged.
     */
    private fun toInvitationResult(invitation: Invitation): InvitationResult {
        val attributes = OwnerAttributes(
            firstName = invitation.firstName,
            lastName = invitation.lastName,
            zipcode = invitation.zipcode,
            gender = invitation.gender,
            dob = invitation.dob
        )

        return InvitationResult.invitationSuccess(attributes, invitation.tos, invitation.passwordPolicy, invitation.termsAndAgreements)
    }

    /**
     * A null argument returns false. Otherwise the result is true when the enabled flag is true,
     * or when all seven text fields pass ViewUtils.hasText. Example: enabled false with an empty
     * privacyPolicy gives false.
     */
    override fun isTermsComplete(termsAndAgreements: TermsAndAgreements?): Boolean {
        termsAndAgreements?.let {
            return it.termsAndAgreementsEnabled == true || (
                ViewUtils.hasText(termsAndAgreements.programName) &&
                    ViewUtils.hasText(termsAndAgreements.customerName) &&
                    ViewUtils.hasText(termsAndAgreements.patientFinancialResponsibility) &&
                    ViewUtils.hasText(termsAndAgreements.informedConsent) &&
                    ViewUtils.hasText(termsAndAgreements.noticeOfPrivacyPractices) &&
                    ViewUtils.hasText(termsAndAgreements.termsOfService) &&
                    ViewUtils.hasText(termsAndAgreements.privacyPolicy)
                ) // Check for presence of all terms and privacy policy fields
        }
        return false
    }

    override fun completeRegistration(): Observable<CompleteRegistrationResult> {
        // For each button event, an unfilled current page gives the incomplete-form failure. Page
        // 0 with terms moves to page 1. Page 1 with terms but an unfilled page 0 moves back to
        // page 0. Anything else submits. Example: no terms and a filled page 0 submits directly.
        return mvpView.buttonEvents.flatMap {
            // Step between the terms and password pages before submitting the registration.
            if (mvpView.isPageFilled(mvpView.currentPage())) {
                return@flatMap when {
                    mvpView.currentPage() == 0 && mvpView.hasTerms() -> Observable.just(CompleteRegistrationResult.Move(1))
                    mvpView.currentPage() == 1 && mvpView.hasTerms() && !mvpView.isPageFilled(0) -> Observable.just(CompleteRegistrationResult.Move(0))
                    else -> submitRegistration()
                }
            } else {
                return@flatMap Observable.just(
                    CompleteRegistrationResult.Failure(R.string.reg_incomplete_form_toast)
                )
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        viewLifecycle = null
        // Cancelling the job stops an invitation acceptance still in flight. It does not dispose
        // Rx subscriptions from completeRegistration.
        job.cancel()
    }

    override fun getInvitationResults(): Observable<InvitationResult> {
        return ViewUtils.asObservable(invitationResults)
    }
}
