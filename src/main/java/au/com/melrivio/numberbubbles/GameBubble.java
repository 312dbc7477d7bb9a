/*
 * Models one numbered bubble that bounces inside the canvas. The constructor picks a random
 * position, direction and speed, and pre-renders the number, a translucent fill and an outline
 * into one square bitmap. update moves the bubble by its velocity times delta, reflects it off the
 * edges and refreshes the centre cx, cy. pop and stun set a colour filter on pText, which is also
 * the paint used to draw the bitmap, so they change how the whole bubble looks; while paused, a
 * solid circle in the bubble colour covers it.
 */
package au.com.melrivio.numberbubbles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Random;

public class GameBubble {

	protected float cx, cy;
	protected final int number;
	protected final float radius; // bubble radius
	protected boolean moving;

	private boolean paused;
	private boolean stunned;
	private final Paint pText;
	private ColorMatrixColorFilter cfPop;
	private LightingColorFilter cfStun;
	private final Bitmap bm;
	private final int size;
	private final float posMod;
	private float x, y;
	private float dxps, dyps; // dx, dy pixels per second

	/**
	 * Jitter offset for stunned bubbles; its sign flips on every use.
	 */
	private float dStun;

	private final int canvasW;

	private final int canvasH;

	/**
	 * Creates a new bubble.
	 *
	 * @param number
	 *            bubble number
	 * @param fontSize
	 *            bubble text font size
	 * @param canvasW
	 *            canvas width in pixels
	 * @param canvasH
	 *            canvas height in pixels
	 * @param color
	 *            bubble color
	 */
	public GameBubble(int number, float fontSize, int canvasW, int canvasH, int color) {

		this.canvasW = canvasW;
		this.canvasH = canvasH;

		this.number = number;
		moving = true;
		paused = false;
		stunned = false;

		Random r = new Random();

		// Example: fontSize 100 gives radius 65, strokeWidth 9.75, posMod 74.75 (the offset from
		// the bitmap corner to the centre, leaving room for the stroke) and size 149.
		radius = fontSize * .65f;
		float strokeWidth = radius * .15f;
		dStun = strokeWidth;
		posMod = radius + strokeWidth;
		size = (int) (posMod * 2);
		// The bound of canvasW - size + 1 keeps the whole bitmap on screen, with x from 0 to
		// canvasW - size.
		x = r.nextInt(canvasW - size + 1);
		y = r.nextInt(canvasH - size + 1);
		calcCentre();

		int magX = r.nextInt(100);
		float baseDx = (r.nextBoolean() ? 1 : -1) * magX;
		int magY = r.nextInt(100);
		float baseDy = (r.nextBoolean() ? 1 : -1) * magY;
		float dist = (float) Math.sqrt(Math.pow(baseDx, 2) + Math.pow(baseDy, 2));
		// Both axes can be 0, which has no direction, so the bubble then moves along x.
		if (dist == 0) {
			baseDx = 1;
			dist = 1;
		}

		// speed is 10 to 20, and pps = canvasW / speed, so the bubble covers a distance equal to
		// the canvas width in speed seconds; e.g. width 1080 and speed 20 give 54 pixels per
		// second.
		int speed = r.nextInt(11) + 10;
		float pps = (float) canvasW / speed; // pixels per second
		float scale = pps / dist;
		dxps = baseDx * scale;
		dyps = baseDy * scale;

		Paint pFill = new Paint();
		pFill.setAntiAlias(true);
		pFill.setColor(color);
		pFill.setAlpha(120);
		pFill.setStyle(Paint.Style.FILL);

		Paint pStroke = new Paint();
		pStroke.setAntiAlias(true);
		pStroke.setColor(color);
		pStroke.setAlpha(255);
		pStroke.setStrokeWidth(strokeWidth);
		pStroke.setStyle(Paint.Style.STROKE);

		pText = new Paint();
		pText.setAntiAlias(true);
		pText.setColor(color);
		pText.setAlpha(255);
		pText.setStyle(Paint.Style.FILL);
		pText.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		// Shrinks the text for numbers of two digits (0.8) and for three or more digits (0.6) so
		// it fits inside the circle.
		float mod = number < 10 ? 1f : number < 100 ? 0.8f : 0.6f;
		pText.setTextSize(fontSize * mod);
		Rect bounds = new Rect();
		String text = Integer.toString(number);
		pText.getTextBounds(text, 0, text.length(), bounds);
		// Half the advance width and half the glyph height, so the text is drawn centred on the
		// bubble centre.
		float tx = pText.measureText(text, 0, text.length()) / 2f;
		float ty = bounds.height() / 2f;

		bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawText(text, posMod - tx, posMod + ty, pText);
		canvas.drawCircle(posMod, posMod, radius, pFill);
		canvas.drawCircle(posMod, posMod, radius, pStroke);

		// Sets every colour to white and alpha to 1.9 × alpha − 255. The opaque outline and text
		// stay visible at about 229, but the fill at alpha 120 drops to 0, leaving a white ring
		// and number.
		cfPop = new ColorMatrixColorFilter(new float[] { 0, 0, 0, 0, 255, 0, 0, 0, 0, 255, 0, 0, 0,
				0, 255, 0, 0, 0, 1.9f, -255 });

		// Multiplies each colour channel by 0x88/0xFF, about 0.53, which darkens a stunned bubble.
		cfStun = new LightingColorFilter(0xFF888888, 0);

	}

	/**
	 * Draw the bubble.
	 *
	 * @param canvas
	 *            canvas to draw on
	 */
	public void draw(Canvas canvas) {
		// Passing pText applies whatever colour filter pop or stun has set.
		canvas.drawBitmap(bm, x, y, pText);
		if (paused) {
			// pText has fill style and full alpha, so this hides the number while paused.
			canvas.drawCircle(x + posMod, y + posMod, radius, pText);
		}
	}

	/**
	 * A popped bubble stops moving and keeps the pop filter, which draw then applies.
	 */
	public void pop() {
		moving = false;
		stunned = false;
		pText.setColorFilter(cfPop);
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void stun(boolean stun) {
		stunned = stun;
		pText.setColorFilter(stun ? cfStun : null);
	}

	/**
	 * Update the bubble.
	 *
	 * @param delta
	 *            time elapsed in seconds since the last update
	 */
	public void update(float delta) {
		if (moving) {
			// The x step uses the old dStun and the y step uses the flipped one, so two updates
			// return the bubble to its path, e.g. x +d then −d, y −d then +d.
			if (stunned) {
				x += dStun;
				dStun *= -1;
				y += dStun;
				calcCentre();
			}
			// On reaching an edge, the position is clamped and that velocity component reversed,
			// so the bubble stays within 0 to canvasW - size and 0 to canvasH - size.
			float dx = dxps * delta;
			x += dx;
			if (x < 0f) {
				x = 0f;
				dxps *= -1;
			} else if (x > canvasW - size) {
				x = canvasW - size;
				dxps *= -1;
			}
			float dy = dyps * delta;
			y += dy;
			if (y < 0f) {
				y = 0f;
				dyps *= -1;
			} else if (y > canvasH - size) {
				y = canvasH - size;
				dyps *= -1;
			}
			calcCentre();
		}
	}

	/**
	 * cx and cy are the bitmap's top-left corner plus posMod, and must be refreshed after every
	 * change to x or y.
	 */
	private void calcCentre() {
		cx = x + posMod;
		cy = y + posMod;
	}

}
