/*
 * Wraps a message composer layout made of a text field, a send button, an attachment button and an
 * attachment preview. User input leaves as RxBinding observables, while the host pushes state in
 * through setters such as setImagePreview, clearText and showAttachmentButton. Child views are
 * looked up by id on each access, so none are available until the constructor has inflated the
 * layout.
 */
package com.welnevan.androidsdk.eventstream.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.coroutines.hideView
import com.welnevan.androidsdk.coroutines.showView
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import io.reactivex.Observable

internal class MessageInputBar(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * Records the last value given to showAttachmentButton; it starts true whatever the button's
     * initial state in the layout.
     */
    private var attachmentButtonShown = true

    private val editTextMessage: EditText
        get() {
            return findViewById(ResourceIds.et_message)
        }

    private val buttonSend: ImageButton
        get() {
            return findViewById(ResourceIds.btn_send)
        }

    private val buttonSendFile: ImageButton
        get() {
            return findViewById(ResourceIds.btn_send_file)
        }

    private val attachmentPreview: ImageView
        get() {
            return findViewById(ResourceIds.attachment_preview)
        }

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(LayoutIds.message_input_bar, this)
    }

    fun setHint(hint: String) {
        editTextMessage.hint = hint
    }

    fun setAttachmentButtonListener(listener: OnClickListener) {
        buttonSendFile.setOnClickListener(listener)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setEditTextTouchListener(listener: OnTouchListener) {
        editTextMessage.setOnTouchListener(listener)
    }

    val sendEvents: Observable<String>
        get() {
            // Each access builds a new observable, and the text is read when the click happens,
            // not when subscribing. RxView.clicks installs the button's click listener, so only
            // one subscriber receives clicks at a time.
            return RxView.clicks(buttonSend).map { editTextMessage.text.toString() }
        }

    val textChangeEvents: Observable<TextViewTextChangeEvent>
        get() {
            // RxBinding emits the current text as soon as this is subscribed, and clearText also
            // produces an event.
            return RxTextView.textChangeEvents(editTextMessage)
        }

    val previewClickEvents: Observable<Any>
        get() {
            return RxView.clicks(attachmentPreview)
        }

    fun setImagePreview(bitmap: Bitmap?) {
        if (bitmap != null) {
            attachmentPreview.visibility = View.VISIBLE
        } else {
            attachmentPreview.visibility = View.GONE
        }
        // Passing null clears the stored bitmap as well as hiding the preview.
        attachmentPreview.setImageBitmap(bitmap)
    }

    fun clearText() {
        editTextMessage.setText("")
    }

    var showAttachmentButton: Boolean
        get() {
            return attachmentButtonShown
        }
        set(show) {
            if (show) {
                buttonSendFile.showView()
            } else {
                buttonSendFile.hideView()
            }
            attachmentButtonShown = show
        }
}
