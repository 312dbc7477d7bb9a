/*
 * Gives the Robolectric game tests a shared harness that drives the real activity and panel on the
 * test thread. device() runs before each test to set up media info and the preferences file, so
 * tests can seed preferences before calling launch(). launch() builds MainActivity, takes the
 * panel and draws one frame. frame() and run() then do the game loop's update-then-draw on this
 * thread, idling the main looper so posted clicks and dialogs happen. The touch helpers turn
 * buttons or bubbles into MotionEvents, and get() reads private fields by reflection for the
 * asserts.
 */
package au.com.melrivio.numberbubbles;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs MainActivity on Robolectric, draws the panel into a bitmap and touches it as a player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GamePanel panel;
    SharedPreferences prefs;
    Canvas canvas;

    @Before
    public void device() {
        // Every data source the activity gives a MediaPlayer gets media info with a 1000 ms
        // duration and no preparation delay, so the music player can prepare without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The same file and private mode the game uses, so values written here before launch() are
        // what the game reads, and its saved scores and switches can be checked afterwards.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", 0);
    }

    /**
     * Connecting signs in the first account of this type, so this must come before launch() for
     * the game to start signed in.
     */
    void addAccount(String name) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
            .addAccount(new Account(name, "com.google"));
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup rlMain = activity.findViewById(R.id.rlMain);
        // Relies on the panel being the last child of rlMain; a layout that adds a view after it
        // would make this cast fail.
        panel = (GamePanel) rlMain.getChildAt(rlMain.getChildCount() - 1);
        // Needs the size the panel got from setup()'s layout; a zero width or height would make
        // createBitmap throw.
        canvas = new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888));
        // Draws the menu once so the button positions that centre() probes are set before any tap.
        frame();
    }

    /** One turn of the game loop, on this thread. */
    void frame() {
        panel.update();
        panel.draw(canvas);
    }

    /**
     * Runs for wall-clock time, not a frame count: each turn is a frame, a looper idle and a 10 ms
     * sleep, so slower machines get fewer frames in the same time.
     */
    void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
            idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs whatever is queued on the main looper, such as click handlers and dialog shows, before
     * the test goes on.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float[] p) {
        // Down and event times are both 0 and meta state 0; each call sends a single-pointer event
        // at p[0], p[1] straight into the panel's touch handling.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
    }

    /**
     * A press and release at one point, then an idle so anything the release posts, such as a
     * dialog, has happened.
     */
    void tap(float[] p) {
        touch(MotionEvent.ACTION_DOWN, p);
        touch(MotionEvent.ACTION_UP, p);
        idle();
    }

    void tap(String button) {
        tap(centre(get(panel, button)));
    }

    MyButton level(int index) {
        return ((MyButton[]) get(panel, "butLevels"))[index];
    }

    /** The middle of the points that a button takes as its own. */
    float[] centre(MyButton button) {
        float sx = 0, sy = 0;
        int n = 0;
        // Probes every second pixel, so a button whose hit area is narrower than two pixels may be
        // missed.
        for (int x = 0; x < panel.getWidth(); x += 2) {
            for (int y = 0; y < panel.getHeight(); y += 2) {
                if (button.contains(x, y)) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        // The mean of the sampled hits; for a button covering x 100 to 199 and y 50 to 99 this
        // gives (149, 74). With no hits n is 0 and both values come out NaN.
        return new float[] {sx / n, sy / n};
    }

    /** From the menu: Play, then the level button at index, and the fades after each. */
    void startLevel(int index) throws InterruptedException {
        // Each run(600) gives the fade after the tap time to finish before the next tap; index 0
        // is level 005.
        tap("butPlay");
        run(600);
        tap(centre(level(index)));
        run(600);
    }

    /** A point of bubble number that no bubble drawn over it covers. */
    float[] spot(int number) {
        List<GameBubble> bubbles = get(panel, "bubbles");
        for (int i = 0; i < bubbles.size(); i++) {
            GameBubble b = bubbles.get(i);
            if (b.number != number) continue;
            // Tries points on a grid of step 2 over a square of side radius centred on the bubble,
            // so every point is inside the bubble itself.
            for (float dx = -b.radius / 2; dx <= b.radius / 2; dx += 2) {
                for (float dy = -b.radius / 2; dy <= b.radius / 2; dy += 2) {
                    boolean covered = false;
                    for (int j = i + 1; j < bubbles.size(); j++) {
                        GameBubble o = bubbles.get(j);
                        // Only bubbles later in the list count as on top, and only while they
                        // still move, so popped bubbles never cover a spot.
                        covered |= o.moving && Math.hypot(b.cx + dx - o.cx, b.cy + dy - o.cy) <= o.radius;
                    }
                    if (!covered) return new float[] {b.cx + dx, b.cy + dy};
                }
            }
        }
        fail("no free spot on bubble " + number);
        return null;
    }

    /**
     * Sends only a press for each number from from to to in turn, with no frame between them, so
     * the score has no time to fall during the run.
     */
    void pop(int from, int to) {
        for (int n = from; n <= to; n++) {
            touch(MotionEvent.ACTION_DOWN, spot(n));
        }
    }

    int score() {
        return get(panel, "score");
    }

    String scoreMessage() {
        return ((TextView) get(panel, "tvScoreMessage")).getText().toString();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Looks only at fields declared on the owner's own class, not inherited ones; a missing name
     * fails the test through AssertionError, and a wrong type fails at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
