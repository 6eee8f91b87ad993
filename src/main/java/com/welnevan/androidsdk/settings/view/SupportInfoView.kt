package com.welnevan.androidsdk.settings.view

/**
 * Marker type with no members that SupportInfoFragment passes to its presenter.
 */
interface SupportInfoView
