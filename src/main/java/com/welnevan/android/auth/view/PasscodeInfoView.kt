package com.welnevan.android.auth.view

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.welnevan.android.R

/**
 * The lock screen's last page, shown while a whole passcode is checked.
 */
class PasscodeInfoView(context: Context) : FrameLayout(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_passcode_info, this, true)
    }
}
