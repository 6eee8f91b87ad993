/*
 * A text view that collapses itself whenever its String text is null, empty or a single space.
 */
package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class HidingTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setText(text: String?) {
        // Only a single space hides the view; two spaces leave it visible.
        visibility = if (text.isNullOrEmpty() || text == " ") {
            View.GONE
        } else {
            View.VISIBLE
        }
        super.setText(text)
    }

}
