package com.welnevan.android;

/**
 * Resource ids that the app's code reads by name, each taken from R.
 */
public final class ViewIds
{
    public static final int forgot_email = R.id.forgot_email;
    public static final int resendEmail = R.id.resendEmail;
}
