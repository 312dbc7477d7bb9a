package au.com.melrivio.numberbubbles;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game on its host, Robolectric, and writes what its screen shows to target/screen.png.
 * Run it with: mvn -B test -Dtest=Launch [-Daccount=NAME]. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // The device's part: its media decoder, and its Google account when one is given.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String account = System.getProperty("account");
        if (account != null && !account.isEmpty()) {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(account, "com.google"));
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewGroup rlMain = activity.findViewById(R.id.rlMain);
        GamePanel panel = (GamePanel) rlMain.getChildAt(rlMain.getChildCount() - 1);

        // The device hands the panel its surface, which starts the game loop.
        panel.surfaceCreated(panel.getHolder());
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // Robolectric's surface gives no canvas: draw the panel, then the window's other views.
        Bitmap screen = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        synchronized (panel.getHolder()) {
            panel.draw(canvas);
        }
        for (int i = 0; i < rlMain.getChildCount(); i++) {
            View child = rlMain.getChildAt(i);
            if (child != panel && child.getVisibility() == View.VISIBLE) {
                canvas.save();
                canvas.translate(child.getLeft(), child.getTop());
                child.draw(canvas);
                canvas.restore();
            }
        }
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        GamePanel.State state = panel.getState();
        controller.pause().stop().destroy();
        System.out.println("Screen written to " + file.getAbsolutePath() + " (" + screen.getWidth()
            + "x" + screen.getHeight() + "); panel state: " + state);
    }
}
