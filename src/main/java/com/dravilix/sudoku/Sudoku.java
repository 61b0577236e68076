/*
 * Runs the portrait-only Sudoku activity: on creation it loads SDK settings from a raw resource,
 * then wires up support requests. The SDK config is loaded and remote configs started before the
 * consent flow. Analytics, notifications and ads start only once consent finishes. Support
 * requests arrive as an SDK event and open a contact form through a helper, re-subscribing each
 * time.
 */
package com.dravilix.sudoku;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.dravilix.game.BaseActivity;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

import io.torverel.commons.android.MM_SupportHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class Sudoku extends BaseActivity {
	
	private static final String SUPPORT_EMAIL = "support@puzzle-app.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Initialize IvorySDK
		try {
			// The whole resource is read in one call into a buffer sized by available(), then
			// decoded as UTF-8.
			InputStream is = this.getResources().openRawResource(R.raw.ivory_config);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String config = new String(buffer, StandardCharsets.UTF_8);
			Ivory_Java.Instance.LoadConfig(config);
			Ivory_Java.Instance.RemoteConfigs.Initialize();
			// Services that may collect data start only inside this callback, after the consent
			// flow ends, and the finished event is emitted once they are started.
			PlatformHelper.Instance.StartConsentProcess((consentState ->
			{
				Ivory_Java.Instance.Analytics.Initialize();
				Ivory_Java.Instance.Notifications.Initialize();
				Ivory_Java.Instance.Ads.Initialize();
				Ivory_Java.Instance.Events.Emit("OnConsentProcessFinished");
				Ivory_Java.Instance.Events.AddSystemEventListener(
					Ivory_Java.SystemEvents.CONSENTS_SdkConsentChanged,
					(s, o) -> {});
			}));
		} catch (Exception ex) {
			// Any failure is logged and startup continues, so the support subscription below still
			// runs.
			Log.e("Sudoku-Ivory", ex.getMessage(), ex);
		}

		subscribeToSupportEvent();
	}

	private void subscribeToSupportEvent() {
		// A one-time listener fires once and is then dropped; re-subscribing inside the handler
		// keeps support requests working on every later event. A destroyed activity's listener
		// does neither, as the activity that replaced it has its own.
		Ivory_Java.Instance.Events.AddOneTimeListener("App_ContactSupport", (s, o) -> runOnUiThread(() -> {
			if (isDestroyed()) return;
			// Metadata holds the app name, the remove-ads product id only when ads are removed
			// (else null), and the SDK user id.
			MM_SupportHelper.contactSupport(
					this,
					SUPPORT_EMAIL,
					new MM_SupportHelper.MM_SupportMetadata(
							getString(R.string.app_name),
							_InAppPurchase.isAdsRemoved() ? Collections.singletonList("com.sudoku.removeads") : null,
							null,
							Ivory_Java.Instance.UserProfile.GetUserId()));

			subscribeToSupportEvent();
		}));
	}
}
