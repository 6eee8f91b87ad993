package com.welnevan.androidsdk.settings.view

import com.welnevan.androidsdk.data.Dependent
import e.a.l

internal interface FamilyView {

    fun getDependentSelections(): l<Dependent>

    /**
     * FamilyFragment returns null here until onViewCreated stores the button's click events.
     */
    fun getClickEvents(): l<Any>?

    fun openDependent(dependentId: String)

    fun openAddDependent()

    fun refreshList()
}
