/*
 * Wraps an already inflated navigation header: red dot, settings icon, patient selector with its
 * icon, profile image and user name. It is internal to this module.
 */
package com.welnevan.androidsdk.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.widgets.ProfileImageView

/** Views of layout_navigation_header. */
internal class NavigationHeaderBinding(
    val root: View,
    val redDot: View,
    val settings: ImageView,
    val patientSelector: ConstraintLayout,
    val patientSelectorIcon: ImageView,
    val profileImage: ProfileImageView,
    val userName: TextView
) {
    companion object {
        /**
         * The arguments must stay in the constructor's order; a missing id passes null to a
         * non-null parameter and throws.
         */
        fun bind(view: View) = NavigationHeaderBinding(
            view,
            view.findViewById(R.id.navHeaderRedDot),
            view.findViewById(R.id.navHeaderSettings),
            view.findViewById(R.id.navHeaderPatientSelector),
            view.findViewById(R.id.navHeaderPatientSelectorIcon),
            view.findViewById(R.id.navHeaderProfileImage),
            view.findViewById(R.id.navHeaderUserName)
        )
    }
}
