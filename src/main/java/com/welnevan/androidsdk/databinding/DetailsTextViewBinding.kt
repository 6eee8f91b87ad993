/*
 * Wraps an already inflated details row: image, header, text and edit icon.
 */
package com.welnevan.androidsdk.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welnevan.androidsdk.R

/** Views of layout_details_text_view. */
class DetailsTextViewBinding(
    val root: View,
    val image: ImageView,
    val header: TextView,
    val details: TextView,
    val editIcon: ImageView
) {
    companion object {
        /**
         * Ids are looked up under view, and each must exist because the parameters are non-null.
         */
        fun bind(view: View) = DetailsTextViewBinding(
            view,
            view.findViewById(R.id.detailsImage),
            view.findViewById(R.id.detailsHeader),
            view.findViewById(R.id.detailsText),
            view.findViewById(R.id.detailsEditIcon)
        )
    }
}
