/*
 * Shows a themed date picker dialog that opens on a preselected Joda date and hands the chosen
 * date to an optional listener, whose reference is dropped when the fragment is destroyed.
 */
package com.welnevan.androidsdk.widgets

import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.TripleResourceIds
import org.joda.time.DateTime

internal class DatePickerFragment(
    dateChangeListener: OnDateSetListener? = null,
    private var preselectedDate: DateTime = DateTime.now()
) :
    DialogFragment() {
    private var listener: OnDateSetListener? = dateChangeListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Joda months run 1–12 while DatePickerDialog expects 0–11, so March (3) is passed as 2.
        val dialog =
            DatePickerDialog(
                requireContext(),
                TripleResourceIds.DatePickerDialogTheme,
                listener,
                preselectedDate.year,
                preselectedDate.monthOfYear - 1,
                preselectedDate.dayOfMonth
            )

        // Passing the dialog as the click listener keeps its own button handling: positive reports
        // the date to the listener, negative cancels.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(SecondaryResourceIds.date_picker_positive_button), dialog)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(SecondaryResourceIds.date_picker_negative_button), dialog)
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the fragment's reference to the listener once it is destroyed.
        listener = null
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }
}
