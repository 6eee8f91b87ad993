/*
 * Row holder for the typing indicator; the name lookup is typed nullable, so callers must handle a
 * missing view.
 */
package com.welnevan.androidsdk.eventstream.view.holder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R

internal class TypingIndicatorHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun typingNameView(): TextView? = itemView.findViewById(R.id.typing_indicator_name)
}
