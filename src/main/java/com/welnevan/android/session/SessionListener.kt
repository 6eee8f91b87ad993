/*
 * Callback contract notified as an SDK session is created or expires and as the app starts and its
 * activities resume.
 */
package com.welnevan.android.session

import android.app.Activity
import android.content.Context
import com.welnevan.androidsdk.session.SdkSession

interface SessionListener {

    fun onSessionCreated(sdkSession: SdkSession)

    fun onActivityResumed(activity: Activity)

    fun onSessionExpired()

    fun onAppInitialized(context: Context)
}
