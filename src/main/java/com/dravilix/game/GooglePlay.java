/*
 * Connects the activity to Google Play Games and gives the rest of the game its sign-in state,
 * player details, achievements and leaderboards. The constructor builds a GoogleApiClient that
 * reports to this object both as connection callback and as failure listener. start and stop
 * connect and disconnect that client, while onConnected, onConnectionSuspended and
 * onConnectionFailed keep _Connected in step with it. Silent sign-in is rationed through the
 * activity's preferences, where a sign-in counter and a signed-in flag decide in start whether a
 * silent attempt is made. The activity must forward its results to activityResult so a failure
 * being resolved on another screen can clear its flag and reconnect.
 */
package com.dravilix.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.safedk.android.utils.Logger;

public class GooglePlay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {

	/**
	 * Request code for every leaderboard and achievement screen launched here; activityResult does
	 * not check request codes.
	 */
	private static int RC_UNUSED = 9002;

	public interface SignInListener {

		void googlePlaySignInComplete(GooglePlay googlePlay);
	}

	/**
	 * Optional; onConnected calls it only when set, so it must be registered before the connection
	 * completes to hear about that connection.
	 */
	SignInListener _SignInListener;

	Activity  _Activity;
	boolean  _Connected;
	/**
	 * Set when onConnectionFailed hands a failure to BaseGameUtils, and cleared when
	 * activityResult runs or when that hand-off returns false; while it is set, further failures
	 * are ignored.
	 */
	boolean  _ResolvingConnectionFailure;
	GoogleApiClient  _GoogleApiClient;

	public GooglePlay(Activity a) {
		_Activity = a;
		_Connected = false;
		_ResolvingConnectionFailure = false;

		_GoogleApiClient = new GoogleApiClient.Builder(_Activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.build();
	}

	public void setSignInListener(SignInListener s) { _SignInListener = s; }

	public boolean isAuthenticated() { return _Connected; }

	private boolean hasSignedIn() {

		try {

			// These are this activity's private preferences, so the sign-in flags are kept per
			// activity.
			SharedPreferences settings = _Activity.getPreferences(Context.MODE_PRIVATE);
			// Written only by recordSuccessfulSignIn; false when the key is missing or when
			// reading throws.
			return settings.getBoolean("google-play-signed-in", false);
		}
		catch (Exception e) { Log.e("game", e.getLocalizedMessage()); }
		return false;
	}

	public String getPlayerId() {

		// Asks the client itself rather than _Connected, and returns null whenever the client is
		// not connected.
		if (_GoogleApiClient.isConnected())
			return Games.Players.getCurrentPlayerId(_GoogleApiClient);
		return null;
	}

	public String getPlayerName() {

		if (_GoogleApiClient.isConnected())
			return Games.Players.getCurrentPlayer(_GoogleApiClient).getDisplayName();
		return null;
	}

	private boolean canSignInSilent() {

		try {

			SharedPreferences settings = _Activity.getPreferences(Context.MODE_PRIVATE);
			int attempts = settings.getInt("google-play-sign-in-count", 0);
			// Three silent attempts are allowed: counts 0, 1 and 2 pass, and from 3 on this
			// returns false.
			if (attempts<3)
				return true;
		}
		catch (Exception e) { Log.e("game", e.getLocalizedMessage()); }
		return false;
	}

	private void incrementSilentSignInCount() {

		try {

			SharedPreferences settings = _Activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			int attempts = settings.getInt("google-play-sign-in-count", 0);
			editor.putInt("google-play-sign-in-count", attempts+1);
			editor.commit();
		}
		catch (Exception e) { Log.e("game", e.getLocalizedMessage()); }
	}

	private void recordSuccessfulSignIn() {

		try {

			SharedPreferences settings = _Activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("google-play-signed-in", true);
			editor.commit();
		}
		catch (Exception e) { Log.e("game", e.getLocalizedMessage()); }
	}

	/**
	 * A silent start gives up once three attempts have been counted, unless a sign-in has ever
	 * succeeded. With the count at 3 and no signed-in flag it returns without connecting, while
	 * with the flag set it connects and the count keeps rising. Non-silent starts never touch the
	 * counter.
	 */
	public void start(boolean silent) {

		if (silent) {

			if (canSignInSilent()==false) {

				if (!hasSignedIn())
					return;
			}
			// Counted before connecting, so every silent attempt counts whether or not it
			// succeeds.
			incrementSilentSignInCount();
		}

		if (!silent)
			_GoogleApiClient.connect(1);
		else
			_GoogleApiClient.connect();
	}

	public void stop() {

		_GoogleApiClient.disconnect();
	}

	public void activityResult(int requestCode, int resultCode, Intent data) {

		// Cleared for any result, so a cancelled resolution lets the next failure be resolved
		// again; only RESULT_OK retries the connection.
		_ResolvingConnectionFailure = false;
		if (resultCode== android.app.Activity.RESULT_OK)
			_GoogleApiClient.connect();
	}

	public void unlockAchievement(String achievementName, double percentComplete) {

		// Only full completion unlocks, so partial progress such as 0.5 is dropped, as is any call
		// made while not connected.
		if (_Connected && percentComplete == 1.0)
			Games.Achievements.unlock(_GoogleApiClient, achievementName);
	}

	public void postToLeaderboard(long score, String leaderboard) {

		if (_Connected)
			Games.Leaderboards.submitScore(_GoogleApiClient, leaderboard, score);
	}

	/**
	 * Each show method launches its Games screen only while connected; otherwise the call does
	 * nothing.
	 */
	@SuppressWarnings("deprecation")
	public void showLeaderboard(String leaderboard) {

		if (_Connected)
			startActivityForResultWithLog(_Activity, Games
					.Leaderboards
					.getLeaderboardIntent(_GoogleApiClient, leaderboard), RC_UNUSED);
	}

	@SuppressWarnings("deprecation")
	public void showAchievements() {

		if (_Connected)
			startActivityForResultWithLog(_Activity, Games.Achievements.getAchievementsIntent(_GoogleApiClient), RC_UNUSED);
	}

	@SuppressWarnings("deprecation")
	public void showLeaderboard() {

		if (_Connected)
			startActivityForResultWithLog(_Activity, Games.Leaderboards.getAllLeaderboardsIntent(_GoogleApiClient), RC_UNUSED);
	}

	public void loadLeaderboardScores(String leaderboard, long scoreSpan) {

		Games.Leaderboards.loadTopScores(_GoogleApiClient, leaderboard, 2, 3, 25, false).setResultCallback
				(new ResultCallback<Leaderboards.LoadScoresResult>() {
				@Override
				public void onResult(Leaderboards.LoadScoresResult loadPlayerScoreResult) {
				}
			});
	}

	public void loadFriends() {

		Games.Players.loadConnectedPlayers(_GoogleApiClient, false).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
						@Override
						public void onResult(Players.LoadPlayersResult arg) {

							arg.getPlayers().release();
						}
					});
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		// Set before the listener runs, so isAuthenticated already returns true inside
		// googlePlaySignInComplete.
		_Connected = true;

		if (_SignInListener!= null)
			_SignInListener.googlePlaySignInComplete(this);

		// Written after the listener returns; from then on silent starts ignore the three-attempt
		// limit.
		recordSuccessfulSignIn();
	}

	@Override
	public void onConnectionSuspended(int i) {

		// Marked disconnected and a reconnect is requested at once; calls gated on _Connected are
		// skipped until onConnected fires again.
		_Connected = false;
		_GoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		_Connected = false;

		// A failure that arrives while a resolution screen is pending is ignored.
		if (_ResolvingConnectionFailure) // already resolving
			return;
		_ResolvingConnectionFailure = true;

		if (!BaseGameUtils.resolveConnectionFailure(_Activity, _GoogleApiClient,
				connectionResult, 9001, "An error occurred. Please try again later.")) {
			// No resolution was started, so the flag is reset here; otherwise activityResult
			// resets it.
			_ResolvingConnectionFailure = false;
		}
	}

	// Logs the call and skips the launch when there is no intent.
	public static void startActivityForResultWithLog(Activity activity, Intent intent, int requestCode) {

		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null)
			return;
		activity.startActivityForResult(intent, requestCode);
	}

}
