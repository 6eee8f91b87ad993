/*
 * Click handler that leaves the whole reset submission to the activity's submit method.
 */
package com.welnevan.android.reset.view

import android.view.View

internal class ResetPasswordSubmitListener(private val activity: ResetPasswordActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.submit()
    }
}
