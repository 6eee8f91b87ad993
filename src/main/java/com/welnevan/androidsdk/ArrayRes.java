package com.welnevan.androidsdk;

/**
 * Resource ids that the SDK's code reads by name, each taken from R.
 */
public final class ArrayRes
{
    public static final int ask_location_states = R.array.ask_location_states;
    public static final int ask_location_states_full_name = R.array.ask_location_states_full_name;

    // settings
    public static final int genderIdentity = R.array.genderIdentity;
    public static final int raceEthnicity = R.array.raceEthnicity;
}
