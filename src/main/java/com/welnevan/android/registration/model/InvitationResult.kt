/*
 * The outcome of loading an invitation for the registration screen: Success carries the owner
 * fields and terms to prefill, and Failure carries a message that may be null.
 */
package com.welnevan.android.registration.model

sealed class InvitationResult {
    class Success(
        val attributes: OwnerAttributes,
        val tos: String?,
        val passwordPolicy: String?,
        val termsAndAgreements: TermsAndAgreements?
    ) : InvitationResult()

    class Failure(val message: String?) : InvitationResult()

    companion object {
        /**
         * These factories return the sealed supertype, so either case can be emitted into the same
         * stream without a cast.
         */
        fun failure(message: String?): InvitationResult = Failure(message)

        fun invitationSuccess(
            attributes: OwnerAttributes,
            tos: String?,
            passwordPolicy: String?,
            termsAndAgreements: TermsAndAgreements?
        ): InvitationResult = Success(attributes, tos, passwordPolicy, termsAndAgreements)
    }
}
