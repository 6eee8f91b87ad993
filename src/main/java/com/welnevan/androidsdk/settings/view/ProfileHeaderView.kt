/*
 * A ConstraintLayout that, when constructed, sets its own background and inflates the profile
 * header layout into itself. The background is a drawable on API 24 and later and a solid color on
 * earlier versions. setUser then finds the profile image inside that layout and gives it the user.
 */
package com.welnevan.androidsdk.settings.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.welnevan.androidsdk.ColorIds
import com.welnevan.androidsdk.DrawableIds
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.data.User
import com.welnevan.androidsdk.widgets.ProfileImageView

internal class ProfileHeaderView(
        context: Context,
        attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // LayoutInflater has no background members, so background and setBackgroundColor inside
        // apply resolve to this view. inflate resolves to the inflater and attaches the layout to
        // this view.
        inflater.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                background = ContextCompat.getDrawable(context, DrawableIds.headerBackground)
            } else {
                setBackgroundColor(ContextCompat.getColor(context, ColorIds.headerBackgroundColor))
            }
            inflate(LayoutIds.profileHeader, this@ProfileHeaderView)
        }
    }

    fun setUser(user: User) {
        // Works only after init has inflated the header, because the image view comes from that
        // layout.
        findViewById<ProfileImageView>(ResourceIds.profileImage).setProfile(user)
    }
}
