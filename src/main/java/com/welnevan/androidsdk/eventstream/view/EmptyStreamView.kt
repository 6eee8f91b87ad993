/*
 * Fills the placeholder layout for an empty stream, which is inflated in the constructor;
 * setHeader and setBody then write its two text views separately.
 */
package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.SecondaryResourceIds

class EmptyStreamView(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs) {

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(LayoutIds.empty_stream_view, this)
    }

    fun setBody(body: String?) {
        // A null body leaves the text view empty.
        findViewById<TextView>(ResourceIds.empty_stream_body).text = body
    }

    fun setHeader(name: String) {
        // Formats the name into the header string resource, then uppercases the whole string with
        // the locale-independent uppercase(), so "Ana" appears as ANA.
        val header = context.getString(SecondaryResourceIds.empty_stream_header_name, name).uppercase()
        findViewById<TextView>(ResourceIds.empty_stream_header).text = header
    }
}
