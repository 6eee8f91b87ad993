/*
 * Presenter contract that observes a lifecycle, is its own coroutine scope and starts each sign-in
 * as a cancellable Job.
 */
package com.welnevan.android.auth.presenter

import androidx.lifecycle.LifecycleObserver

import com.welnevan.android.auth.model.LoginEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

interface SignInPresenter : LifecycleObserver, CoroutineScope {
    fun signInUser(loginEvent: LoginEvent.Request): Job
}
