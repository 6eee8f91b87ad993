package com.welnevan.androidsdk.coroutines

import android.view.View
import androidx.annotation.StringRes

object SnackbarUtils {
    /** Has the screen reader speak [message] (no visible change). */
    fun announce(view: View, @StringRes message: Int) {
        view.announceForAccessibility(view.context.getString(message))
    }
}
