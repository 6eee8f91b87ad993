/*
 * Builds a full-size error panel for a given CirrusEvents value: the constructor inflates the
 * layout and then picks one of two fixed sets of image, title and body resources. LOGGED_OUT gets
 * its own set, and every other value shares the default set. The content is fixed at construction,
 * so showing a different error means creating a new view.
 */
package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.CirrusEvents
import com.welnevan.androidsdk.DrawableIds
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.SecondaryResourceIds

/**
 * With no AttributeSet parameter, this view can only be created in code, not declared in XML.
 */
class ErrorStateView(context: Context, error: CirrusEvents) : ConstraintLayout(context) {

    init {
        // Inflation must come first, because setError looks up the inflated children by id and
        // would fail without them.
        inflateLayout(context)
        setError(error)
    }

    private fun setError(error: CirrusEvents) {
        when (error) {
            CirrusEvents.LOGGED_OUT -> showLoggedOutError()
            else -> showDefaultError()
        }
    }

    private fun inflateLayout(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(LayoutIds.error_state_view, this)
    }

    private fun showDefaultError() {
        findViewById<ImageView>(ResourceIds.error_image).setImageDrawable(
            context.getDrawable(
                DrawableIds.default_error_image
            )
        )
        findViewById<TextView>(ResourceIds.error_title).text =
            context.getString(SecondaryResourceIds.default_error_title)
        findViewById<TextView>(ResourceIds.error_body).text =
            context.getString(SecondaryResourceIds.default_error_body)
    }

    private fun showLoggedOutError() {
        findViewById<ImageView>(ResourceIds.error_image).setImageDrawable(
            context.getDrawable(
                DrawableIds.logged_out_error_image
            )
        )
        findViewById<TextView>(ResourceIds.error_title).text =
            context.getString(SecondaryResourceIds.logged_out_error_title)
        findViewById<TextView>(ResourceIds.error_body).text =
            context.getString(SecondaryResourceIds.logged_out_error_body)
    }
}
