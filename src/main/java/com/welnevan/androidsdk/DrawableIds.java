package com.welnevan.androidsdk;

/**
 * Resource ids that the SDK's code reads by name, each taken from R.
 */
public final class DrawableIds
{

    // settings
    public static final int headerBackground = R.drawable.settings_header_background;
}
