/*
 * Binds one settings row. bind records the row's ListItemViewType, sets a click listener that
 * reports that type to the listener's showListItem, and fills the header, icon and optional
 * details. All three views belong to the listItemDetails DetailsTextView and are looked up again
 * on each access. Factory.create inflates listItem without attaching it, leaving attachment to the
 * RecyclerView.
 */
package com.welnevan.androidsdk.settings.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.settings.model.ListItemViewType
import com.welnevan.androidsdk.widgets.DetailsTextView

/**
 * With a null listener, taps are still wired but have no effect.
 */
class ListItemViewHolder(itemView: View, private val listener : ListItemView?)
    : RecyclerView.ViewHolder(itemView) {

    private var itemType: ListItemViewType? = null

    private fun onItemClick(viewType: ListItemViewType, view: View) {
        listener?.showListItem(viewType)
    }

    /**
     * Non-null details are shown and made visible again, which matters because a recycled holder
     * may have hidden them; null details hide the details view.
     */
    private fun setContent(header: String, details: String?, @DrawableRes icon: Int) {
        getTitle()?.text = header
        getImageView()?.setImageResource(icon)

        if (details != null) {
            getDetailsView()?.text = details
            getDetailsView()?.visibility = View.VISIBLE
        } else {
            itemView.findViewById<DetailsTextView>(ResourceIds.listItemDetails).details?.visibility = View.GONE
        }
    }

    private fun getTitle() = itemView.findViewById<DetailsTextView>(ResourceIds.listItemDetails).header

    private fun getDetailsView() = itemView.findViewById<DetailsTextView>(ResourceIds.listItemDetails).details

    private fun getImageView() = itemView.findViewById<DetailsTextView>(ResourceIds.listItemDetails).image

    /**
     * A null type clears the click listener; either way the type is recorded in itemType.
     */
    private fun bindClick(viewType: ListItemViewType?) {
        if (null != viewType) {
            itemView.setOnClickListener { view ->
                onItemClick(viewType, view)
            }
        } else {
            itemView.setOnClickListener(null)
        }
        itemType = viewType
    }

    fun bind(viewType: ListItemViewType) {
        bindClick(viewType)
        setContent(viewType.title, viewType.subtitle, viewType.resId)
    }

    companion object Factory {
        fun create(context: Context, parent: ViewGroup, listener :ListItemView?): ListItemViewHolder {
            val view = LayoutInflater.from(context).inflate(LayoutIds.listItem, parent, false)
            return ListItemViewHolder(view, listener)
        }
    }

}
