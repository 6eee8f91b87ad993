/*
 * Holds a single literal int constant that callers inline when they compile.
 */
package com.welnevan.androidsdk;

public final class SingleResourceId
{

    public static final int singleId = 2131623937;
}
