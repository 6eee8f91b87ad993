package com.welnevan.androidsdk.eventstream.model

import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.eventstream.presenter.EventStreamPresenter

/**
 * Asks the presenter for the next (older) page when the user scrolls up near the top of the list.
 */
class EventStreamScrollListener(
    private val view: BaseStreamView,
    private val presenter: EventStreamPresenter,
    private val threshold: Int = 3
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy < 0 && view.getFirstVisibleItemPosition() in 0..threshold) {
            presenter.refresh()
        }
    }
}
