package au.com.melrivio.numberbubbles;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Thread that runs the game: it updates the panel and draws a frame about 60 times a second until
 * setRunning(false).
 */
public class GameLoop extends Thread {

	private static final long FRAME_TIME = 1000 / 60; //Frame duration (in milliseconds).

	private final GamePanel panel;
	private final SurfaceHolder holder;
	private volatile boolean running;

	public GameLoop(GamePanel panel, SurfaceHolder holder) {
		this.panel = panel;
		this.holder = holder;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		while (running) {
			long start = System.nanoTime();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				// The same lock that onTouchEvent takes while it scans the bubbles.
				synchronized (holder) {
					panel.update();
					panel.draw(canvas);
				}
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}

			//Sleep for the rest of the frame.
			long wait = FRAME_TIME - (System.nanoTime() - start) / 1000000;
			if (wait > 0) {
				try {
					sleep(wait);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
