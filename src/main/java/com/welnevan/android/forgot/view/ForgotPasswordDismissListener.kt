/*
 * Forgot-password dialog button handler that dismisses the dialog for any button, using one lazily
 * built shared instance.
 */
package com.welnevan.android.forgot.view

import android.content.DialogInterface

internal class ForgotPasswordDismissListener private constructor(): DialogInterface.OnClickListener {

    companion object {
        val instance by lazy { ForgotPasswordDismissListener() }
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A null dialog is ignored.
        dialog?.dismiss()
    }
}
