/*
 * Shows a dependent profile image and, optionally, a second one beside it, both ProfileImageView
 * children of an inflated layout. setProfiles drives both images, and setProfile is the
 * single-user shortcut.
 */
package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.data.User
import com.welnevan.androidsdk.widgets.ProfileImageView

class GuarantorAvatar(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(LayoutIds.guarantor_avatar, this)
    }

    /**
     * dependent may be null and goes straight to setProfile. The secondary avatar is shown only
     * when secondary is non-null.
     */
    fun setProfiles(dependent: User?, secondary: User? = null) {

        findViewById<ProfileImageView>(ResourceIds.guarantor_avatar_dependent).setProfile(dependent)

        if (secondary != null) {
            // Visibility is set back to VISIBLE here because an earlier call with no secondary
            // user may have hidden it.
            findViewById<ProfileImageView>(ResourceIds.guarantor_avatar_secondary).visibility = View.VISIBLE
            findViewById<ProfileImageView>(ResourceIds.guarantor_avatar_secondary).setProfile(secondary)
        } else {
            // GONE rather than INVISIBLE, so the hidden avatar takes no space in the layout.
            findViewById<ProfileImageView>(ResourceIds.guarantor_avatar_secondary).visibility = View.GONE
        }
    }

    fun setProfile(user: User?) {
        // Leaves secondary at its null default, so this call also hides any secondary avatar shown
        // earlier.
        setProfiles(user)
    }
}
