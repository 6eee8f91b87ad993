/*
 * Resend dialog button handler that dismisses the dialog for any button, using one lazily built
 * shared instance.
 */
package com.welnevan.android.resend.view

import android.content.DialogInterface

internal class ResendDismissListener private constructor(): DialogInterface.OnClickListener {

    companion object {
        val instance by lazy { ResendDismissListener() }
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A null dialog is ignored.
        dialog?.dismiss()
    }
}
