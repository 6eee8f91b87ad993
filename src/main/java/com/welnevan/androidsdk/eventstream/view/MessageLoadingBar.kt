/*
 * Exposes a progress bar from an inflated layout, whose value callers set through setProgress.
 */
package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds

class MessageLoadingBar(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(LayoutIds.message_loading_bar, this)
    }

    fun setProgress(progress: Int) {
        // The safe call makes this a no-op if the bar isn't found; ProgressBar clamps the value to
        // its range, so 150 with the default max of 100 shows as 100.
        findViewById<ProgressBar>(ResourceIds.message_loading_progress)?.progress = progress
    }
}
