/*
 * Compound view that inflates a layout holding an icon, a header, details text and an edit icon,
 * then fills them from XML attributes. The constructor stores the attribute set before inflating,
 * so initView can bind the child views first and then apply the attributes. The public view fields
 * stay null until binding finishes.
 */
package com.welnevan.androidsdk.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.ColorIds
import com.welnevan.androidsdk.DrawableIds
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.StyleableIds
import com.welnevan.androidsdk.coroutines.getColor
import com.welnevan.androidsdk.coroutines.getDrawable
import com.welnevan.androidsdk.coroutines.hide
import com.welnevan.androidsdk.coroutines.show
import com.welnevan.androidsdk.databinding.DetailsTextViewBinding

internal class DetailsTextView : ConstraintLayout {
    var image: ImageView?
    var header: TextView?
    var details: TextView?
    var editIcon: ImageView?

    var attrs: AttributeSet?

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
        image = null
        header = null
        details = null
        editIcon = null

        // Must be set before initView, which reads attrs to decide whether attributes are applied.
        this.attrs = attrs

        initView(context)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with this view as root attaches the layout's children directly to it.
        val views = DetailsTextViewBinding.bind(inflater.inflate(LayoutIds.layout_details_text_view, this))
        bindViews(views)

        attrs?.let { applyAttributes(it) }
    }

    private fun bindViews(views: DetailsTextViewBinding) {
        image = views.image
        header = views.header
        details = views.details
        editIcon = views.editIcon
    }

    private fun applyAttributes(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, StyleableIds.DetailsTextView)
        val alwaysVisible = ta.getBoolean(StyleableIds.DetailsTextView_alwaysVisible, false)
        val showIcon = ta.getBoolean(StyleableIds.DetailsTextView_showIcon, false)
        // -1 means no drawable was given, which is checked below before setting the image.
        val drawableId = ta.getResourceId(StyleableIds.DetailsTextView_drawable, -1)
        val detailsText = ta.getString(StyleableIds.DetailsTextView_detailsText)
        val headerText = ta.getString(StyleableIds.DetailsTextView_headerText)

        // Recycled once all values are read, because a typed array must not be used afterwards.
        ta.recycle()

        // Details show when alwaysVisible is set, even with null or empty text, or whenever text
        // exists; otherwise they are hidden.
        if (alwaysVisible || !detailsText.isNullOrEmpty()) {
            details?.show()
            details?.setText(detailsText)
        } else {
            details?.hide()
        }

        if (drawableId != -1) {
            image?.setImageResource(drawableId)
        }

        // The tint is applied even when no drawable attribute was given.
        image?.imageTintList = ColorStateList.valueOf(getColor(ColorIds.details_icon_tint))

        // The edit icon is only made visible here, never hidden, so with showIcon false it keeps
        // the layout's own visibility.
        if (showIcon) {
            editIcon?.show()
            editIcon?.setImageDrawable(getDrawable(DrawableIds.ic_edit))
            editIcon?.imageTintList = ColorStateList.valueOf(getColor(ColorIds.details_icon_tint))
        }

        if (headerText.isNullOrEmpty().not()) {
            header?.setText(headerText)
        }
    }
}
