/*
 * Holds the family screen's dependent list and add button, found once when the binding is built.
 */
package com.welnevan.androidsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R

/**
 * View binding of R.layout.settings_family (Family screen).
 */
class FamilyBinding private constructor(val root: View) {
    /**
     * A missing id fails here with NullPointerException, at construction.
     */
    val familyRecycler: RecyclerView = root.findViewById(R.id.familyRecycler)
    val addDependentButton: Button = root.findViewById(R.id.addDependentButton)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FamilyBinding {
            val root = inflater.inflate(R.layout.settings_family, parent, false)
            // With attachToParent true and a null parent, the view is left unattached.
            if (attachToParent) parent?.addView(root)
            return FamilyBinding(root)
        }
    }
}
