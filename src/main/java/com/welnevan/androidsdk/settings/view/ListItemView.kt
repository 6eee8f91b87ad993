package com.welnevan.androidsdk.settings.view

import com.welnevan.androidsdk.settings.model.ListItemViewType

/**
 * Represents a view that can display a [ListItemViewType].
 */
interface ListItemView {

    /**
     * Takes a single row type, and MyFamilyPresenter inherits this contract.
     */
    fun showListItem(listItemViewType: ListItemViewType)
}
