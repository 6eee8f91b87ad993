/*
 * Holds three literal int constants, the last two consecutive, plus a copy of
 * R.style.DatePickerDialogTheme from this package's R.
 */
package com.welnevan.androidsdk;

public final class TripleResourceIds
{

    public static final int tripleIdFirst = 2131886536;
    public static final int tripleIdSecond = 2131887080;
    public static final int tripleIdThird = 2131887081;

    // settings
    public static final int DatePickerDialogTheme = R.style.DatePickerDialogTheme;
}
