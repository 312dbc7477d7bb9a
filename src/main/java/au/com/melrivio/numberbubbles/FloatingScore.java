package au.com.melrivio.numberbubbles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class FloatingScore {

	public static final int COLOR = Color.RED;
	private static final int FADE_DURATION = 1000; // in milliseconds

	private float x, y;
	private float alpha;
	private final String decrement;
	private final Paint paint;
	private boolean showing;

	/**
	 * Creates a new floating decrement.
	 * 
	 * @param cx
	 *            the x coordinate of the centre of the bubble popped
	 * @param cy
	 *            the y coordinate of the centre of the bubble popped
	 * @param posMod
	 *            offset from the centre of the bubble
	 * @param score
	 *            the score decrement to display
	 * @param paint
	 *            the text paint to use
	 */
	public FloatingScore(float cx, float cy, float posMod, int score, Paint paint) {

		decrement = Integer.toString(score);
		this.paint = paint;
		// This changes the caller's paint; draw later changes its alpha too.
		paint.setColor(COLOR);

		showing = true;

		Rect bounds = new Rect();
		paint.getTextBounds(decrement, 0, decrement.length(), bounds);
		int h = bounds.height();
		int w = bounds.width();

		// setup starting x,y coordinates of text based on centre of bubble
		x = cx - ((float) w / 2) - posMod;
		// h/2 is integer division.
		y = cy + (h / 2) - posMod;

		// make sure x-ordinate in bounds
		if (x < 0f) {
			x = 0f;
		}

		// make sure y-ordinate in bounds
		if ((y - h) < 0f) {
			y = y + (posMod * 2);
		}

		alpha = 255f;

	}

	/**
	 * Draw the number.
	 * 
	 * @param canvas
	 *            canvas to draw on
	 */
	public void draw(Canvas canvas) {
		if (showing) {
			canvas.drawText(decrement, x, y, paint);
			// The alpha set here only applies to the next drawText with this paint.
			paint.setAlpha((int) alpha);
		}
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * Update the floating decrement.
	 * 
	 * @param delta
	 *            time elapsed in seconds since the last update
	 */
	public void update(float delta) {
		// This is 255 alpha per FADE_DURATION. A delta of 0.016 s takes off about 4.1, and the
		// text is hidden on the update after alpha reaches 0.
		float da = (255f * delta) * 1000f / FADE_DURATION; // change in alpha
		if (showing) {
			if (alpha <= 0f) {
				showing = false;
			} else {
				alpha = Math.max(alpha - da, 0f);
			}
		}
	}

}
