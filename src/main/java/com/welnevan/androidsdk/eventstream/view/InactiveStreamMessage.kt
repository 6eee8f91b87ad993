/*
 * Shows a one-line message in an inflated layout; setTitle writes the text, makes the view visible
 * and announces it for accessibility, while hide and show only toggle visibility.
 */
package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds

class InactiveStreamMessage(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(LayoutIds.inactive_stream_message, this)
    }

    private val messageTextView: TextView
        get() {
            // Looked up on every access rather than cached.
            return findViewById(ResourceIds.message)
        }

    fun hide() {
        visibility = View.GONE
        invalidate()
    }


    fun show() {
        visibility = View.VISIBLE
        invalidate()
    }

    fun setTitle(title: CharSequence) {
        messageTextView.text = title
        show()
        // An empty title still makes the view visible but triggers no announcement.
        if (title.isNotEmpty()) {
            announceForAccessibility(title)
        }
    }
}
