/*
 * Holds the add-dependent form's fields, consent box, date field, support text and submit button,
 * all looked up once in the constructor.
 */
package com.welnevan.androidsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import com.welnevan.androidsdk.R

/**
 * View binding of R.layout.settings_add_minor_dependent (Add minor dependent form).
 */
class FragmentAddMinorDependentBinding private constructor(val root: View) {
    /**
     * Properties initialise in declaration order; the first id missing from the layout throws
     * NullPointerException and stops construction.
     */
    val subtitleText: TextView = root.findViewById(R.id.subtitleText)
    val firstNameInput: EditText = root.findViewById(R.id.firstNameInput)
    val lastNameInput: EditText = root.findViewById(R.id.lastNameInput)
    val emailInput: EditText = root.findViewById(R.id.emailInput)
    val consentCheckbox: CheckBox = root.findViewById(R.id.consentCheckbox)
    /**
     * It is declared as a TextView, so the isTextViewFilled helper applies to it, not
     * isEditTextFilled.
     */
    val birthDateInput: TextView = root.findViewById(R.id.birthDateInput)
    val supportContactText: TextView = root.findViewById(R.id.supportContactText)
    val submitButton: CircularProgressButton = root.findViewById(R.id.submitButton)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentAddMinorDependentBinding {
            // Inflated without attaching so the parent's layout params apply; addView follows only
            // when asked and when parent is non-null.
            val root = inflater.inflate(R.layout.settings_add_minor_dependent, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentAddMinorDependentBinding(root)
        }
    }
}
