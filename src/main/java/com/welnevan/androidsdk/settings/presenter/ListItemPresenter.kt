package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.k_2
import com.welnevan.androidsdk.settings.model.ListItemViewType
import e.a.l

internal interface ListItemPresenter : k_2 {
    /**
     * The element type is a whole list of rows, not a single row.
     */
    fun getListItems(): l<List<ListItemViewType>>
}
