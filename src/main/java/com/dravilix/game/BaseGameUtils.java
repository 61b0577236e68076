package com.dravilix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Helpers for the Games sign-in flow.
 */
public class BaseGameUtils
{
    /**
     * Starts the failure's resolution for requestCode and returns true when it has one; otherwise
     * shows fallbackErrorMessage in a dialog and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
        ConnectionResult result, int requestCode, String fallbackErrorMessage)
    {
        // A failure without a resolution goes straight to the dialog.
        if (result.hasResolution())
        {
            try
            {
                // The outcome arrives in onActivityResult under requestCode; BaseActivity routes
                // 9001 to GooglePlay.
                result.startResolutionForResult(activity, requestCode);
                return true;
            }
            catch (IntentSender.SendIntentException e)
            {
                // The intent was cancelled; try connecting again.
                client.connect();
                // false although a new connect has already begun.
                return false;
            }
        }

        // The button has no listener; tapping it only dismisses the dialog.
        new AlertDialog.Builder(activity)
            .setMessage(fallbackErrorMessage)
            .setNeutralButton(android.R.string.ok, null)
            .show();
        return false;
    }
}
