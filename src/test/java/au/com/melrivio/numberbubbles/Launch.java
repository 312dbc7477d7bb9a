package au.com.melrivio.numberbubbles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the game on its host, Robolectric, and writes what its screen shows to target/screen.png.
 * Run it with: mvn -B test -Dtest=Launch [-Daccount=NAME]. It asserts nothing.
 */
public class Launch extends GameTestBase {

    @Test
    public void start() throws Exception {
        // The device's part: its media decoder (device()), and a Google account when one is given.
        String account = System.getProperty("account");
        if (account != null && !account.isEmpty()) {
            addAccount(account);
        }
        launch();
        ViewGroup rlMain = activity.findViewById(R.id.rlMain);

        // The device hands the panel its surface, which starts the game loop.
        panel.surfaceCreated(panel.getHolder());
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }

        // Robolectric's surface gives no canvas: draw the panel, then the window's other views.
        Bitmap screen = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas screenCanvas = new Canvas(screen);
        synchronized (panel.getHolder()) {
            panel.draw(screenCanvas);
        }
        for (int i = 0; i < rlMain.getChildCount(); i++) {
            View child = rlMain.getChildAt(i);
            if (child != panel && child.getVisibility() == View.VISIBLE) {
                screenCanvas.save();
                screenCanvas.translate(child.getLeft(), child.getTop());
                child.draw(screenCanvas);
                screenCanvas.restore();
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
