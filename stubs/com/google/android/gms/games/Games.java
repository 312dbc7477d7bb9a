/*
 * Stand-in for Play Games' Games, which no registry here serves. It is no game server: the player
 * is the signed-in device account, the achievement and leaderboard screens are plain intents, and
 * scores and unlocks go to the log where the service would send them to its server.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final String TAG = "GamesStandIn";
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    public static final GoogleApiClient.Api API = new GoogleApiClient.Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private Games() {}

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static final class Players {
        private Players() {}

        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? new Player(client.getAccountName()) : null;
        }
    }

    public static final class Achievements {
        private Achievements() {}

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW_ACHIEVEMENTS);
        }

        public static void unlock(GoogleApiClient client, String id) {
            Log.i(TAG, "unlock achievement " + id + " for " + client.getAccountName());
        }
    }

    public static final class Leaderboards {
        private Leaderboards() {}

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Log.i(TAG, "submit score " + score + " to " + leaderboardId + " for "
                + client.getAccountName());
        }
    }
}
