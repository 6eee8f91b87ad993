package com.welnevan.androidsdk;

/**
 * Resource ids that the SDK's code reads by name, each taken from R.
 */
public final class ColorIds
{

    // settings
    public static final int headerBackgroundColor = R.color.headerBackgroundColor;
}
