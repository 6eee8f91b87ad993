/*
 * Round avatar view that shows either a user's picture, loaded with Glide, or their initials in
 * auto-sized text, keeping the other view invisible. setProfile picks the picture when the User
 * has a usable image URL and otherwise falls back to initials. The hideInitials setter is the one
 * place that switches the two views' visibility.
 */
package com.welnevan.androidsdk.widgets

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import com.bumptech.glide.Glide
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.coroutines.isInvalidImageUrl
import com.welnevan.androidsdk.data.User
import de.hdodenhof.circleimageview.CircleImageView
import timber.log.Timber

internal class ProfileImageView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    /**
     * The hideInitials initializer below sets the field directly without calling its setter, so
     * both child views keep their layout visibility at construction.
     */
    init {
        initView(context)
    }

    private var hideInitials = false
        set(value) {
            field = value

            if (value) {
                findViewById<AppCompatTextView>(ResourceIds.profile_initials_view).visibility = View.INVISIBLE
                findViewById<CircleImageView>(ResourceIds.profile_image_view).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatTextView>(ResourceIds.profile_initials_view).visibility = View.VISIBLE
                findViewById<CircleImageView>(ResourceIds.profile_image_view).visibility = View.INVISIBLE
            }
        }

    private fun initView(context: Context) {
        with(context) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.inflate(LayoutIds.layout_profile_image_view, this@ProfileImageView)
            TextViewCompat.setAutoSizeTextTypeWithDefaults(findViewById<AppCompatTextView>(ResourceIds.profile_initials_view), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        }
    }

    private fun showInitials(userProfile: User?) {
        val userInitials = userProfile?._initials
        // If there are no initials, the picture view is shown instead, even when nothing has been
        // loaded into it.
        if (userInitials?.isNotEmpty() == true) {
            findViewById<AppCompatTextView>(ResourceIds.profile_initials_view).text = userInitials
            hideInitials = false
        } else {
            Timber.d("Profile image is null or empty, and initials are either null or empty.")
            hideInitials = true
        }
    }

    fun getImageView(): CircleImageView {
        return this.findViewById(ResourceIds.profile_image_view)
    }

    fun setProfile(userProfile: User?) {
        val url = userProfile?._profileImageUrl

        // A null user, a null or empty URL, or a URL flagged by isInvalidImageUrl all lead to
        // showInitials.
        if (userProfile != null && url != null) {
            if (!url.isInvalidImageUrl() && url.isNotEmpty()) {
                hideInitials = true
                loadImage(url)
            } else {
                showInitials(userProfile)
            }
        } else {
            showInitials(userProfile)
        }
    }

    fun hideProfileImage() {
        // Sets hideInitials to false, which makes the initials visible and the picture view
        // invisible.
        hideInitials = false
    }

    fun loadImage(url: String) {
        val context = context

        val contextIsActivity = context is Activity

        // Glide is skipped only when the context is an Activity that is finishing; any other
        // context always loads.
        if ((contextIsActivity && !(context as Activity).isFinishing) || !contextIsActivity) {
            Glide.with(context)
                .load(url)
                .into(getImageView())
        }
    }
}
