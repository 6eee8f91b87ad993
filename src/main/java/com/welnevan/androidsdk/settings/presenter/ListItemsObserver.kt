package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.m
import com.welnevan.androidsdk.settings.model.ListItemViewType
import e.a.l

internal interface ListItemsObserver : m {
    /**
     * The element type is a whole list of rows, not a single row.
     */
    fun getListItemsSource(): l<List<ListItemViewType>>
}
