package com.welnevan.androidsdk;

/**
 * Resource ids that the SDK's code reads by name, each taken from R.
 */
public final class ArrayRes
{

    // settings
    public static final int genderIdentity = R.array.genderIdentity;
    public static final int raceEthnicity = R.array.raceEthnicity;
}
