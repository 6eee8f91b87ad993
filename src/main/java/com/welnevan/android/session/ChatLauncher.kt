/*
 * Abstraction for opening a chat screen on top of a given activity.
 */
package com.welnevan.android.session

import android.app.Activity

interface ChatLauncher {

    fun launch(activity: Activity)
}
