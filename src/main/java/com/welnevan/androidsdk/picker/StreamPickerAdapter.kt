/*
 * Binds a list of StreamItem rows into RecyclerView holders, showing each row's title, an active
 * or inactive label and a red dot when it is selected. Each row tap is turned into an emission of
 * that row's streamId on a PublishSubject, which callers reach through streamSelections(). The
 * adapter itself never changes the list, so the count and each position's content stay as
 * constructed.
 */
package com.welnevan.androidsdk.picker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.coroutines.hide
import com.welnevan.androidsdk.coroutines.show
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The conversation rows; a tap emits the row's stream id on streamSelections(). */
class StreamPickerAdapter(private val items: List<StreamItem>) : RecyclerView.Adapter<StreamPickerAdapter.StreamHolder>() {
    /**
     * A PublishSubject keeps no past values, so a subscriber sees only taps made after it
     * subscribes.
     */
    private val selections = PublishSubject.create<String>()

    class StreamHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.streamItemName)
        val details: TextView = view.findViewById(R.id.streamItemDetails)
        val redDot: View = view.findViewById(R.id.streamItemRedDot)
    }

    fun streamSelections(): Observable<String> = selections

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StreamHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_stream_item, parent, false))

    override fun onBindViewHolder(holder: StreamHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.details.setText(if (item.isActive) R.string.stream_item_active else R.string.stream_item_inactive)
        if (item.selected) holder.redDot.show() else holder.redDot.hide()
        // The listener captures this item and is replaced on every bind, so a recycled holder
        // always reports the row it shows now.
        holder.itemView.setOnClickListener { selections.onNext(item.streamId) }
    }

    override fun getItemCount() = items.size
}
