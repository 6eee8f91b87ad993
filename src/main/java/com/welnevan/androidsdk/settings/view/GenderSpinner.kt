/*
 * An AppCompatSpinner filled from the genderOptions string array. EditFieldDialog saves its
 * selectedItem as text.
 */
package com.welnevan.androidsdk.settings.view

import android.content.Context
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import com.welnevan.androidsdk.R

class GenderSpinner(context: Context) : AppCompatSpinner(context) {
    init {
        val genderAdapter = ArrayAdapter(context, R.layout.spinner_item, resources.getStringArray(R.array.genderOptions))
        adapter = genderAdapter
    }
}
