/*
 * The dependent model read from JSON. It passes its id, initials, legal name and image to User as
 * a Patient, and overrides User's name and pronoun getters with its own fields. getValueForField
 * maps a profile field to the stored value.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.Json
import com.welnevan.androidsdk.shared.data.UserProfile

/** A person the user cares for (or the user as an entry of the patient list). */
class Dependent(
    val id: String,
    @Json(name = "full_legal_name") val fullLegalName: String? = null,
    val initials: String? = null,
    @Json(name = "first_name") val firstName: String = "",
    @Json(name = "last_name") val lastName: String = "",
    val gender: String? = null,
    val dob: String? = null,
    @Json(name = "allowed_text_messaging_streams") val allowedTextMessagingStreams: List<Stream> = emptyList(),
    @Json(name = "profile_image_url") val profileImageUrl: String? = null,
    val pronouns: String? = null,
    val pcp: String = "",
    val allergies: String = "",
    val medications: String = "",
    val history: String = ""
) : User(id, initials, fullLegalName, UserType.Patient, profileImageUrl) {
    @Json(name = "display_first_name")
    var displayFirstName: String? = null

    @Transient
    var redDot: Boolean = false

    val streams: List<Stream>
        get() = allowedTextMessagingStreams

    /**
     * User's versions return null; these overrides let code that holds a plain User see the
     * dependent's own values.
     */
    override fun get_pronouns(): String? = pronouns

    override fun get_displayFirstName(): String? = displayFirstName

    override fun get_firstName(): String = firstName

    override fun get_lastName(): String = lastName

    /**
     * For example, PRONOUNS returns pronouns; the MED_ fields return "" rather than null when the
     * server sent nothing, and any field not listed returns null.
     */
    fun getValueForField(field: UserProfile.Field): String? = when (field) {
        UserProfile.Field.DISPLAY_FIRST_NAME -> displayFirstName
        UserProfile.Field.PRONOUNS -> pronouns
        UserProfile.Field.GENDER -> gender
        UserProfile.Field.DOB -> dob
        UserProfile.Field.MED_PCP -> pcp
        UserProfile.Field.MED_ALLERGIES -> allergies
        UserProfile.Field.MED_MEDICATIONS -> medications
        UserProfile.Field.MED_HISTORY -> history
        else -> null
    }
}
