/*
 * Wraps an already inflated location-prompt view with its spinner, continue button and two texts.
 */
package com.welnevan.androidsdk.databinding

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import com.welnevan.androidsdk.R

/** Views of view_ask_location. */
class AskLocationBinding(
    val root: View,
    val locationSpinner: Spinner,
    val continueButton: CircularProgressButton,
    val subtitleText: TextView,
    val patientNameText: TextView
) {
    companion object {
        /**
         * The arguments follow the constructor's order. Each id is looked up under view, and a
         * missing one yields null, which the non-null parameter rejects.
         */
        fun bind(view: View) = AskLocationBinding(
            view,
            view.findViewById(R.id.askLocationSpinner),
            view.findViewById(R.id.askLocationContinue),
            view.findViewById(R.id.askLocationSubtitle),
            view.findViewById(R.id.askLocationPatientName)
        )
    }
}
