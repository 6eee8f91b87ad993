package com.welnevan.androidsdk.coroutines

import androidx.fragment.app.Fragment
import com.welnevan.androidsdk.CirrusActivity

/** The SDK's host activity that shows this screen, null when the screen is not attached to it. */
fun Fragment.cirrusActivity(): CirrusActivity? = activity as? CirrusActivity
