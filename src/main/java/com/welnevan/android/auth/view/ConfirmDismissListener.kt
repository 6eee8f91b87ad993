/*
 * Dialog button handler that dismisses the dialog whichever button was pressed, using one lazily
 * built shared instance.
 */
package com.welnevan.android.auth.view

import android.content.DialogInterface

internal class ConfirmDismissListener private constructor(): DialogInterface.OnClickListener {

    companion object {
        val instance by lazy { ConfirmDismissListener() }
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A null dialog is ignored.
        dialog?.dismiss()
    }
}
