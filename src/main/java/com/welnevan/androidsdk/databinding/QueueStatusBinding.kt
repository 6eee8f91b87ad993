/*
 * Wraps an already inflated queue status view: title, subtitle and action button.
 */
package com.welnevan.androidsdk.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.welnevan.androidsdk.R

/** Views of view_queue_status. */
class QueueStatusBinding(val root: View, val titleText: TextView, val subtitleText: TextView, val actionButton: Button) {
    companion object {
        /**
         * Ids are looked up under view, and a missing one fails the non-null parameter check.
         */
        fun bind(view: View) = QueueStatusBinding(
            view,
            view.findViewById(R.id.queueStatusTitle),
            view.findViewById(R.id.queueStatusSubtitle),
            view.findViewById(R.id.queueStatusAction)
        )
    }
}
