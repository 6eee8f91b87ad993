package com.welnevan.androidsdk.widgets

import androidx.fragment.app.Fragment

/**
 * Base of the SDK's screens, which the host activity shows in its container.
 */
abstract class BaseFragment : Fragment()
