// Stand-in for the Braze (Appboy) SDK's activity lifecycle listener (com.appboy.AppboyLifecycleCallbackListener):
// opens a Braze session when an activity starts and closes it when the activity stops.
package com.appboy

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Ignores both in-app messaging arguments, unlike the Braze SDK, which registers its in-app
 * message manager while an activity is resumed.
 */
open class AppboyLifecycleCallbackListener(
    private val sessionHandlingEnabled: Boolean,
    private val inAppMessagingRegistrationEnabled: Boolean,
    private val inAppMessagingRegistrationBlocklist: Set<Class<*>>,
    private val sessionHandlingBlocklist: Set<Class<*>>
) : Application.ActivityLifecycleCallbacks {

    private fun handlesSession(activity: Activity) =
        sessionHandlingEnabled && activity.javaClass !in sessionHandlingBlocklist

    override fun onActivityStarted(activity: Activity) {
        if (handlesSession(activity)) Appboy.getInstance(activity).openSession(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        if (handlesSession(activity)) Appboy.getInstance(activity).closeSession(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
