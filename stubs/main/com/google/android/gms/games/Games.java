// Stand-in for Play Games sign-in (not served): it never signs in, and loads come back empty.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Games
{
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();
    public static final com.google.android.gms.games.Players Players =
        new com.google.android.gms.games.Players();
    public static final com.google.android.gms.games.achievement.Achievements Achievements =
        new com.google.android.gms.games.achievement.Achievements();
    public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards =
        new com.google.android.gms.games.leaderboard.Leaderboards();
}
