// Stand-in for Play Games sign-in (not served): it never signs in, and loads come back empty.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements
{
    public void unlock(GoogleApiClient client, String id)
    {
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        return null;
    }
}
