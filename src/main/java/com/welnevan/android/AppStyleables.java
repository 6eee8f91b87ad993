package com.welnevan.android;

/**
 * Resource ids that the app's code reads by name, each taken from R.
 */
public final class AppStyleables
{
    public static final int[] FormCardView = R.styleable.FormCardView;
}
