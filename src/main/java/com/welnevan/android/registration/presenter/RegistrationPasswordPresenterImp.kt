/*
 * Checks the password and confirm-password fields from the view and publishes a set-password
 * request only when both pass. On resume it subscribes to the view's change stream. Each change
 * rebuilds the request from the view's current text and sends it to the subject that getRequests
 * exposes if it validates. The presenter registers itself as a lifecycle observer at construction,
 * and pause and destroy dispose the subscriptions that resume added.
 */
package com.welnevan.android.registration.presenter

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.welnevan.android.registration.model.SetPasswordRequest
import com.welnevan.android.registration.view.RegistrationPasswordMvpView
import com.welnevan.androidsdk.coroutines.ViewUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.Locale

/**
 * Presenter for user password and confirm password input
 */
class RegistrationPasswordPresenterImp(
    private val mvpView: RegistrationPasswordMvpView,
    viewLifecycle: Lifecycle?,
    private val disposables: ArrayList<Disposable> = ArrayList()
) : LifecycleObserver {

    /**
     * As a PublishSubject, it does not replay a request to subscribers that arrive after it was
     * emitted.
     */
    private val passwordSubject = PublishSubject.create<SetPasswordRequest>()
    private var viewLifecycle = viewLifecycle

    private fun isValidPassword(password: String?): Boolean {
        // Requires at least one character that changes when lower-cased
        return !password.isNullOrEmpty() && password.lowercase(Locale.US) != password
    }

    /**
     * As a side effect, this shows or hides the mismatch indicator on the view.
     */
    private fun passwordsMatch(): Boolean {
        val passwordMatch = mvpView.getPassword() == mvpView.getConfirmPassword()
        mvpView.showPasswordMismatch(!passwordMatch)
        return passwordMatch
    }

    /**
     * The emitted flag is not read, so every change leads to a full rebuild from the view.
     */
    private fun onPasswordChanged(changed: Boolean) {
        val request = buildRequest()
        if (request != null) {
            passwordSubject.onNext(request)
        }
    }

    /**
     * Calls validate, so every build also triggers onPasswordValidation and may update the
     * mismatch indicator. Example: "Abc"/"Abc" yields a request, while "abc"/"abc" or "Abc"/"Abd"
     * yields null.
     */
    private fun buildRequest(): SetPasswordRequest? {
        val password = mvpView.getPassword()
        val confirmPassword = mvpView.getConfirmPassword()
        return if (validate() && password != null && confirmPassword != null) {
            SetPasswordRequest(password, confirmPassword)
        } else {
            null
        }
    }

    init {
        this.viewLifecycle?.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        // Each resume adds one subscription, and the next pause (or destroy) disposes it.
        disposables.add(mvpView.passwordChanges()
                              .subscribe { onPasswordChanged(it) })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        ViewUtils.disposeAll(disposables)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        ViewUtils.disposeAll(disposables)
        viewLifecycle = null
    }

    fun getRequests(): Observable<SetPasswordRequest> {
        return passwordSubject
    }

    /**
     * Short-circuits: if the password fails, the confirm field is not checked and passwordsMatch
     * does not run, so the mismatch indicator keeps its previous state.
     */
    fun validate(): Boolean {
        mvpView.onPasswordValidation()
        return isValidPassword(mvpView.getPassword())
                && isValidPassword(mvpView.getConfirmPassword())
                && passwordsMatch()
    }
}
