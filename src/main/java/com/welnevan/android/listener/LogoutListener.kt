package com.welnevan.android.listener

interface LogoutListener {
    fun onLogout()
}
