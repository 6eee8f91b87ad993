package com.welnevan.androidsdk.coroutines.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Full-width closing row of a settings list: a one-pixel divider under the last entry.
 */
class ListItemRowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    init {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        setBackgroundColor(DIVIDER_COLOR)
    }

    private companion object {
        const val DIVIDER_COLOR = 0x1F000000
    }
}
