package com.welnevan.android.main.view.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.welnevan.android.AppStyleables
import com.welnevan.vahealthchat.R

/**
 * [FormCardView] is a [CardView] subclass designed to wrap up the contents of a form with a header.
 */
class FormCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int? = null
) : CardView(
    context,
    attrs,
    defStyle ?: R.attr.formCardViewStyle
) {
    lateinit var header: TextView

    init {
        // The header must exist before applyStyledText assigns its text, or the lateinit access
        // throws.
        createHeader()
        applyStyledText(attrs)
    }

    private fun createHeader() {
        val inflater = LayoutInflater.from(context)
        // Not attached here; onFinishInflate adds it to the tagged form instead.
        header = inflater.inflate(R.layout.layout_form_card_header, this, false) as TextView
    }

    @SuppressLint("Recycle")
    private fun applyStyledText(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, AppStyleables.FormCardView).run {
            // Read before recycle; a null or empty value keeps the inflated header's own text.
            val text = getString(R.styleable.FormCardView_formCardHeader)
            recycle()
            if (text.isNullOrEmpty().not()) {
                header.text = text
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The form is found by its tag and the header is placed at its top.
        val form = findViewWithTag<View>(context.getString(R.string.FORM_CARD_TAG)) as LinearLayout
        form.addView(header, 0)
    }
}
