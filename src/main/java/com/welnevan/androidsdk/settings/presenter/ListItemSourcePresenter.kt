package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.k_2
import com.welnevan.androidsdk.settings.model.ListItemViewType
import e.a.l

internal interface ListItemSourcePresenter : k_2 {
    /**
     * As in ListItemPresenter, the element type is a whole list of rows.
     */
    fun getListItemSource(): l<List<ListItemViewType>>
}
