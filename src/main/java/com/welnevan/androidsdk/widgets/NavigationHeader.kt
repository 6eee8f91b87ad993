/*
 * Header view that inflates its layout into itself, keeps references to the user name, profile
 * image, selector, settings icon and red dot, and fills the name and picture from a User. The
 * selector, settings and red dot views are public. They are null only until inflation in the
 * constructor binds them.
 */
package com.welnevan.androidsdk.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.coroutines.getPreferredFullName
import com.welnevan.androidsdk.data.User
import com.welnevan.androidsdk.databinding.NavigationHeaderBinding

internal class NavigationHeader : ConstraintLayout {

    private var userName: TextView? = null
    private var profileImage: ProfileImageView? = null
    var patientSelectorIcon: ImageView? = null
    var patientSelector: ConstraintLayout? = null
    var settings: ImageView? = null
    var redDot: View? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) =
        with(context) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Passing this header as root attaches the inflated children to it, so the binding is
            // made from that same view.
            val layout = inflater.inflate(LayoutIds.layout_navigation_header, this@NavigationHeader)
            val b = NavigationHeaderBinding.bind(layout)
            bindViews(b)
        }

    /** Add in local views */
    private fun bindViews(b: NavigationHeaderBinding) {
        this.apply {
            redDot = b.redDot
            settings = b.settings
            patientSelector = b.patientSelector
            patientSelectorIcon = b.patientSelectorIcon
            profileImage = b.profileImage
            userName = b.userName
        }
    }

    /**
     * Helper method to set user
     *
     * @param userProfile user object
     */
    fun setUser(userProfile: User) {
        // ProfileImageView decides between showing the picture and showing the initials.
        profileImage?.setProfile(userProfile)
        userName?.text = userProfile.getPreferredFullName()
    }
}
