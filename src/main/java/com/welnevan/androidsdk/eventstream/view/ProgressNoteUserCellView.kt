/*
 * Renders one user row with a profile image, a name and a details line, built from plain strings.
 * bind wraps the name, initials and image URL in a private User subclass and passes it to setUser,
 * which feeds the shared ProfileImageView and fills the name from getPreferredFullName. Views are
 * looked up by id on every access, and the public getters let callers reach them directly.
 */
package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.LayoutIds
import com.welnevan.androidsdk.ResourceIds
import com.welnevan.androidsdk.coroutines.getPreferredFullName
import com.welnevan.androidsdk.data.User
import com.welnevan.androidsdk.data.UserType
import com.welnevan.androidsdk.widgets.ProfileImageView

class ProgressNoteUserCellView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    // Lightweight user built from raw values so the cell can reuse ProfileImageView
    private data class CellUser(
        private val id: String,
        private val initials: String?,
        private val name: String,
        private val type: UserType,
        private val profileImageUrl: String
    ) : User(id, initials, name, type, profileImageUrl)

    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(LayoutIds.progress_note_user_cell, this)
    }

    private val profileImageView: ProfileImageView
        get() {
            return findViewById(ResourceIds.user_cell_image)
        }

    private fun setUser(user: User) {
        profileImageView.setProfile(user)
        // Here name is the TextView property; in bind the String parameter shadows it, which is
        // why bind writes only details directly.
        name.text = user.getPreferredFullName()
    }

    fun bind(name: String, details: String, imageUrl: String, initials: String) {
        this.details.text = details
        // The id is always "NONE" and the type always UserType.Patient, so anything reading those
        // fields sees the same values for every cell.
        setUser(
            CellUser(
                "NONE",
                initials,
                name,
                UserType.Patient,
                imageUrl
            )
        )
    }

    val details: TextView
        get() {
            return findViewById(ResourceIds.user_cell_details)
        }

    val imageView: ImageView
        get() {
            return profileImageView.getImageView()
        }

    val name: TextView
        get() {
            return findViewById(ResourceIds.user_cell_name)
        }
}
