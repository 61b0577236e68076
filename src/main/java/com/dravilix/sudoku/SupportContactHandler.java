/*
 * Builds a support email prefilled with app and device details and hands it to a chooser so the
 * user picks the mail app.
 */
package com.dravilix.sudoku;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dravilix.game.InAppPurchase;
import com.safedk.android.utils.Logger;

import java.util.Locale;

public class SupportContactHandler {
    private static final String SUPPORT_EMAIL = "support@puzzle-app.example";

    public static void contactSupport(Context context, InAppPurchase inAppPurchase) {
        String to[] = {SUPPORT_EMAIL};

        StringBuilder body = new StringBuilder();
        // The body is plain lines, e.g. "Ads disabled: YES" when the purchase removed ads.
        body.append("Sudoku Android\n\n");
        body.append("Application ID: " + BuildConfig.APPLICATION_ID).append("\n");
        body.append("Device: " + Build.MANUFACTURER + " " + Build.MODEL).append("\n");
        body.append("System Version: " + Build.VERSION.RELEASE + " API Level: " + Build.VERSION.SDK_INT).append("\n");
        body.append("Device Language: " + Locale.getDefault()).append("\n");
        body.append("App Version: " + BuildConfig.VERSION_NAME).append("\n");
        body.append("Ads disabled: " + (inAppPurchase.isAdsRemoved() ? "YES" : "NO"));

        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_SUBJECT, "Sudoku Android - Support");
        email.putExtra(Intent.EXTRA_TEXT, body.toString());
        // The MIME type decides which apps the chooser offers.
        email.setType("text/html");
        // The chooser makes the user pick an app each time instead of going straight to a default.
        startActivityWithLog(context , Intent.createChooser(email, ""));
    }

    // Logs the call and starts the activity unless the intent is null
    public static void startActivityWithLog(Context context, Intent intent) {
        // The log line is written before the null check, so it appears even when nothing starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
