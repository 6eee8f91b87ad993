/*
 * Declares a lifecycle-observing family presenter that is also a ListItemView and hands out the
 * dependents list.
 */
package com.welnevan.androidsdk.settings.presenter

import androidx.lifecycle.LifecycleObserver
import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.settings.view.ListItemView

internal interface MyFamilyPresenter : LifecycleObserver, ListItemView {
    fun getDependents(): List<Dependent>
}
