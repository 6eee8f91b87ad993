/*
 * Row holder that looks up its body text and attachment image by id; showing and clearing the
 * picture comes from AttachmentHolder.
 */
package com.welnevan.androidsdk.eventstream.view.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.eventstream.model.EventStreamViewEvent
import io.reactivex.subjects.PublishSubject

internal class ConsecutiveMessageHolder(
    view: View,
    private val nameSubject: PublishSubject<String>,
    eventSubject: PublishSubject<EventStreamViewEvent>
) : AttachmentHolder(view, eventSubject) {

    /**
     * The view is looked up on each call, not cached.
     */
    fun messageText(): TextView = itemView.findViewById(R.id.consecutive_message_body)

    override fun attachmentView(): ImageView = itemView.findViewById(R.id.consecutive_message_attachment)
}
