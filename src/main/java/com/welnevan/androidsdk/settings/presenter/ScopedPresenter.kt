package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope

/**
 * Adds onDeleteButtonPressed, which the owner calls when the user confirms the account deletion.
 */
interface ScopedPresenter : LifecycleEventObserver, CoroutineScope {
    fun onDeleteButtonPressed()
}
