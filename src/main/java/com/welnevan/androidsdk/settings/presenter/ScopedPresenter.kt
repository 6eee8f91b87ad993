package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.k_2
import kotlinx.coroutines.j0

/**
 * Adds releaseResources, which the owner calls once the presenter is no longer needed so that held
 * resources can be freed.
 */
internal interface ScopedPresenter : k_2, j0 {
    fun releaseResources()
}
