package com.welnevan.androidsdk.settings.presenter

import android.app.DatePickerDialog
import androidx.lifecycle.m
import com.welnevan.androidsdk.data.DependentLinking
import kotlinx.coroutines.j0
import org.joda.time.LocalDateTime

/**
 * Registers as the DatePickerDialog's date-set listener, so picked dates arrive through onDateSet.
 */
internal interface DependentDatePresenter : m, DatePickerDialog.OnDateSetListener, j0 {
    val selectedDateText: String
    val selectedDate: LocalDateTime

    fun setDependentLinking(dependentLinking: DependentLinking)
}
