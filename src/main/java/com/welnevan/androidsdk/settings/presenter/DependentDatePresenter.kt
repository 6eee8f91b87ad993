/*
 * Declares a presenter for choosing a dependent's date that gets DatePickerDialog callbacks,
 * follows a lifecycle and runs coroutines in its own scope.
 */
package com.welnevan.androidsdk.settings.presenter

import android.app.DatePickerDialog
import androidx.lifecycle.LifecycleObserver
import com.welnevan.androidsdk.data.DependentLinking
import kotlinx.coroutines.CoroutineScope
import org.joda.time.LocalDateTime

internal interface DependentDatePresenter : LifecycleObserver, DatePickerDialog.OnDateSetListener, CoroutineScope {
    val maxDependentAgeText: String
    val selectedDate: LocalDateTime?

    fun setDependentLinking(dependentLinking: DependentLinking)
}
