/*
 * Holds one literal int constant, inlined into callers at compile time.
 */
package com.welnevan.androidsdk;

public final class AltSingleResourceId
{
    public static final int altSingleId = 2132017152;
}
