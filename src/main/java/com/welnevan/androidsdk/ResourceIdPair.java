/*
 * Holds two consecutive literal int constants, 2131558400 and 2131558401, which callers inline
 * when they compile.
 */
package com.welnevan.androidsdk;

public final class ResourceIdPair
{

    public static final int pairIdFirst = 2131558400;
    public static final int pairIdSecond = 2131558401;
}
