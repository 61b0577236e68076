// Stand-in for Play Games sign-in (not served): it never signs in, and loads come back empty.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public class Leaderboards
{
    public interface LoadScoresResult extends Result
    {
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score)
    {
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
    {
        return null;
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client)
    {
        return null;
    }

    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client,
        String leaderboardId, int span, int leaderboardCollection, int maxResults,
        boolean forceReload)
    {
        return new PendingResult<LoadScoresResult>(new LoadScoresResult() {});
    }
}
