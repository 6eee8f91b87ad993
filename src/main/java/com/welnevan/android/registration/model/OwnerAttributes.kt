package com.welnevan.android.registration.model

/** The account owner's details on the registration form. */
data class OwnerAttributes(
    val firstName: String?,
    val lastName: String?,
    val zipcode: String?,
    val gender: String?,
    val dob: String?
)
