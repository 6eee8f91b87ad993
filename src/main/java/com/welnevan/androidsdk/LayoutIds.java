package com.welnevan.androidsdk;

/**
 * Resource ids that the SDK's code reads by name, each taken from R.
 */
public final class LayoutIds
{
    public static final int streamPickerLayout = R.layout.fragment_stream_picker;
    public static final int layout_navigation_header = R.layout.layout_navigation_header;
    public static final int layout_details_text_view = R.layout.layout_details_text_view;
    public static final int layout_profile_image_view = R.layout.layout_profile_image_view;
    public static final int view_queue_status = R.layout.view_queue_status;
    public static final int view_ask_location = R.layout.view_ask_location;
    public static final int location_spinner_item = R.layout.location_spinner_item;
}
