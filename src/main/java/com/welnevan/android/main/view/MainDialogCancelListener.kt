/*
 * Dialog button handler that cancels the dialog rather than dismissing it, so the dialog's cancel
 * listener runs. It uses one lazily built shared instance.
 */
package com.welnevan.android.main.view

import android.content.DialogInterface

internal class MainDialogCancelListener private constructor(): DialogInterface.OnClickListener {

    companion object {
        val instance by lazy { MainDialogCancelListener() }
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }
}
