package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

/**
 * The message store changes under the list from the network thread's results; an inconsistency
 * RecyclerView detects during layout is logged instead of crashing the screen.
 */
class LinearLayoutManagerWrapper(context: Context) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Timber.e(e, "Inconsistency in the event stream list")
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
