/*
 * Shared base for message rows that can hold a picture. Subclasses supply the ImageView, and this
 * class either loads a server picture through Glide, shows a local bitmap, or hides the view.
 */
package com.welnevan.androidsdk.eventstream.view.holder

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welnevan.androidsdk.eventstream.model.EventStreamViewEvent
import com.welnevan.androidsdk.eventstream.model.ViewEvent
import io.reactivex.subjects.PublishSubject

/**
 * A message row with a picture: a tap on a sent picture asks to preview it full screen.
 */
internal abstract class AttachmentHolder(
    view: View,
    private val eventSubject: PublishSubject<EventStreamViewEvent>
) : RecyclerView.ViewHolder(view) {

    abstract fun attachmentView(): ImageView

    fun showAttachment(url: String, messageId: String) {
        val image = attachmentView()
        image.visibility = View.VISIBLE
        // Both show paths give the same name for a message id, for example message 42 gets
        // attachment_42, so the preview transition matches the row.
        image.transitionName = "attachment_$messageId"
        Glide.with(image).load(url).into(image)
        image.setOnClickListener {
            eventSubject.onNext(ViewEvent.PreviewImage(url, it, it.transitionName))
        }
    }

    fun showTempAttachment(bmp: Bitmap, messageId: String) {
        val image = attachmentView()
        image.visibility = View.VISIBLE
        image.transitionName = "attachment_$messageId"
        // A temporary bitmap has no url to preview, so a click listener left on a recycled row is
        // removed.
        image.setOnClickListener(null)
        image.setImageBitmap(bmp)
    }

    fun clearAttachment() {
        val image = attachmentView()
        // Cancels any pending Glide load, so a recycled row does not later receive another
        // message's picture.
        Glide.with(image).clear(image)
        image.setImageDrawable(null)
        image.setOnClickListener(null)
        image.visibility = View.GONE
    }
}
