// Stand-in for Play Games sign-in (not served): it never signs in, and loads come back empty.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public class Players
{
    public interface LoadPlayersResult extends Result
    {
        PlayerBuffer getPlayers();
    }

    /** No player is signed in, so there is none to name. */
    public String getCurrentPlayerId(GoogleApiClient client)
    {
        throw new IllegalStateException("GoogleApiClient is not connected");
    }

    public Player getCurrentPlayer(GoogleApiClient client)
    {
        throw new IllegalStateException("GoogleApiClient is not connected");
    }

    public PendingResult<LoadPlayersResult> loadConnectedPlayers(GoogleApiClient client,
        boolean forceReload)
    {
        return new PendingResult<LoadPlayersResult>(PlayerBuffer::new);
    }
}
