/*
 * Shows one progress note from the fragment's arguments. newInstance flattens the Message and plan
 * name into string entries, and onViewCreated reads them back into the sender cell, the plan line
 * and the body. Keeping only strings in the Bundle lets the system recreate the page from its
 * arguments.
 */
package com.welnevan.androidsdk.eventstream.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.widgets.BaseFragment

/**
 * A care team's progress note opened from the stream.
 */
internal class ProgressNoteFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_progress_note, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the fragment was built without newInstance; a missing key
        // becomes an empty string through orEmpty rather than null.
        val args = requireArguments()
        view.findViewById<ProgressNoteUserCellView>(R.id.progress_note_user).bind(
            args.getString(SENDER_NAME).orEmpty(),
            args.getString(CREATED_AT).orEmpty(),
            args.getString(SENDER_IMAGE).orEmpty(),
            args.getString(SENDER_INITIALS).orEmpty()
        )
        view.findViewById<TextView>(R.id.progress_note_plan).text =
            getString(R.string.progress_note_plan, args.getString(PLAN_NAME).orEmpty())
        // Set directly without orEmpty, and a null body leaves the TextView empty.
        view.findViewById<TextView>(R.id.progress_note_body).text = args.getString(BODY)
    }

    companion object {
        private const val SENDER_NAME = "sender_name"
        private const val SENDER_IMAGE = "sender_image"
        private const val SENDER_INITIALS = "sender_initials"
        private const val CREATED_AT = "created_at"
        private const val BODY = "body"
        private const val PLAN_NAME = "plan_name"

        fun newInstance(progressNote: Message, planName: String): Fragment = ProgressNoteFragment().apply {
            arguments = Bundle().apply {
                putString(SENDER_NAME, progressNote.sender.name)
                putString(SENDER_IMAGE, progressNote.sender.imageUrl)
                putString(SENDER_INITIALS, progressNote.sender.initials)
                // The date is formatted once here, in the default locale's medium date-time style,
                // so the page only ever holds a string.
                putString(CREATED_AT, progressNote.createdAt.toString(MessageTimeFormat))
                putString(BODY, progressNote.body)
                putString(PLAN_NAME, planName)
            }
        }

        private val MessageTimeFormat = org.joda.time.format.DateTimeFormat.mediumDateTime()
    }
}
