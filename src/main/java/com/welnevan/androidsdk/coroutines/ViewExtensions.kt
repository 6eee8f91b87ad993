/*
 * View and text helpers: bold and clickable spans on TextViews, support text chosen from the
 * customer's data, scroll and slide helpers, and drawing a Drawable into a bitmap. Each acts only
 * on its receiver and arguments. The nullable-receiver versions change nothing when the receiver
 * is null.
 */
package com.welnevan.androidsdk.coroutines

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.welnevan.androidsdk.SecondaryResourceIds
import com.welnevan.androidsdk.settings.model.Customer
import timber.log.Timber

fun TextView?.setBoldPrefix(boldText: String, normalText: String) {
    this?.let {
        val ssb = SpannableStringBuilder()
        val boldSpan = StyleSpan(Typeface.BOLD)
        val indexStart = ssb.length
        ssb.append("$boldText ")
        // The bold span covers boldText and its trailing space. INCLUSIVE_EXCLUSIVE would keep
        // text inserted at the start bold and text added at the end plain.
        ssb.setSpan(boldSpan, indexStart, ssb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        ssb.append(normalText)
        it.text = SpannedString(ssb)
    }
}

fun TextView?.setSupportContactText(customer: Customer?) {
    // A null receiver is only logged; the null-safe calls below then change nothing.
    this ?: Timber.d("Failed to get Contact Support text")
    if (customer?.supportEmail.isNotNullOrEmpty()) {
        val string = this?.context?.getString(SecondaryResourceIds.supportEmailText, customer?.supportEmail) ?: ""
        this?.text = string
    } else {
        val string = this?.context?.getString(SecondaryResourceIds.supportText) ?: ""
        this?.text = string
    }
}

fun TextView.setClickableLinks(vararg links: Pair<String, View.OnClickListener>) {
    val spannableString = SpannableString(text)
    var startIndexOfLink = -1
    for (link in links) {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // Clear the selection left by the click
                val span = (view as TextView).text
                // Setting the selection to index 0 clears the highlight left on the tapped span.
                // The cast relies on the text being set as SPANNABLE below.
                Selection.setSelection((span as Spannable), 0)
                view.invalidate()
                link.second.onClick(view)
            }
            override fun updateDrawState(textPaint: TextPaint) {
                textPaint.color = textPaint.linkColor
                textPaint.isUnderlineText = true
            }
        }
        // Each search starts one past the previous match, so phrases must appear in the order
        // passed, and a repeated phrase binds to its next occurrence. A phrase not found gives -1,
        // which setSpan rejects by throwing.
        startIndexOfLink = this.text.toString().indexOf(link.first, startIndexOfLink + 1, ignoreCase = false)
        spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.first.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Without LinkMovementMethod, the spans would not receive taps.
    movementMethod = LinkMovementMethod.getInstance()
    setText(spannableString, TextView.BufferType.SPANNABLE)
}

fun NestedScrollView?.scrollToBottom() {
    this?.fullScroll(View.FOCUS_DOWN)
}

fun NestedScrollView?.scrollToTop() {
    this?.fullScroll(View.FOCUS_UP)
}

fun View.slideOut() {
    // The view moves down by its own height over 500 ms; slideIn runs the same path in reverse.
    val animate = TranslateAnimation(0f, 0f, 0f, this.height.toFloat())
    animate.duration = 500L
    animate.fillAfter = true
    this.startAnimation(animate)
    this.hide()
    this.clearAnimation()
}

fun View.slideIn() {
    this.show()
    val animate = TranslateAnimation(0f, 0f, this.height.toFloat(), 0f)
    animate.duration = 500L
    animate.fillAfter = true
    this.startAnimation(animate)
}

fun Drawable.drawableToBitmap(): Bitmap? {
    var bitmap: Bitmap? = null
    try {
        // createBitmap throws for a width or height of zero or less, as a drawable with no
        // intrinsic size reports. The catch then returns null.
        bitmap = Bitmap.createBitmap(
            this.intrinsicWidth,
            this.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        if (bitmap != null) {
            val canvas = Canvas(bitmap)
            // Bounds match the bitmap so the drawable fills it.
            this.setBounds(0, 0, canvas.width, canvas.height)
            this.draw(canvas)
        }
    } catch (e: Exception) {
        Timber.w("Error decoding drawable")
        return null
    }
    return bitmap
}
