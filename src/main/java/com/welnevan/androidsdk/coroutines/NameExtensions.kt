/*
 * Chooses the name to show for a dependent or user. The display first name is used when
 * isNotNullOrEmpty holds for it, else the first name, else "". The full name is built from that
 * choice.
 */
package com.welnevan.androidsdk.coroutines

import com.welnevan.androidsdk.data.Dependent
import com.welnevan.androidsdk.data.User

fun Dependent.getPreferredFirstName(): String {
    return if (displayFirstName.isNotNullOrEmpty()) {
        displayFirstName!!
    } else if (firstName.isNotNullOrEmpty()) {
        firstName
    } else {
        ""
    }
}

fun User.getPreferredFirstName(): String {
    return if (_displayFirstName.isNotNullOrEmpty()) {
        _displayFirstName!!
    } else if (_firstName.isNotNullOrEmpty()) {
        _firstName!!
    } else {
        ""
    }
}

fun Dependent.getPreferredFullName(): String? {
    // With displayFirstName "Sam" and lastName "Lee", this yields "Sam Lee". With no first name at
    // all, it returns fullLegalName, which may be null.
    return if (getPreferredFirstName().isNotNullOrEmpty()) "${getPreferredFirstName()} $lastName" else fullLegalName
}

fun User.getPreferredFullName(): String? {
    return if (getPreferredFirstName().isNotNullOrEmpty()) "${getPreferredFirstName()} $_lastName" else _fullLegalName
}
