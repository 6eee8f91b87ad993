/*
 * Binds a list of ListItemViewType values to ListItemViewHolder rows and passes the optional
 * listener to each holder it creates.
 */
package com.welnevan.androidsdk.settings.view

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welnevan.androidsdk.settings.model.ListItemViewType

open class SettingsListAdapter(private val listener: ListItemView?, data: List<ListItemViewType>) : RecyclerView.Adapter<ListItemViewHolder>() {
    var items: List<ListItemViewType> = data

    override fun onBindViewHolder(holder: ListItemViewHolder, position: Int) {
        return holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        return ListItemViewHolder.create(parent.context, parent, listener)
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type. As a result, onCreateViewHolder runs for every
        // position and holders are not shared between positions.
        return position
    }
}
