// Stand-in for Play Games sign-in (not served): it never signs in, and loads come back empty.
package com.google.android.gms.games;

public class PlayerBuffer
{
    public void release()
    {
    }
}
