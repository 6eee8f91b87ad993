/*
 * Holds each layout's R.layout id in a static field so the SDK's code can reach its layouts
 * through one class; there is no logic or state beyond these fields.
 */
package com.welnevan.androidsdk;

/**
 * Resource ids that the SDK's code reads by name, each taken from R.
 */
public final class LayoutIds
{
    /**
     * This field's name differs from its resource, which is fragment_stream_picker.
     */
    public static final int streamPickerLayout = R.layout.fragment_stream_picker;
    /**
     * From here to the settings group, each field bears its resource's own name; renaming a layout
     * file breaks the build here, since R.layout then lacks that field.
     */
    public static final int layout_navigation_header = R.layout.layout_navigation_header;
    public static final int layout_details_text_view = R.layout.layout_details_text_view;
    public static final int layout_profile_image_view = R.layout.layout_profile_image_view;
    public static final int view_queue_status = R.layout.view_queue_status;
    public static final int view_ask_location = R.layout.view_ask_location;
    public static final int location_spinner_item = R.layout.location_spinner_item;
    public static final int message_input_bar = R.layout.message_input_bar;
    public static final int empty_stream_view = R.layout.empty_stream_view;
    public static final int date_separator_view = R.layout.date_separator_view;
    public static final int guarantor_avatar = R.layout.guarantor_avatar;
    public static final int message_loading_bar = R.layout.message_loading_bar;
    public static final int inactive_stream_message = R.layout.inactive_stream_message;
    public static final int error_state_view = R.layout.error_state_view;
    public static final int progress_note_user_cell = R.layout.progress_note_user_cell;

    // settings
    public static final int layoutProfileInfo = R.layout.settings_profile_info;
    /**
     * These fields drop their resources' settings_ prefix, so search by resource name when
     * changing a layout.
     */
    public static final int dependentProfile = R.layout.settings_dependent_profile;
    public static final int listItem = R.layout.settings_list_item;
    public static final int profileHeader = R.layout.settings_profile_header;
}
