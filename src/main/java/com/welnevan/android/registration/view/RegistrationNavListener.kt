/*
 * On any click, passes the registration activity to its navigator's navigate call.
 */
package com.welnevan.android.registration.view

import android.view.View

internal class RegistrationNavListener(private val activity: RegistrationActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.navigator.navigate(activity)
    }
}
