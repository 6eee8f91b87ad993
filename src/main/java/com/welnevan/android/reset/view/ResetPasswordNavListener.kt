/*
 * On any click, passes the reset-password activity to its navigator's navigate call.
 */
package com.welnevan.android.reset.view

import android.view.View

internal class ResetPasswordNavListener(private val activity: ResetPasswordActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.navigator.navigate(activity)
    }
}
