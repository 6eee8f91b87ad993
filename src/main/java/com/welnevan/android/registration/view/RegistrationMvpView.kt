/*
 * Splits the registration screen's contract in two. RegistrationMvpView gives the main presenter
 * clicks, form contents and page state. RegistrationPasswordMvpView gives the password presenter
 * the two password fields, a stream of their edits and the mismatch display.
 */
package com.welnevan.android.registration.view

import com.welnevan.android.registration.model.InvitationToken
import com.welnevan.android.registration.model.OwnerAttributes
import com.welnevan.android.registration.model.SetPasswordRequest
import io.reactivex.Observable

interface RegistrationMvpView {
    /** A click of the form's button. */
    val buttonEvents: Observable<Any>

    fun showLoading(loading: Boolean)

    fun getPasswordRequest(): SetPasswordRequest?

    fun getOwnerAttributes(): OwnerAttributes?

    /** Whether the terms were accepted. */
    fun getTermsAndAgreementsRequest(): Boolean

    fun getInvitationToken(): InvitationToken?

    fun onMissingInvitation()

    /**
     * Whether the page with this index holds everything needed to move on.
     */
    fun isPageFilled(page: Int): Boolean

    fun currentPage(): Int

    fun hasTerms(): Boolean
}

interface RegistrationPasswordMvpView {
    fun getPassword(): String?

    fun getConfirmPassword(): String?

    fun showPasswordMismatch(show: Boolean)

    fun onPasswordValidation()

    fun passwordChanges(): Observable<Boolean>
}
