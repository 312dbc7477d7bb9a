/*
 * Plays levels through the panel by pressing bubbles in number order and checks the results:
 * scoring and its countdown, the wrong-bubble penalty, the end dialog's titles and buttons, and
 * saved best scores. It also covers pausing by back key, by leaving the activity and by losing the
 * surface, and, in the last test, the real GameLoop thread in place of frame().
 */
package au.com.melrivio.numberbubbles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayTest extends GameTestBase {

    @Test
    public void poppingEveryBubbleInOrderWinsAndSavesTheBestScore() throws Exception {
        launch();
        startLevel(0);
        assertEquals(GamePanel.State.GAME, panel.getState());
        // Level 005 has five bubbles, numbered 1 to 5.
        assertEquals(5, ((List<?>) get(panel, "bubbles")).size());
        // The score is still 1000 after the first pop; only the frames of run(350) bring it down.
        pop(1, 1);
        assertEquals(1000, score());
        run(350);
        int score = score();
        assertTrue(score < 1000);
        pop(2, 5);

        // pop runs no frames, so the saved best is exactly the score read before the last four
        // pops.
        assertEquals(score, prefs.getInt("BEST_SCORE_005", 0));
        assertTrue(panel.isScoreDialogShowing());
        assertEquals("Level up!", shadowOf(latestDialog()).getTitle().toString());
        // The message names the score and the level just opened, 010.
        assertTrue(scoreMessage().contains(score + "") && scoreMessage().contains("010"));
        assertTrue(level(1).isEnabled());

        // The neutral button replays the level from a full score and all five bubbles.
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(GamePanel.State.GAME, panel.getState());
        assertEquals(1000, score());
        assertEquals(5, ((List<?>) get(panel, "bubbles")).size());
        run(100);
        pop(1, 5);
        // The positive button leaves for the level screen.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(GamePanel.State.LEVEL, panel.getState());
    }

    @Test
    public void theEndDialogTellsABetterScoreFromAWorseOne() throws Exception {
        // A best of 1 makes any win a new best.
        prefs.edit().putInt("BEST_SCORE_005", 1).commit();
        launch();
        startLevel(0);
        pop(1, 5);
        assertEquals("New best score!", shadowOf(latestDialog()).getTitle().toString());
        int best = prefs.getInt("BEST_SCORE_005", 0);
        assertTrue(best > 1);

        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        run(100);
        pop(1, 1);
        // This time the score drops between pops, so the second win is worse: the title says game
        // over and the saved best is kept.
        run(250);
        pop(2, 5);
        assertEquals("Game over", shadowOf(latestDialog()).getTitle().toString());
        assertEquals(best, prefs.getInt("BEST_SCORE_005", 0));
    }

    @Test
    public void winningTheLastLevelOpensNoFurtherLevel() throws Exception {
        // Seeds every level from 005 to 095 so index 19, level 100, is open.
        for (int level = 5; level < 100; level += 5) {
            prefs.edit().putInt(String.format("BEST_SCORE_%03d", level), 1).commit();
        }
        launch();
        startLevel(19);
        pop(1, 100);
        // With no level after 100 the title is the best-score one, not level up.
        assertEquals("New best score!", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void aWrongBubbleCostsTenPointsAndRunningOutEndsAtZero() throws Exception {
        launch();
        startLevel(0);
        // Pressing 3 before 1 costs 10, taking 1000 to 990.
        touch(MotionEvent.ACTION_DOWN, spot(3));
        assertEquals(990, score());
        List<FloatingScore> floating = get(panel, "scores");
        assertEquals("-10", get(floating.get(0), "decrement"));

        // 99 more wrong presses take 990 more, reaching exactly 0: 100 presses of 10 each use up
        // the 1000.
        for (int i = 0; i < 99; i++) {
            touch(MotionEvent.ACTION_DOWN, spot(3));
        }
        assertEquals(0, score());
        // Frames must leave the score at 0 and end the game.
        run(300);
        assertEquals(0, score());
        assertTrue(panel.isScoreDialogShowing());
        assertEquals("Game over", shadowOf(latestDialog()).getTitle().toString());
        // A lost game saves no best score and opens no level.
        assertFalse(prefs.contains("BEST_SCORE_005"));
        assertFalse(level(1).isEnabled());
    }

    @Test
    public void backOrLeavingPausesTheGameWithInGameSettings() throws Exception {
        launch();
        startLevel(0);
        // Back during play pauses and shows the settings dialog, whose neutral button resumes.
        activity.onBackPressed();
        assertTrue((boolean) get(panel, "paused"));
        AlertDialog settings = latestDialog();
        assertTrue(settings.isShowing());
        click(settings, DialogInterface.BUTTON_NEUTRAL);
        assertFalse((boolean) get(panel, "paused"));
        assertEquals(GamePanel.State.GAME, panel.getState());

        // Leaving the activity also pauses with the settings dialog; coming back keeps the pause
        // until the dialog is answered, and its negative button quits to the level screen.
        controller.pause();
        assertTrue((boolean) get(panel, "paused"));
        settings = latestDialog();
        assertTrue(settings.isShowing());
        controller.resume();
        assertTrue((boolean) get(panel, "paused"));
        click(settings, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(GamePanel.State.LEVEL, panel.getState());
        assertFalse((boolean) get(panel, "paused"));
    }

    @Test
    public void bubblesPausedOnLeavingMoveAgainWhenTheSurfaceReturns() throws Exception {
        launch();
        startLevel(0);
        // Starts the loop, then leaves with the surface lost and returns, so each bubble must come
        // out of its own pause.
        panel.surfaceCreated(panel.getHolder());
        controller.pause();
        panel.surfaceDestroyed(panel.getHolder());
        controller.resume();
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        panel.surfaceCreated(panel.getHolder());
        try {
            for (GameBubble bubble : (List<GameBubble>) get(panel, "bubbles")) {
                assertFalse((boolean) get(bubble, "paused"));
            }
        } finally {
            // Runs even when an assert fails, so the loop started here is paused before the test
            // ends.
            panel.pause();
        }
    }

    @Test
    public void backWhileTheEndDialogShowsPausesWithoutSettings() throws Exception {
        launch();
        startLevel(0);
        pop(1, 5);
        AlertDialog end = latestDialog();
        // Back with the end dialog up leaves that dialog as the latest and shows no settings.
        activity.onBackPressed();
        assertTrue(end == latestDialog() && end.isShowing());
        // Coming back with the end dialog up leaves the game unpaused.
        controller.pause().resume();
        assertFalse((boolean) get(panel, "paused"));
    }

    @Test
    public void theGameLoopMovesCountsDownAndFadesUntilPaused() throws Exception {
        launch();
        // Starts the real GameLoop thread, so from here the waits are plain sleeps and the loop
        // makes the frames.
        panel.surfaceCreated(panel.getHolder());
        tap("butPlay");
        Thread.sleep(1000);
        assertFalse((boolean) get(panel, "fading"));
        tap(centre(level(0)));
        Thread.sleep(1000);
        // The same lock GameLoop holds around each update and draw, so the loop cannot run between
        // this draw and the press.
        synchronized (panel.getHolder()) {
            panel.draw(canvas);
            pop(1, 1);
        }
        // Index 3 in the list, not bubble number 3; the sum of its centre's coordinates serves as
        // one check that it moves.
        GameBubble second = ((List<GameBubble>) get(panel, "bubbles")).get(3);
        float x = second.cx + second.cy;
        Thread.sleep(300);
        assertNotEquals(x, second.cx + second.cy, 0f);
        assertTrue(score() < 1000);

        activity.onBackPressed();
        // Back from the game stops the loop thread, so neither the bubble nor the score changes
        // over the next 200 ms.
        assertFalse(((Thread) get(panel, "gameLoop")).isAlive());
        x = second.cx + second.cy;
        int score = score();
        Thread.sleep(200);
        assertEquals(x, second.cx + second.cy, 0f);
        assertEquals(score, score());
    }
}
