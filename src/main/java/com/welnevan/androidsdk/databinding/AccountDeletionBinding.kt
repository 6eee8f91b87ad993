/*
 * Holds the views of the account deletion layout, looked up once when the binding is built.
 */
package com.welnevan.androidsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import com.welnevan.androidsdk.R

/**
 * View binding of R.layout.settings_account_deletion (Account deletion screen).
 */
class AccountDeletionBinding private constructor(val root: View) {
    /**
     * Each lookup runs at construction; an id missing from the layout makes the null-checked
     * assignment throw NullPointerException.
     */
    val deleteButton: CircularProgressButton = root.findViewById(R.id.deleteButton)
    val cancelButton: Button = root.findViewById(R.id.cancelButton)
    val legalText: TextView = root.findViewById(R.id.legalText)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AccountDeletionBinding {
            // Inflated unattached so it still gets layout params from parent; the attaching is
            // done by hand below.
            val root = inflater.inflate(R.layout.settings_account_deletion, parent, false)
            if (attachToParent) parent?.addView(root)
            return AccountDeletionBinding(root)
        }
    }
}
