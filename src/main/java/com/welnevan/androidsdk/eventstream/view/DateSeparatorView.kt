/*
 * Shows one formatted date in a text view from an inflated layout; the constructor inflates it,
 * and callers then call setDate each time the separator is bound.
 */
package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.coroutines.dateFormatter
import org.joda.time.DateTime

internal class DateSeparatorView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(LayoutIds.date_separator_view, this)
    }


    fun setDate(date: DateTime) {
        // The formatter is fetched from the view's context on every call, and the text is replaced
        // each time, so a reused separator shows only the latest date.
        findViewById<TextView>(ResourceIds.date_separator_text).text = date.toString(context.dateFormatter(false))
    }
}
