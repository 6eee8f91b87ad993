/*
 * Declares a source of profile save events, exposed as an RxJava Observable.
 */
package com.welnevan.androidsdk.settings.view

import com.welnevan.androidsdk.settings.model.SaveProfileEvent
import io.reactivex.Observable

internal interface SaveEventSource {
    fun getSaveEvents(): Observable<SaveProfileEvent>
}
