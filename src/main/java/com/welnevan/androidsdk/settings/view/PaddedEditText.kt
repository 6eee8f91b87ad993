/*
 * A text input with fixed padding of 24dp left, 32dp top, 8dp right and 32dp bottom, converted to
 * pixels by dpToPx.
 */
package com.welnevan.androidsdk.settings.view

import android.content.Context

import androidx.appcompat.widget.AppCompatEditText

import com.welnevan.androidsdk.coroutines.dpToPx

class PaddedEditText(context: Context) : AppCompatEditText(context) {

    init {
        setPadding(
            dpToPx(24),
            dpToPx(32),
            dpToPx(8),
            dpToPx(32)
        )
    }
}
