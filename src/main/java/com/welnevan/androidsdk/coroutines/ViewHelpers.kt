/*
 * Extension helpers for Android views: show and hide (with many alias names that all call show()
 * or hide()), short fade animations, the enabled and greyed state, dp-to-pixel conversion,
 * resource lookups through the view's context, toast and snackbar messages, and null-tolerant
 * reads of text fields and check boxes. Each helper acts on its receiver alone and keeps no state
 * of its own.
 */
package com.welnevan.androidsdk.coroutines

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import com.google.android.material.snackbar.Snackbar

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE, unlike INVISIBLE, also frees the view's space in the layout.
    visibility = View.GONE
}

fun View.visible() = show()

fun View.gone() = hide()

fun View.makeVisible() = show()

fun View.makeGone() = hide()

fun View.showView() = show()

fun View.hideView() = hide()

fun View.setVisible(visible: Boolean) = if (visible) show() else hide()

/**
 * Length of both fades, in milliseconds.
 */
private const val ANIMATION_MS = 250L

/** Fades the view in. */
fun View.showAnimated() {
    // The view is already fully shown, and starting the fade again would blink it to transparent.
    if (visibility == View.VISIBLE && alpha == 1f) return
    // Alpha goes to zero before show() so the view never appears at full opacity for a frame.
    alpha = 0f
    show()
    animate().alpha(1f).setDuration(ANIMATION_MS).setListener(null)
}

/** Fades the view out, then removes it from the layout. */
fun View.hideAnimated() {
    if (visibility != View.VISIBLE) return
    animate().alpha(0f).setDuration(ANIMATION_MS).withEndAction {
        hide()
        // Reset to opaque so a later plain show() does not bring back an invisible view.
        alpha = 1f
    }
}

/** Greys the view out and stops it taking input. */
fun View.disableView() {
    isEnabled = false
    alpha = 0.5f
}

fun View.enableView() {
    isEnabled = true
    alpha = 1f
}

/**
 * Scales by screen density and truncates: 16 dp at density 2.625 gives 42 px, and 5 dp gives
 * 13.125, so 13.
 */
fun Context.dpToPx(dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

fun View.dpToPx(dp: Int): Int = context.dpToPx(dp)

fun View.getColor(@ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

fun View.getDrawable(@DrawableRes drawableRes: Int): Drawable? = ContextCompat.getDrawable(context, drawableRes)

fun View.getString(@StringRes stringRes: Int): String = context.getString(stringRes)

fun View.showToast(@StringRes stringRes: Int) {
    Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show()
}

fun View.showSnackbar(message: String) {
    Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
}

fun EditText?.textOf(): String? = this?.text?.toString()

fun EditText?.isEditTextFilled(): Boolean = this != null && text.toString().hasText()

fun TextView?.isTextViewFilled(): Boolean = this != null && text.toString().hasText()

fun CheckBox?.isChecked(): Boolean = this?.isChecked == true

fun TextView.applyText(value: String) {
    text = value
}

/** Shows the text as an entered value (primary text colour) rather than as a placeholder. */
fun TextView.applyTextStyle() {
    val value = TypedValue()
    // The colour is applied only when the theme gives it as a resource reference; if resolution
    // fails or yields a literal colour (resourceId 0), the text colour stays as it was.
    if (context.theme.resolveAttribute(android.R.attr.textColorPrimary, value, true) && value.resourceId != 0) {
        setTextColor(ContextCompat.getColorStateList(context, value.resourceId))
    }
}

fun CircularProgressButton.setButtonText(@StringRes textRes: Int) {
    text = context.getString(textRes)
}
