/*
 * Turns an ordered list of stream messages into RecyclerView rows. getItemViewType sorts each
 * position into one of six numeric view types, onCreateViewHolder inflates the matching layout and
 * holder, and onBindViewHolder hands each row to a bind method for its type. Taps on pending
 * messages, progress notes and encounter action buttons become view events pushed into
 * eventSubject, which callers observe through clickEvents; message holders also receive that
 * subject to publish into. The stream given to updateStream only changes how patient senders are
 * named, and setTypingText writes into the typing-indicator holder kept from creation.
 */
package com.welnevan.androidsdk.eventstream.view

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.welnevan.androidsdk.ColorIds
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.data.ActionButton
import com.welnevan.androidsdk.data.Message
import com.welnevan.androidsdk.data.MessageMetaData
import com.welnevan.androidsdk.data.Stream
import com.welnevan.androidsdk.data.Type
import com.welnevan.androidsdk.data.isPatient
import com.welnevan.androidsdk.eventstream.model.EventStreamViewEvent
import com.welnevan.androidsdk.eventstream.model.ViewEvent
import com.welnevan.androidsdk.eventstream.view.holder.AttachmentHolder
import com.welnevan.androidsdk.eventstream.view.holder.ConsecutiveMessageHolder
import com.welnevan.androidsdk.eventstream.view.holder.EncounterHolder
import com.welnevan.androidsdk.eventstream.view.holder.MessageHolder
import com.welnevan.androidsdk.eventstream.view.holder.TypingIndicatorHolder
import com.welnevan.androidsdk.coroutines.hasContent
import com.welnevan.androidsdk.coroutines.hide
import com.welnevan.androidsdk.coroutines.show

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import org.joda.time.DateTime

/**
 * Row list is the messages in order plus one trailing typing-indicator row. Clicks and taps on
 * rows are reported through eventSubject, which `clickEvents` exposes.
 */
internal class StreamEventAdapter(
    private val inflater: LayoutInflater,
    private val messages: List<Message>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Exposes eventSubject as a plain Observable so subscribers cannot emit into it; as a
     * PublishSubject it delivers only events emitted after a subscriber attaches.
     */
    val clickEvents: Observable<EventStreamViewEvent>
        get() = eventSubject
    /**
     * Shared sink for row events: the companion click handlers and the message holders built in
     * onCreateViewHolder all push into it.
     */
    private val eventSubject: PublishSubject<EventStreamViewEvent> = PublishSubject.create()
    /**
     * Handed to message and consecutive-message holders when they are created; the adapter itself
     * never emits into it.
     */
    private val nameSubject: PublishSubject<String> = PublishSubject.create()

    private val nameEvents: Observable<String>
        get() = nameSubject

    /**
     * Replaced each time a typing-indicator row is created, so it refers to the most recently
     * created one; it stays null until RecyclerView first asks for that row.
     */
    private var typingIndicatorHolder: TypingIndicatorHolder? = null
    /**
     * Null until updateStream is called; bindMessage then treats the stream as having no patient.
     */
    private var stream: Stream? = null

    /**
     * Binds a follow-up message from the same sender, which has no name, avatar or day header;
     * only the body, opacity, attachment and row click are set.
     */
    private fun bindConsecutiveMessage(holder: ConsecutiveMessageHolder, chatMessage: Message) {
        holder.messageText().text = chatMessage.body

        // A pending message is dimmed to half opacity, its whole row reports
        // FailedMessageClicked, and its attachment ignores taps.
        if (chatMessage.isTemporary) {
            holder.messageText().alpha = .5f
            holder.attachmentView().alpha = .5f
            bindTempAttachment(chatMessage, holder)
            holder.itemView.setOnClickListener { onTemporaryClickConsecutive(this, chatMessage, it) }
            holder.attachmentView().isClickable = false
        } else {
            holder.messageText().alpha = 1.0f
            holder.attachmentView().alpha = 1.0f
            bindAttachment(chatMessage, holder)
            holder.itemView.setOnClickListener(null)
            holder.attachmentView().isClickable = true
        }
    }

    /**
     * Binds both encounter (103) and formatted universal message (105) rows, which share one
     * layout.
     */
    private fun bindEncounter(holder: EncounterHolder, message: Message, position: Int) {
        // Each known action picks a headline icon and an accent colour, and only TRANSFER uses the
        // active colour. Any other action, null included, has no icon, so the message's own
        // headline text is shown instead.
        val (iconRes, colorRes) = when (message.encounterAction) {
            MessageMetaData.Action.DISMISS -> SecondaryResourceIds.encounter_dismiss to ColorIds.encounter_inactive
            MessageMetaData.Action.TRANSFER -> SecondaryResourceIds.encounter_transfer to ColorIds.encounter_active
            MessageMetaData.Action.ADMIN_DISMISS -> SecondaryResourceIds.encounter_dismiss to ColorIds.encounter_inactive
            MessageMetaData.Action.CANCEL -> SecondaryResourceIds.encounter_cancel to ColorIds.encounter_inactive
            else -> null to ColorIds.encounter_inactive
        }

        val user = message.sender

        holder.senderName().text = user.name
        holder.setTimestamp(message.createdAt)
        holder.bodyView().text = message.body

        if (iconRes != null) {
            holder.setHeadlineRes(iconRes)
        } else {
            holder.setHeadline(message.headline ?: "")
        }

        holder.setAccentColor(colorRes)
        holder.setEncounterStyle(true)

        val isDayBoundary = isDayBoundary(message, position)
        if (isDayBoundary) {
            holder.dateHeader().setDate(message.createdAt)
            holder.dateHeader().visibility = View.VISIBLE
        } else {
            holder.dateHeader().visibility = View.GONE
        }

        holder.setActionButtonVisible(message.metadata?.actionButton != null)
        holder.setActionButtonLabel(message.metadata?.actionButton?.label ?: "")
        // The listener is attached even when there is no button; onEncounterActionClick then finds
        // no action and emits nothing.
        holder.actionButton().setOnClickListener { onEncounterActionClick(message, this, it) }

        // Body and action button are only shown while the action button has not expired
        val expiresAt = message.metadata?.actionButton?.expiresAt
        if (expiresAt != null) {
            // compareTo > 0 means expiresAt is still in the future: an expiry one minute from now
            // keeps both views visible, and one a minute ago hides both. The check runs only at
            // bind time, so a row stays as it is after the moment passes until it is bound again.
            val isActionButtonActive = expiresAt.compareTo(DateTime.now()) > 0
            holder.bodyView().visibility = if (isActionButtonActive) View.VISIBLE else View.GONE
            holder.actionButton().visibility = if (isActionButtonActive) View.VISIBLE else View.GONE
        } else {
            holder.bodyView().visibility = View.VISIBLE
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindMessage(holder: MessageHolder, message: Message, position: Int) {
        val sender = message.sender
        // A patient sender other than the stream's patient is shown as "<stream patient full name>
        // / <sender name>" (the sender name alone without a stream patient), with both profiles in
        // the avatar.
        if (sender.id != stream?.patient?._id && isPatient(message.sender)) {
            holder.nameView().text = stream?.patient?._fullLegalName?.let { "$it / " }.orEmpty() + sender.name
            holder.avatar().setProfiles(stream?.patient, message.sender)
            holder.pronounsView().hide()
        } else {
            holder.nameView().text = sender.name

            if(sender.pronouns.hasContent()) {
                holder.pronounsView().show()
                holder.pronounsView().text = "(" + sender.pronouns + ")"
            } else {
                holder.pronounsView().hide()
            }

            holder.avatar().setProfile(sender)
        }
        holder.avatar().contentDescription = "User profile " +
                "image"
        holder.messageBody().text = message.body
        holder.setSentAt(message.createdAt)
        holder.nameView().requestLayout()

        val isDayBoundary = isDayBoundary(message, position)
        if (isDayBoundary) {
            holder.dayHeader().setDate(message.createdAt)
            holder.dayHeader().visibility = View.VISIBLE
        } else {
            holder.dayHeader().visibility = View.GONE
        }

        // Same pending-message handling as bindConsecutiveMessage, except that the sender name is
        // dimmed too and onTemporaryClick handles the row tap.
        if (message.isTemporary) {
            holder.messageBody().alpha = .5f
            holder.nameView().alpha = .5f
            holder.attachmentView().alpha = .5f
            bindTempAttachment(message, holder)
            holder.itemView.setOnClickListener { onTemporaryClick(this, message, it) }
            holder.attachmentView().isClickable = false
        } else {
            holder.messageBody().alpha = 1.0f
            holder.nameView().alpha = 1.0f
            holder.attachmentView().alpha = 1.0f
            bindAttachment(message, holder)
            holder.itemView.setOnClickListener(null)
            holder.attachmentView().isClickable = true
        }
    }

    /**
     * Progress notes reuse the encounter layout with a fixed progress icon, the active colour and
     * no action button, and a row tap emits ViewProgressNote. This is the only bind path that
     * passes false to setEncounterStyle.
     */
    private fun bindProgress(holder: EncounterHolder, message: Message, position: Int) {
        val user = message.sender

        holder.senderName().text = user.name
        holder.setTimestamp(message.createdAt)
        holder.bodyView().text = message.body
        holder.setHeadlineRes(SecondaryResourceIds.encounter_progress)
        holder.itemView.setOnClickListener { onNoticeClick(this, message, it) }
        holder.setEncounterStyle(false)
        holder.setAccentColor(ColorIds.encounter_active)
        holder.setActionButtonVisible(false)

        val isDayBoundary = isDayBoundary(message, position)
        if (isDayBoundary) {
            holder.dateHeader().setDate(message.createdAt)
            holder.dateHeader().visibility = View.VISIBLE
        } else {
            holder.dateHeader().visibility = View.GONE
        }
    }

    /**
     * Only valid for positions below messages.size; the last adapter position belongs to the
     * typing indicator and must not reach this method.
     */
    private fun getMessage(position: Int): Message {
        return messages[position]
    }

    /**
     * A message is grouped under the one before it when both are plain messages from the same
     * sender and the earlier one is less than five minutes older. Example: previous at 10:00 and
     * current at 10:04 give a cutoff of 9:59, and 10:00 is after it, so the row is consecutive;
     * current at 10:06 gives 10:01, so it is not. Exactly five minutes apart is not consecutive.
     */
    private fun isConsecutive(message: Message, position: Int): Boolean {
        if (position == 0 || !message.isMessage) {
            return false
        }

        val previousCreatedAt = messages[position - 1].createdAt
        return messages[position - 1].sender.id == message.sender.id
                && messages[position - 1].messageType == Type.Message
                && previousCreatedAt.isAfter(message.createdAt.minusMinutes(5).toInstant())
    }

    private fun bindAttachment(message: Message, holder: AttachmentHolder) {
        // Every path either shows an image or calls clearAttachment, so a recycled holder never
        // keeps the previous row's image.
        val attachment = message.attachment
        if (attachment != null) {
            // The preview URL is preferred over the full attachment URL. The holder is cleared
            // when neither is a non-empty string.
            val url = attachment.preview?.url ?: attachment.url
            if (url?.isNotEmpty() == true) {
                holder.showAttachment(url, message.id)
            } else {
                holder.clearAttachment()
            }
        } else {
            holder.clearAttachment()
        }
    }

    /**
     * Pending messages show their locally held bitmap instead of a URL; setHasAlpha changes that
     * bitmap object itself before it is shown.
     */
    private fun bindTempAttachment(message: Message, holder: AttachmentHolder) {
        val bmp = message.tempAttachment?.tempBmp
        if (bmp != null) {
            bmp.setHasAlpha(true)
            holder.showTempAttachment(bmp, message.id)
        } else {
            holder.clearAttachment()
        }
    }

    /**
     * A row gets a date header when it is the first row or when its calendar date differs from the
     * previous message's, with each date taken in that DateTime's own zone. Example: 23:50
     * followed by 00:10 the next day differ, so the later row shows a header.
     */
    private fun isDayBoundary(message: Message, position: Int): Boolean {
        val isDayBoundary: Boolean
        if (position == 0) {
            isDayBoundary = true
        } else {
            val lastMsg = messages[position - 1]
            isDayBoundary = message.createdAt.toLocalDate() != lastMsg.createdAt.toLocalDate()
        }
        return isDayBoundary
    }

    /**
     * One extra row for the typing indicator, so an empty list still yields a single row.
     */
    override fun getItemCount(): Int {
        return messages.size + 1
    }

    // View types: 100 message, 101 consecutive message, 102 progress,
    // 103 encounter, 104 typing indicator, 105 formatted message
    override fun getItemViewType(position: Int): Int {
        if (position == itemCount - 1)
            return 104
        else {
            val message = getMessage(position)
            // Order matters: a message flagged as progress gets 102 even if it is also an
            // encounter or formatted, and consecutive grouping is only checked for messages that
            // match none of the three flags.
            return when {
                message.isProgress -> {
                    102
                }
                message.isEncounter -> {
                    103
                }
                message.isFormattedUniversalMessage -> {
                    105
                }
                isConsecutive(message, position) -> {
                    101
                }
                else -> {
                    100
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Cleared before dispatch so a recycled holder never keeps a previous row's handler;
        // bindProgress and the pending-message paths then set their own.
        holder.itemView.setOnClickListener(null)
        when (getItemViewType(position)) {
            100 -> {
                bindMessage(holder as MessageHolder, getMessage(position), position)
            }
            101 -> {
                bindConsecutiveMessage(
                    holder as ConsecutiveMessageHolder,
                    getMessage(position)
                )
            }
            102 -> {
                bindProgress(holder as EncounterHolder, getMessage(position), position)
            }
            103, 105 -> {
                bindEncounter(holder as EncounterHolder, getMessage(position), position)
            }
            // Nothing to bind; the indicator's text changes only through setTypingText.
            104 -> { }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            100 -> {
                val messageView = inflater.inflate(R.layout.holder_stream_event_message, parent, false)
                MessageHolder(messageView, nameSubject, eventSubject)
            }
            101 -> {
                val messageView = inflater.inflate(R.layout.holder_stream_event_message_consecutive, parent, false)
                ConsecutiveMessageHolder(messageView, nameSubject, eventSubject)
            }
            // Progress, encounter and formatted rows share one layout. Their holder gets no
            // subjects, because their events come from the adapter's own handlers.
            102, 103, 105 -> {
                val encounterView = inflater.inflate(
                    R.layout.holder_stream_event_encounter,
                    parent, false
                )
                EncounterHolder(encounterView)
            }
            104 -> {
                val typingIndicatorView = inflater.inflate(
                    R.layout.holder_typing_indicator,
                    parent,
                    false
                )
                // Kept so that setTypingText can reach the row; a later creation replaces this
                // reference.
                typingIndicatorHolder = TypingIndicatorHolder(typingIndicatorView)
                typingIndicatorHolder!!
            }
            else -> throw IllegalArgumentException("Unknown stream event type")
        }
    }

    /**
     * Only stores the stream; rows already bound keep their names until RecyclerView binds them
     * again.
     */
    fun updateStream(stream: Stream?) {
        this.stream = stream
    }

    /**
     * Does nothing when no typing-indicator holder has been created yet.
     */
    fun setTypingText(name: String) {
        typingIndicatorHolder?.typingNameView()?.text = name
    }

    companion object {

        /**
         * NAVIGATE emits StreamSelected and VIDEO emits JoinVideo, both with the button's
         * streamId. A missing button, any other action or a null streamId emits nothing.
         */
        private fun onEncounterActionClick(
            message: Message,
            adapter: StreamEventAdapter,
            view: View
        ) {
            val actionButton = message.metadata?.actionButton
            when (actionButton?.action) {
                ActionButton.Action.NAVIGATE -> {
                    actionButton.streamId?.let {
                        adapter.eventSubject.onNext(ViewEvent.StreamSelected(it))
                    }
                }
                ActionButton.Action.VIDEO -> {
                    actionButton.streamId?.let {
                        adapter.eventSubject.onNext(ViewEvent.JoinVideo(it))
                    }
                }
                else -> { }
            }
        }

        private fun onTemporaryClickConsecutive(
            adapter: StreamEventAdapter,
            message: Message,
            view: View
        ) {
            adapter.eventSubject.onNext(ViewEvent.FailedMessageClicked(message))
        }

        private fun onTemporaryClick(
            adapter: StreamEventAdapter,
            message: Message,
            view: View
        ) {
            adapter.eventSubject.onNext(ViewEvent.FailedMessageClicked(message))
        }

        private fun onNoticeClick(adapter: StreamEventAdapter, message: Message, view: View) {
            adapter.eventSubject.onNext(ViewEvent.ViewProgressNote(message))
        }

    }
}
