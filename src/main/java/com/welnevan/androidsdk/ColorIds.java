package com.welnevan.androidsdk;

/**
 * Resource ids that the SDK's code reads by name, each taken from R.
 */
public final class ColorIds
{
    public static final int iconTint = R.color.picker_icon_tint;
    public static final int details_icon_tint = R.color.details_icon_tint;
    public static final int encounter_active = R.color.encounter_active;
    public static final int encounter_inactive = R.color.encounter_inactive;

    // settings
    public static final int headerBackgroundColor = R.color.headerBackgroundColor;
}
