package au.com.melrivio.numberbubbles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

public class BackgroundStar {

	protected Bitmap bitmap;
	protected float x;
	protected float y;

	private float dxps;
	private float dyps;

	/**
	 * Creates a new background star.
	 *
	 * @param radius background star radius
	 * @param x start x position
	 * @param y start y position
	 * @param dxps x axis speed in pixels per second
	 * @param dyps y axis speed in pixels per second
	 */
	public BackgroundStar(int radius, float x, float y, float dxps, float dyps) {

		this.dxps = dxps;
		this.dyps = dyps;
		this.x = x;
		this.y = y;

		Random r = new Random();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// The alpha runs from 56 to 255 and each colour channel from 176 to 255, so every star is
		// a pale tint.
		paint.setColor(Color.argb(r.nextInt(200)+56, r.nextInt(80)+176, r.nextInt(80)+176, r.nextInt(80)+176));

		int size = radius * 2;
		// The bitmap side is 2*radius, so radius must be at least 1.
		bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawCircle(radius, radius, radius, paint);

	}

	/**
	 * Moves this star on the x axis.
	 *
	 * @param delta time elapsed in seconds
	 * @param min minimum x value
	 * @param max maximum x value
	 */
	public void moveX(float delta, int min, int max) {
		float dx = dxps * delta;
		x += dx;
		// Leaving one edge wraps the star to the opposite edge rather than bouncing; x is the left
		// edge of the bitmap.
		if (x < min) {
			x = max;
		} else if (x > max) {
			x = min;
		}
	}

	/**
	 * Moves this star on the y axis.
	 *
	 * @param delta time elapsed in seconds
	 * @param min minimum y value
	 * @param max maximum y value
	 */
	public void moveY(float delta, int min, int max) {
		float dy = dyps * delta;
		y += dy;
		if (y < min) {
			y = max;
		} else if (y > max) {
			y = min;
		}
	}

}
