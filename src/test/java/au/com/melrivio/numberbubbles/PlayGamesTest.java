/*
 * Checks the sign-in and games features of the activity against accounts added to the device's
 * AccountManager before launch(). An added account makes connect() at launch sign it in; with
 * none, the failure dialog shows. Results for the sign-in, leaderboard and achievements requests
 * go through onActivityResult. Scores and achievements sent are checked by searching the log lines
 * written under one tag.
 */
package au.com.melrivio.numberbubbles;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayGamesTest extends GameTestBase {

    /**
     * Signed out means the anonymous name, the sign-in button shown and automatic sign-in saved as
     * off; the default of true makes a missing key fail.
     */
    private void assertSignedOut() {
        assertEquals("Anonymous", get(panel, "currentUser"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_out_button).getVisibility());
        assertFalse(prefs.getBoolean("AUTO_SIGN_IN", true));
    }

    /**
     * True when any message under the tag contains text as a substring.
     */
    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GamesStandIn")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void signInShowsTheAccountAndSignOutBringsBackTheAnonymousPlayer() {
        addAccount("Alice");
        launch();
        assertEquals("Alice", get(panel, "currentUser"));
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_out_button).getVisibility());

        activity.findViewById(R.id.sign_out_button).performClick();
        assertSignedOut();
        // Signing in again by hand connects the same account and saves automatic sign-in as on.
        activity.findViewById(R.id.sign_in_button).performClick();
        assertEquals("Alice", get(panel, "currentUser"));
        assertTrue(prefs.getBoolean("AUTO_SIGN_IN", false));
    }

    @Test
    public void withNoAccountSignInFailsWithItsMessage() {
        launch();
        // With no account the sign-in at launch fails and its dialog shows the generic error.
        assertEquals(activity.getString(R.string.sign_in_error), message(latestDialog()));
        assertSignedOut();
    }

    @Test
    public void aFailedSignInResultShowsTheMessageForItsCode() {
        launch();
        // Codes and messages pair by index; a cancelled sign-in gets the generic error.
        int[] codes = {GamesActivityResultCodes.RESULT_SIGN_IN_FAILED,
            GamesActivityResultCodes.RESULT_LICENSE_FAILED,
            GamesActivityResultCodes.RESULT_APP_MISCONFIGURED, Activity.RESULT_CANCELED};
        int[] messages = {R.string.sign_in_failed, R.string.license_failed,
            R.string.app_misconfigured, R.string.sign_in_error};
        for (int i = 0; i < codes.length; i++) {
            activity.onActivityResult(MainActivity.RC_SIGN_IN, codes[i], null);
            assertEquals(activity.getString(messages[i]), message(latestDialog()));
        }
        addAccount("Alice");
        // Once an account exists, an OK result reconnects and signs it in.
        activity.onActivityResult(MainActivity.RC_SIGN_IN, Activity.RESULT_OK, null);
        assertEquals("Alice", get(panel, "currentUser"));
    }

    @Test
    public void aLevelOfTheLeaderboardScreenOpensItsLeaderboardWhenSignedIn() throws Exception {
        addAccount("Alice");
        launch();
        tap("butLeader");
        assertEquals(GamePanel.State.LEADER, panel.getState());
        run(600);
        // The leaderboard screen reuses the level buttons, so index 0 opens level 005's
        // leaderboard and the panel stays on that screen.
        tap(centre(level(0)));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.RC_LEADERBOARD, started.requestCode);
        assertTrue(started.intent.toUri(0).contains("leaderboard_level_005"));
        assertEquals(GamePanel.State.LEADER, panel.getState());

        activity.findViewById(R.id.sign_out_button).performClick();
        // Signed out, the same tap starts nothing and shows a message instead.
        tap(centre(level(0)));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.leaderboard_not_available), message(latestDialog()));
    }

    @Test
    public void aWonGameSubmitsItsScoreWhenSignedIn() throws Exception {
        addAccount("Alice");
        launch();
        startLevel(0);
        // pop runs no frames, so the score sent is the untouched 1000.
        pop(1, 5);
        assertTrue(logged("submit score 1000 to leaderboard_level_005"));
        // Winning level 005 must unlock nothing.
        assertFalse(logged("unlock"));
    }

    @Test
    public void achievementsOpenWhenSignedInAndAReconnectResultSignsOut() throws Exception {
        addAccount("Alice");
        launch();
        tap("butAchieve");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.RC_ACHIEVEMENTS, started.requestCode);
        // A cancelled result keeps the player signed in, while a reconnect-required one signs out.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Alice", get(panel, "currentUser"));
        shadowOf(activity).receiveResult(started.intent,
            GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, new Intent());
        assertSignedOut();

        tap("butAchieve");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.achievements_not_available), message(latestDialog()));
    }

    @Test
    public void winningLevel25UnlocksItsAchievementWhenSignedIn() throws Exception {
        // Seeds 005 to 020 so that index 4, level 025, is open.
        for (int level = 5; level < 25; level += 5) {
            prefs.edit().putInt(String.format("BEST_SCORE_%03d", level), 900).commit();
        }
        addAccount("Alice");
        launch();
        startLevel(4);
        pop(1, 25);
        assertTrue(logged("unlock achievement achievement_level_025"));
    }
}
