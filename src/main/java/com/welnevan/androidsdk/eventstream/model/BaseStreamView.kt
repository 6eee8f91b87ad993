package com.welnevan.androidsdk.eventstream.model

/**
 * What the stream's scroll listener and presenter read from the screen.
 */
interface BaseStreamView {

    fun getFirstVisibleItemPosition(): Int

    fun getString(resId: Int): String
}
