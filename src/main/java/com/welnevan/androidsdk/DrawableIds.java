package com.welnevan.androidsdk;

/**
 * Resource ids that the SDK's code reads by name, each taken from R.
 */
public final class DrawableIds
{
    public static final int headerIcon = R.drawable.ic_patient_picker_header;
    public static final int ic_edit = R.drawable.ic_edit;
    public static final int default_error_image = R.drawable.default_error_image;
    public static final int logged_out_error_image = R.drawable.logged_out_error_image;

    // settings
    public static final int headerBackground = R.drawable.settings_header_background;
}
