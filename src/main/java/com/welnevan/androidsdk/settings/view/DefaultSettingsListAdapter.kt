/*
 * A SettingsListAdapter with a null listener, so row holders receive no ListItemView.
 */
package com.welnevan.androidsdk.settings.view

import com.welnevan.androidsdk.settings.model.ListItemViewType

class DefaultSettingsListAdapter (items: List<ListItemViewType>) : SettingsListAdapter(null, items)
