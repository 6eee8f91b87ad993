package com.welnevan.androidsdk;

/**
 * Resource ids that the SDK's code reads by name, each taken from R.
 */
public final class LayoutIds
{

    // settings
    public static final int layoutProfileInfo = R.layout.settings_profile_info;
    public static final int dependentProfile = R.layout.settings_dependent_profile;
    public static final int listItem = R.layout.settings_list_item;
    public static final int profileHeader = R.layout.settings_profile_header;
}
