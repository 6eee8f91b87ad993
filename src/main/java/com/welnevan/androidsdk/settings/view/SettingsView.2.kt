package com.welnevan.androidsdk.settings.view

/**
 * Marker type passed to SettingsPresenterImpl. It declares no members.
 */
interface SettingsView
