/*
 * A status bar that inflates its layout and keeps references to its title, subtitle and action
 * button. setStatus fills the texts, sets the background and picks the button's label and handler
 * from the QueueStatus. It then always shows the bar. Button taps send ViewEvents to the subject
 * given to the latest setStatus call. showBar and hideBar switch both visibility and height, so a
 * hidden bar takes up no space.
 */
package com.welnevan.androidsdk.widgets.queue

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.coroutines.hide
import com.welnevan.androidsdk.coroutines.show
import com.welnevan.androidsdk.data.QueueStatus
import com.welnevan.androidsdk.databinding.QueueStatusBinding
import com.welnevan.androidsdk.eventstream.model.ViewEvent
import com.welnevan.androidsdk.session.SdkSession
import io.reactivex.subjects.Subject

class QueueStatusBar constructor(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var actionButton: Button? = null

    private fun onCreateEncounterClick(clickListener: Subject<ViewEvent>, view: View) {
        // The encounter id is read from the session at tap time, not when the status was set. A
        // null or blank id sends nothing.
        val encounterId = SdkSession.stream?.activeEncounter?.id
        if (!encounterId.isNullOrBlank()) {
            clickListener.onNext(ViewEvent.EncounterSelected(encounterId))
        }
    }

    private fun onVerifyClick(clickListener: Subject<ViewEvent>, view: View) {
        clickListener.onNext(ViewEvent.VerifyRequested)
    }

    init {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val binding = QueueStatusBinding.bind(inflater.inflate(LayoutIds.view_queue_status, this))
        bindViews(binding)
    }

    private fun bindViews(binding: QueueStatusBinding) {
        titleView = binding.titleText
        subtitleView = binding.subtitleText
        actionButton = binding.actionButton
    }

    fun setStatus(
        title: CharSequence,
        subtitle: CharSequence,
        color: Int,
        queueStatusType: QueueStatus?,
        clickListener: Subject<ViewEvent>
    ) {
        // A blank title or subtitle hides its view instead of showing an empty line.
        if (title.isNotBlank()) {
            titleView?.show()
            titleView?.text = title
        } else {
            titleView?.hide()
        }
        if (subtitle.isNotBlank()) {
            subtitleView?.show()
            subtitleView?.text = subtitle
        } else {
            subtitleView?.hide()
        }
        // color is a drawable or color resource id, not a packed color value.
        setBackgroundResource(color)

        // A null type only logs the problem and leaves the button's visibility, text and listener
        // as the previous call set them.
        if (queueStatusType == null) {
            timber.log.Timber.e("QueueStatus type is null!")
        } else {
            when (queueStatusType) {
                QueueStatus.SUBSCRIBER_VERIFY -> {
                    actionButton?.show()
                    actionButton?.text = context.getString(SecondaryResourceIds.queue_status_verify_action)
                    actionButton?.setOnClickListener {
                        onVerifyClick(clickListener, it)
                    }
                }
                QueueStatus.UNASSIGNED -> {
                    actionButton?.show()
                    actionButton?.text = context.getString(SecondaryResourceIds.queue_status_unassigned_action)
                    actionButton?.setOnClickListener {
                        onCreateEncounterClick(clickListener, it)
                    }
                }
                else -> {
                    // Other statuses hide the button, but any earlier click listener stays
                    // attached.
                    actionButton?.hide()
                }
            }
        }

        showBar()
    }

    fun showBar() {
        visibility = VISIBLE
        titleView?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // layoutParams is used without a null check, so the bar must already have layout params
        // from its parent.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        invalidate()
    }

    fun hideBar() {
        // Height zero plus GONE collapses the bar, and showBar sets both back to wrap_content.
        layoutParams.height = 0

        visibility = GONE
        invalidate()
    }
}
