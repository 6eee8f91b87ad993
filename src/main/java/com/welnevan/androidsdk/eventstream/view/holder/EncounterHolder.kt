/*
 * Row holder for notices. A binder sets the headline, timestamp, accent color, body style and
 * optional action button through these setters. Each setter looks its view up by id on every call,
 * except the headline, which is cached once.
 */
package com.welnevan.androidsdk.eventstream.view.holder

import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.eventstream.view.DateSeparatorView
import org.joda.time.DateTime

/**
 * Encounter, progress-note and formatted notices.
 */
internal class EncounterHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Cached because both headline setters and setAccentColor write to it.
     */
    private val headline: TextView = view.findViewById(R.id.encounter_headline)

    fun senderName(): TextView = itemView.findViewById(R.id.encounter_sender_name)

    fun bodyView(): TextView = itemView.findViewById(R.id.encounter_body)

    fun dateHeader(): DateSeparatorView = itemView.findViewById(R.id.encounter_date_header)

    fun actionButton(): Button = itemView.findViewById(R.id.encounter_action_button)

    fun setTimestamp(timestamp: DateTime) {
        // Uses MessageHolder's short time format, so notice rows and message rows show times the
        // same way.
        itemView.findViewById<TextView>(R.id.encounter_timestamp).text = timestamp.toString(MessageHolder.TIME_FORMAT)
    }

    fun setHeadlineRes(resId: Int) {
        headline.setText(resId)
    }

    fun setHeadline(text: String) {
        headline.text = text
    }

    fun setAccentColor(colorRes: Int) {
        // colorRes is a color resource id, resolved through the row's context, and the one
        // resolved color is used for both the accent bar and the headline.
        val color = ContextCompat.getColor(itemView.context, colorRes)
        itemView.findViewById<View>(R.id.encounter_accent).setBackgroundColor(color)
        headline.setTextColor(color)
    }

    /**
     * Encounter notices read in italics; progress notes read as plain rows that open on a tap.
     */
    fun setEncounterStyle(isEncounter: Boolean) {
        bodyView().setTypeface(null, if (isEncounter) Typeface.ITALIC else Typeface.NORMAL)
    }

    fun setActionButtonVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button takes no space in the row.
        actionButton().visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setActionButtonLabel(label: String) {
        actionButton().text = label
    }
}
