package com.welnevan.androidsdk.settings.model

import androidx.annotation.DrawableRes
import com.welnevan.androidsdk.R

/**
 * One row of the settings lists. The entries are shared, so a presenter that sets a title or a
 * subtitle changes it for every list that shows the entry.
 */
enum class ListItemViewType(
    var title: String,
    var subtitle: String? = null,
    @DrawableRes val resId: Int = R.drawable.settings_row_icon
) {
    PROFILE("Profile"),
    MEDICAL("Medical info"),
    SUPPORT("Support"),
    INSURANCE("Insurance"),
    TOS("Terms of service"),
    FAMILY("My family"),
    SIGN_OUT("Sign out"),
    DEBUG("Debug"),
    APP_VERSION("App version"),
    DELETE_MY_ACCOUNT("Delete my account"),
    TECHNICAL_SUPPORT("Technical support"),
    REPORT_MEDICAL_CONCERN("Report a medical concern"),
    INSURANCE_PROVIDER("Insurance provider"),
    SUBSCRIBER_ID("Subscriber ID")
}
