// Stand-in for Play Games sign-in (not served): it never signs in, and loads come back empty.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
    public static final int SIGN_IN_FAILED = 17;

    private final int errorCode;

    public ConnectionResult(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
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
