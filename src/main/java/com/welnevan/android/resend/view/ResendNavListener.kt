/*
 * On any click, passes the resend-invitation activity to its navigator's navigate call.
 */
package com.welnevan.android.resend.view

import android.view.View

internal class ResendNavListener(private val activity: ResendInvitationActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.navigator.navigate(activity)
    }
}
