/*
 * Maps a SaveProfileEvent to an UpdateUserProfile with only the edited field set. Which value it
 * reads depends on the field: newValueList for the list fields, newState for the marketing switch,
 * and newValue for text.
 */
package com.welnevan.androidsdk.settings.model

import com.welnevan.androidsdk.shared.data.UserProfile
import io.reactivex.functions.Function

/**
 * Turns one saved field into the body of PUT profile (or PUT dependents/{id}), which carries only
 * that field's value.
 */
class UpdateProfileMapper : Function<SaveProfileEvent, UpdateUserProfile> {

    override fun apply(event: SaveProfileEvent): UpdateUserProfile {
        val value = event.newValue
        // The when has no else branch, so every UserProfile.Field needs a branch here or the code
        // does not compile. If the chosen value is null, the body has no values set.
        return when (event.field) {
            UserProfile.Field.DISPLAY_FIRST_NAME -> UpdateUserProfile(displayFirstName = value)
            UserProfile.Field.PRONOUNS -> UpdateUserProfile(pronouns = value)
            UserProfile.Field.GENDER_IDENTITY -> UpdateUserProfile(genderIdentity = event.newValueList)
            UserProfile.Field.RACE_OR_ETHNICITY -> UpdateUserProfile(raceOrEthnicity = event.newValueList)
            UserProfile.Field.MED_ALLERGIES -> UpdateUserProfile(allergies = value)
            UserProfile.Field.MED_MEDICATIONS -> UpdateUserProfile(medications = value)
            UserProfile.Field.MED_HISTORY -> UpdateUserProfile(history = value)
            UserProfile.Field.MED_PCP -> UpdateUserProfile(pcp = value)
            UserProfile.Field.GENDER -> UpdateUserProfile(gender = value)
            UserProfile.Field.EMAIL -> UpdateUserProfile(email = value)
            UserProfile.Field.DOB -> UpdateUserProfile(dob = value)
            UserProfile.Field.ZIP -> UpdateUserProfile(zipcode = value)
            UserProfile.Field.PHONE -> UpdateUserProfile(phone = value)
            UserProfile.Field.MARKETING_MESSAGES -> UpdateUserProfile(agreeToMarketingPush = event.newState)
        }
    }
}
