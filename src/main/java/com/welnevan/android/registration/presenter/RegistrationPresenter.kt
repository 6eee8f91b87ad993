/*
 * The contract between the registration screen and its presenter. The presenter observes the
 * lifecycle, acts as a coroutine scope, exposes invitation and submit results as Rx streams, and
 * judges whether the terms apply.
 */
package com.welnevan.android.registration.presenter

import androidx.lifecycle.LifecycleObserver
import com.welnevan.android.registration.model.CompleteRegistrationResult
import com.welnevan.android.registration.model.InvitationResult
import com.welnevan.android.registration.model.TermsAndAgreements
import io.reactivex.Observable
import kotlinx.coroutines.CoroutineScope

interface RegistrationPresenter : LifecycleObserver, CoroutineScope {
    fun isTermsComplete(termsAndAgreements: TermsAndAgreements?): Boolean

    fun completeRegistration(): Observable<CompleteRegistrationResult>

    fun getInvitationResults(): Observable<InvitationResult>
}
