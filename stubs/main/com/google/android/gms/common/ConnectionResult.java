// Stand-in for Play Games sign-in (not served): it never signs in, and loads come back empty.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
    public static final int SIGN_IN_FAILED = 17;

    public ConnectionResult(int errorCode)
    {
    }

    public boolean hasResolution()
    {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
        throws IntentSender.SendIntentException
    {
        throw new IntentSender.SendIntentException("No resolution");
    }
}
