/*
 * A message author that passes its fields to User and adds pronouns through the getter override.
 */
package com.welnevan.androidsdk.data

import com.squareup.moshi.Json

/** Author of a message. */
class MessageParticipant(
    val id: String = "",
    val name: String = "",
    val initials: String? = null,
    val type: UserType = UserType.Patient,
    @Json(name = "image_url") val imageUrl: String? = null,
    val pronouns: String? = null
) : User(id, initials, name, type, imageUrl) {
    /**
     * User returns null here.
     */
    override fun get_pronouns(): String? = pronouns
}
