/*
 * On any click, passes the forgot-password activity to its navigator's navigate call.
 */
package com.welnevan.android.forgot.view

import android.view.View

internal class ForgotPasswordNavListener(private val activity: ForgotPasswordActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.navigator.navigate(activity)
    }
}
