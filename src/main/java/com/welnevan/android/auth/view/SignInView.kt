package com.welnevan.android.auth.view

interface SignInView {
    fun showRootedWarning()
    fun showEmptyUsernameError()
    fun showEmptyPasswordError()
    fun showInvalidEmailError()
    fun showHttpError(throwable: Throwable?)
    fun showUnknownError()
    fun setLoading(loading: Boolean)
    fun onSignInSuccess()
}
