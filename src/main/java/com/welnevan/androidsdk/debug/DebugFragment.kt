/*
 * Builds the debug screen entirely in code: a padded, selectable TextView inside a white
 * ScrollView, filled once from the session's state when the view is created. The title is set
 * after the view exists.
 */
package com.welnevan.androidsdk.debug

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.dpToPx
import com.welnevan.androidsdk.coroutines.setScreenTitle
import com.welnevan.androidsdk.session.CirrusSession
import com.welnevan.androidsdk.session.SdkSession
import com.welnevan.androidsdk.widgets.BaseFragment

/**
 * Debug page of the settings list (shown when WelneVan.enableDebugFragmentInSettings is on): the
 * session's SDK id, server addresses, user and stream, one per line.
 */
class DebugFragment : BaseFragment() {
    /**
     * This is always the global SdkSession object, typed as CirrusSession for the reads below.
     */
    private val session: CirrusSession = SdkSession

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val textView = TextView(context).apply {
            val padding = context.dpToPx(16)
            setPadding(padding, padding, padding, padding)
            // Selectable so the values can be copied.
            setTextIsSelectable(true)
            text = debugLines().joinToString("\n")
        }
        return ScrollView(context).apply {
            setBackgroundColor(Color.WHITE)
            // A clickable root consumes touches, so they don't reach views behind this screen.
            isClickable = true
            addView(textView)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setScreenTitle(R.string.debug_title)
    }

    /**
     * Values are read once; a null user prints "User: null", and a missing dependents list counts
     * as 0.
     */
    private fun debugLines(): List<String> = listOf(
        "SDK id: ${session.getSdkId()}",
        "API: ${session.apiRootUrl}",
        "Websocket: ${session.websocketUrl}",
        "Socket open: ${session.isSocketOpen()}",
        "User: ${session.currentUser?.id}",
        "Dependents: ${session.currentUser?.dependents?.size ?: 0}",
        "Stream: ${session.stream?.id}"
    )
}
