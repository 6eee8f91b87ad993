/*
 * Declares the family screen's view: dependent selections and nullable add-button clicks as
 * Observables, plus navigation and list-refresh callbacks.
 */
package com.welnevan.androidsdk.settings.view

import com.welnevan.androidsdk.data.Dependent
import io.reactivex.Observable

internal interface FamilyView {

    fun getDependentSelections(): Observable<Dependent>

    fun getClickEvents(): Observable<Any>?

    fun openDependent(dependentId: String)

    fun openAddDependent()

    fun refreshList()
}
