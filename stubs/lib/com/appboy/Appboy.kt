// Stand-in for the Braze (Appboy) marketing push SDK (com.appboy.Appboy), which cannot be had here: one instance
// per process holding the configuration, the current user and the open sessions.
package com.appboy

import android.app.Activity
import android.content.Context
import com.appboy.configuration.AppboyConfig

class AppboyUser(val userId: String)

class Appboy private constructor() {
    var configuration: AppboyConfig? = null
        private set
    var currentUser: AppboyUser? = null
        private set
    val openSessions = ArrayList<String>()

    fun changeUser(userId: String?) {
        if (!userId.isNullOrEmpty()) currentUser = AppboyUser(userId)
    }

    fun openSession(activity: Activity) = openSessions.add(activity.javaClass.name)

    fun closeSession(activity: Activity) = openSessions.remove(activity.javaClass.name)

    companion object {
        private var instance: Appboy? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Appboy = instance ?: Appboy().also { instance = it }

        @JvmStatic
        @Synchronized
        fun configure(context: Context, config: AppboyConfig): Boolean {
            getInstance(context).configuration = config
            return true
        }
    }
}
