/*
 * A custom ConstraintLayout that inflates the user-cell layout into itself when it is built and
 * exposes its name, details and image children. Those children are looked up by id on each access
 * rather than cached. bind turns plain strings into a private CellUser and passes it through
 * setUser. setUser gives the user to the profile image widget and writes the name text. The only
 * constructor takes attributes, so the view is built from XML.
 */
package com.welnevan.androidsdk.eventstream.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welnevan.androidsdk.R
import com.welnevan.androidsdk.data.User
import com.welnevan.androidsdk.data.UserType
import com.welnevan.androidsdk.widgets.ProfileImageView

class UserCellView : ConstraintLayout {

    /**
     * Inflation must run here because every getter below returns children that exist only after
     * the layout is attached.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout(context)
    }

    /**
     * Runs findViewById on every read, so it always reflects the current child and never holds a
     * stale reference.
     */
    private val profileImageView: ProfileImageView
        get() {
            return findViewById(R.id.user_cell_image)
        }

    private fun inflateLayout(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as the root adds the inflated layout's views as children of this view.
        inflater.inflate(R.layout.view_user_cell, this)
    }

    val details: TextView
    get() {
        return findViewById(R.id.user_cell_details)
    }

    val imageView: ImageView
    get() {
        return profileImageView.getImageView()
    }

    val name: TextView
    get() {
        return findViewById(R.id.user_cell_name)
    }

    fun setUser(user: User) {
        profileImageView.setProfile(user)
        name.setText(user._name)
    }

    /**
     * Details are written directly, and name and image go through setUser. For example, bind("Ann
     * Lee", "Room 4", url, "AL") builds CellUser("NONE", "AL", "Ann Lee", Patient, url). The id
     * and type are the same for every bound cell.
     */
    fun bind(name: String, details: String, imageUrl: String, initials: String) {
        this.details.setText(details)
        setUser(CellUser("NONE", initials, name, UserType.Patient, imageUrl))
    }

    /**
     * Keeps its own copy of each constructor argument so that equality and hashing can use all
     * five values.
     */
    private class CellUser : User {

        private val id: String
        private val initials: String?
        private val name: String
        private val type: UserType
        private val profileImageUrl: String

        constructor(
            id: String,
            initials: String?,
            name: String,
            type: UserType,
            profileImageUrl: String
        ) : super(id, initials, name, type, profileImageUrl) {
            this.id = id
            this.initials = initials
            this.name = name
            this.type = type
            this.profileImageUrl = profileImageUrl
        }

        override fun toString(): String {
            return "CellUser(id=$id, initials=$initials, name=$name, type=$type, profileImageUrl=$profileImageUrl)"
        }

        override fun hashCode(): Int {
            var result = id.hashCode()
            // initials is nullable, and Kotlin's Any?.hashCode() gives 0 for null, so this line
            // cannot throw.
            result = 31 * result + initials.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + type.hashCode()
            result = 31 * result + profileImageUrl.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Any User that is not a CellUser is never equal to one, even with the same values.
            if (other !is CellUser) return false

            if (id != other.id) return false
            if (initials != other.initials) return false
            if (name != other.name) return false
            if (type != other.type) return false
            if (profileImageUrl != other.profileImageUrl) return false

            return true
        }
    }
}
