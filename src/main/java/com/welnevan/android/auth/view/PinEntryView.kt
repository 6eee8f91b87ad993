package com.welnevan.android.auth.view

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.welnevan.android.R

/**
 * One page of the lock screen: a header, four passcode dots and a hint.
 */
class PinEntryView(context: Context) : LinearLayout(context) {
    private val header: TextView
    private val hint: TextView
    private val dots: List<TextView>

    init {
        LayoutInflater.from(context).inflate(R.layout.view_pin_entry, this, true)
        header = findViewById(R.id.pinEntryHeader)
        hint = findViewById(R.id.pinEntryHint)
        dots = listOf(R.id.pinDot1, R.id.pinDot2, R.id.pinDot3, R.id.pinDot4).map { findViewById<TextView>(it) }
    }

    fun setHeader(headerTextResId: Int, accessibilityTextResId: Int) {
        header.setText(headerTextResId)
        header.contentDescription = context.getString(accessibilityTextResId)
    }

    fun setHintVisible(visible: Boolean) {
        hint.visibility = if (visible) VISIBLE else GONE
    }

    fun setFilledCount(count: Int) {
        dots.forEachIndexed { index, dot -> dot.isActivated = index < count; dot.text = if (index < count) "\u25CF" else "\u25CB" }
    }
}
