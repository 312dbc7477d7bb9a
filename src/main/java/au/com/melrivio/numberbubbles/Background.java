/*
 * Fills the canvas black and draws a field of 30 round star bitmaps over it, all drifting in one
 * shared random direction but at varied speeds. The star field is built lazily on the first draw,
 * because only then are the canvas dimensions known, so update does nothing and the width and
 * height getters return 0 until draw has run once. Each update moves every star by its own
 * velocity times delta and wraps it to the opposite edge.
 */
package au.com.melrivio.numberbubbles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

public class Background {

	private static final int NUM_STARS = 30;

	private int height;
	private int width;

	private BackgroundStar[] starField;
	private Paint paint;

	/**
	 * Creates a new background.
	 */
	public Background() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setAlpha(255);
		paint.setStrokeWidth(1f);
	}

	/**
	 * Draw the background.
	 *
	 * @param canvas
	 *            canvas to draw on
	 */
	public void draw(Canvas canvas) {
		// Painting the whole canvas each frame erases the previous frame before the stars are
		// drawn.
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		if (starField == null) {
			initStarField(canvas.getWidth(), canvas.getHeight());
		}
		for (int i = 0; i < NUM_STARS; i++) {
			canvas.drawBitmap(starField[i].bitmap, starField[i].x, starField[i].y, null);
		}
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Update the background.
	 *
	 * @param delta time elapsed in seconds since the last update
	 */
	public void update(float delta) {
		if (starField != null) {
			for (int i = 0; i < NUM_STARS; i++) {
				starField[i].moveX(delta, 0, width);
				starField[i].moveY(delta, 0, height);
			}
		}
	}

	private void initStarField(int width, int height) {

		Random r = new Random();

		this.height = height;
		this.width = width;

		// Sets the largest star radius from the screen height, e.g. height 1920 gives radiusMax 8,
		// so radii range from 1 to 8 pixels.
		int radiusMax = height / 240;

		starField = new BackgroundStar[NUM_STARS];

		// Every star shares this direction: each component has a magnitude of 6 to 10 with a
		// random sign, and dist is the vector's length, used below to normalise it.
		int magX = r.nextInt(5) + 6;
		float baseDx = (r.nextBoolean() ? 1 : -1) * magX;
		int magY = r.nextInt(5) + 6;
		float baseDy = (r.nextBoolean() ? 1 : -1) * magY;
		float dist = (float)Math.sqrt(Math.pow(baseDx, 2) + Math.pow(baseDy, 2));

		for (int i = 0; i < NUM_STARS; i++) {

			int radius = r.nextInt(radiusMax) + 1;
			int x = r.nextInt(width);
			int y = r.nextInt(height);

			// speed is 40, 60, 80, 100 or 120, and pps = height / speed, so a star covers a
			// distance equal to the screen height in speed seconds; e.g. height 1920 and speed 40
			// give 48 pixels per second.
			int speed = (r.nextInt(5) * 20) + 40;
			float pps = (float)height / speed; // pixels per second
			float scale = pps / dist;
			float dxps = baseDx * scale;
			float dyps = baseDy * scale;

			starField[i] = new BackgroundStar(radius, x, y, dxps, dyps);

		}

	}

}
