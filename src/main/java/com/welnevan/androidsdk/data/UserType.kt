package com.welnevan.androidsdk.data

/** Kind of user; the names are the server's `user_type` / `type` strings. */
enum class UserType {
    Patient,
    Provider,
    Staff
}

fun isPatient(user: User): Boolean = user._type == UserType.Patient
