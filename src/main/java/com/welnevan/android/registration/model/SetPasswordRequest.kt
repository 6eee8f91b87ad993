/*
 * The password and its confirmation as typed on the password page.
 */
package com.welnevan.android.registration.model

data class SetPasswordRequest(val password: String, val confirmPassword: String)
