package com.welnevan.androidsdk;

/**
 * Resource ids that the SDK's code reads by name, each taken from R.
 */
public final class StyleableIds
{
    public static final int[] DetailsTextView = R.styleable.DetailsTextView;
    public static final int DetailsTextView_alwaysVisible = R.styleable.DetailsTextView_alwaysVisible;
    public static final int DetailsTextView_showIcon = R.styleable.DetailsTextView_showIcon;
    public static final int DetailsTextView_drawable = R.styleable.DetailsTextView_drawable;
    public static final int DetailsTextView_detailsText = R.styleable.DetailsTextView_detailsText;
    public static final int DetailsTextView_headerText = R.styleable.DetailsTextView_headerText;
}
