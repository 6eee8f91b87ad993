/*
 * Full message row holder: it exposes the sender name, pronouns, avatar, body and day header views
 * for the adapter to fill, and takes picture handling from AttachmentHolder.
 */
package com.welnevan.androidsdk.eventstream.view.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.eventstream.model.EventStreamViewEvent
import com.welnevan.androidsdk.eventstream.view.DateSeparatorView
import com.welnevan.androidsdk.eventstream.view.GuarantorAvatar
import io.reactivex.subjects.PublishSubject
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

internal class MessageHolder(
    view: View,
    private val nameSubject: PublishSubject<String>,
    eventSubject: PublishSubject<EventStreamViewEvent>
) : AttachmentHolder(view, eventSubject) {

    fun nameView(): TextView = itemView.findViewById(R.id.message_sender_name)

    fun pronounsView(): TextView = itemView.findViewById(R.id.message_sender_pronouns)

    fun avatar(): GuarantorAvatar = itemView.findViewById(R.id.message_avatar)

    fun messageBody(): TextView = itemView.findViewById(R.id.message_body)

    fun dayHeader(): DateSeparatorView = itemView.findViewById(R.id.message_day_header)

    override fun attachmentView(): ImageView = itemView.findViewById(R.id.message_attachment)

    fun setSentAt(sentAt: DateTime) {
        // Shows the time of day only, in the default locale's short style.
        itemView.findViewById<TextView>(R.id.message_sent_at).text = sentAt.toString(TIME_FORMAT)
    }

    companion object {
        /**
         * Joda formatters are immutable and thread-safe, so this one shared instance serves every
         * message and notice row.
         */
        val TIME_FORMAT = DateTimeFormat.shortTime()!!
    }
}
