/*
 * Checks the menu screen and the three screens it opens: the level list with its unlocking by best
 * score, the settings dialog with its saved switches, and the about page. Each test starts from
 * launch() and works only through taps, back presses and dialog buttons, then reads state through
 * reflection and the preferences file.
 */
package au.com.melrivio.numberbubbles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends GameTestBase {

    @Test
    public void launchShowsTheMenuTheAnonymousPlayerAndTheSignInButton() {
        launch();
        assertEquals(GamePanel.State.MENU, panel.getState());
        // The button field names and their expected labels pair up by index.
        String[] menu = {"butPlay", "butLeader", "butAchieve", "butSettings", "butAbout"};
        String[] words = {"Play", "Leaderboard", "Achievements", "Settings", "About"};
        for (int i = 0; i < menu.length; i++) {
            assertEquals(words[i], ((MyButton) get(panel, menu[i])).getText());
        }
        assertEquals("Anonymous", get(panel, "currentUser"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_out_button).getVisibility());
    }

    @Test
    public void playOpensTheLevelsInOrderAndBackReturnsToTheMenu() throws Exception {
        // The preferences are seeded before launch() because the level buttons are enabled from
        // them when the level screen opens.
        prefs.edit().putInt("BEST_SCORE_005", 900).putInt("BEST_SCORE_015", 900).commit();
        launch();
        tap("butPlay");
        assertEquals(GamePanel.State.LEVEL, panel.getState());
        run(600);
        for (int i = 0; i < 20; i++) {
            // Labels are the level number padded to three digits: index 0 gives "005" and index 19
            // gives "100".
            assertEquals(String.format("%03d", (i + 1) * 5), level(i).getText());
            // 005 is always open, 010 follows 005's best score, and 015 stays shut behind 010.
            assertEquals(i < 2, level(i).isEnabled());
        }
        // Level 015 is disabled, so tapping it must leave the level screen showing.
        tap(centre(level(2)));
        assertEquals(GamePanel.State.LEVEL, panel.getState());

        tap("butBack");
        assertEquals(GamePanel.State.MENU, panel.getState());
        run(600);
        tap("butPlay");
        run(600);
        // The system back key from the level screen must act like butBack.
        activity.onBackPressed();
        assertEquals(GamePanel.State.MENU, panel.getState());
    }

    @Test
    public void aPressThatMovesOffOrGetsASecondFingerOpensNothing() throws Exception {
        launch();
        float[] play = centre(get(panel, "butPlay"));
        touch(MotionEvent.ACTION_DOWN, play);
        // A move to the far corner during the press, and in the second sequence a second finger,
        // must each cancel the press so the release opens nothing.
        touch(MotionEvent.ACTION_MOVE, new float[] {1, 1});
        touch(MotionEvent.ACTION_UP, play);
        touch(MotionEvent.ACTION_DOWN, play);
        touch(MotionEvent.ACTION_POINTER_DOWN, play);
        touch(MotionEvent.ACTION_UP, play);
        assertEquals(GamePanel.State.MENU, panel.getState());
    }

    @Test
    public void settingsSwitchesAreSavedAndTakeEffect() throws Exception {
        launch();
        tap("butSettings");
        SoundPool pool = get(panel, "soundPool");
        // Opening Settings plays the click sound while sound is on.
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));
        AlertDialog dialog = latestDialog();
        Switch music = dialog.findViewById(R.id.switchMusic);
        Switch sound = dialog.findViewById(R.id.switchSound);
        assertTrue(music.isChecked() && sound.isChecked());

        // Switching music off is saved at once and drops the activity's player; switching it on
        // saves that and starts a new player playing.
        music.setChecked(false);
        assertFalse(prefs.getBoolean("MUSIC", true));
        assertNull(get(activity, "music"));
        music.setChecked(true);
        assertTrue(prefs.getBoolean("MUSIC", false));
        assertTrue(((MediaPlayer) get(activity, "music")).isPlaying());

        sound.setChecked(false);
        assertFalse(prefs.getBoolean("SOUND", true));
        // With sound off, the dialog's own buttons stop making the system click as well.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isSoundEffectsEnabled());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        // Clears the record so the check below sees only the Play tap made with sound off.
        shadowOf(pool).clearPlayed();
        tap("butPlay");
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.click));

        // A new launch reads the saved settings.
        controller.pause().stop().destroy();
        // The new launch builds a new panel and sound pool, so the check reads a fresh pool that
        // only the saved setting can have muted.
        launch();
        tap("butPlay");
        assertFalse(shadowOf((SoundPool) get(panel, "soundPool")).wasResourcePlayed(R.raw.click));
    }

    @Test
    public void aboutShowsTheAboutPageOnceUntilOk() throws Exception {
        launch();
        tap("butAbout");
        AlertDialog about = latestDialog();
        assertTrue(about.isShowing());
        WebView page = (WebView) shadowOf(about).getView();
        assertEquals("file:///android_res/raw/about.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(activity.getResources().openRawResource(R.raw.about));

        // A second tap while the page is open must show the same dialog rather than stack another.
        tap("butAbout");
        assertSame(about, latestDialog());
        click(about, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(about.isShowing());
        // Once dismissed, the next tap builds a new dialog.
        tap("butAbout");
        assertTrue(latestDialog() != about && latestDialog().isShowing());
    }
}
