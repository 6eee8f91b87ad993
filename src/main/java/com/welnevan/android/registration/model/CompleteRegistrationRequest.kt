/*
 * Holds what the registration form collected. Through the @ToJson adapter in JsonBody it becomes
 * one flat snake_case map: the token is lifted out of InvitationToken and the five owner fields
 * out of OwnerAttributes.
 */
package com.welnevan.android.registration.model

import com.squareup.moshi.ToJson

/**
 * The registration's form, password and accepted terms; sent as one flat JSON object.
 */
class CompleteRegistrationRequest(
    val attributes: OwnerAttributes,
    val invitationToken: InvitationToken,
    val password: String,
    val confirmPassword: String,
    val termsAccepted: Boolean
) {
    /**
     * toJson is only used once this object has been added to the Moshi builder as an adapter.
     */
    object JsonBody {
        @ToJson
        fun toJson(request: CompleteRegistrationRequest): Map<String, Any?> = with(request) {
            // Null owner fields stay in the map as null values, and the writer's serializeNulls
            // setting decides whether they are written or dropped.
            mapOf(
                "invitation_token" to invitationToken.invitationToken,
                "first_name" to attributes.firstName,
                "last_name" to attributes.lastName,
                "zipcode" to attributes.zipcode,
                "gender" to attributes.gender,
                "dob" to attributes.dob,
                "password" to password,
                "password_confirmation" to confirmPassword,
                "terms_accepted" to termsAccepted
            )
        }
    }
}
