/*
 * A text button drawn on a Canvas: the constructor measures the text to centre it on the given
 * point and builds a padded rounded outline, which is used both for drawing and for touch hit
 * testing. The text and outline paints share one colour, white when enabled, orange while pressed
 * and dark gray when disabled, and one float alpha stepped by animateFade. Every colour change is
 * followed by setPaintAlpha, because setting a colour also replaces the paint's alpha.
 */
package au.com.melrivio.numberbubbles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class MyButton
{

    private static final int COLOR = Color.WHITE;
    private static final int COLOR_PRESS = Color.rgb(255, 165, 0);
    private static final int COLOR_DISABLED = Color.DKGRAY;

    private float alpha = 255.0f;
    private boolean enabled = true;
    private boolean rectVisible = true;

    private Paint paint;
    private float pad;
    private Paint paintRect;
    private RectF rect;
    private String text;
    private float x;
    private float y;

    public MyButton(float textSize, float centerX, float centerY, String text)
    {
        this.text = text;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(COLOR);
        this.paint.setTextSize(textSize);
        this.paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        // The left edge sits half the measured width left of centerX, and the baseline half a text
        // size below centerY.
        this.x = centerX - (this.paint.measureText(text) / 2.0f);
        this.y = (textSize / 2.0f) + centerY;
        Rect bounds = new Rect();
        this.paint.getTextBounds(text, 0, text.length(), bounds);
        // Example: textSize 70, centerX 500, text width 200 and bounds height 50 give pad 10, x
        // 400, and an outline from 390 to 620 across whose top is 50 plus 10 above the baseline.
        this.pad = textSize / 7.0f;
        this.rect = new RectF(this.x - this.pad,
            this.y - bounds.height() - this.pad,
            this.x + bounds.width() + (this.pad * 2.0f),
            this.y + this.pad);
        this.paintRect = new Paint();
        this.paintRect.setAntiAlias(true);
        this.paintRect.setColor(COLOR);
        this.paintRect.setStrokeWidth(this.pad / 2.0f);
        this.paintRect.setStyle(Paint.Style.STROKE);
    }

    public MyButton(float textSize, float centerX, float centerY, String text, boolean rectVisible)
    {
        this(textSize, centerX, centerY, text);
        this.rectVisible = rectVisible;
    }

    /**
     * Adds or subtracts step, clamps alpha to 0–255 and returns true once a bound is reached; for
     * example from 255 fading out by 100 gives 155, then 55, then a clamped 0 with true. Fading in
     * from 255 returns true at once.
     */
    public boolean animateFade(boolean fadeIn, float step)
    {
        boolean done = false;
        if(fadeIn)
        {
            this.alpha += step;
        }
        else
        {
            this.alpha -= step;
        }
        if(this.alpha <= 0.0f)
        {
            this.alpha = 0.0f;
            done = true;
        }
        if(this.alpha >= 255.0f)
        {
            this.alpha = 255.0f;
            done = true;
        }
        setPaintAlpha();
        return done;
    }

    public boolean contains(float x, float y)
    {
        return this.rect.contains(x, y);
    }

    public void draw(Canvas canvas)
    {
        canvas.drawText(this.text, this.x, this.y, this.paint);
        if(this.rectVisible)
        {
            canvas.drawRoundRect(this.rect, this.pad, this.pad, this.paintRect);
        }
    }

    public String getText()
    {
        return this.text;
    }

    /**
     * Adds the stroke width on both sides, since the stroke extends outside the rectangle's edges.
     */
    public float height()
    {
        return this.rect.height() + (this.paintRect.getStrokeWidth() * 2.0f);
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public void press()
    {
        // Press and release are ignored when disabled so the gray disabled colour is kept.
        if(this.enabled)
        {
            this.paint.setColor(COLOR_PRESS);
            this.paintRect.setColor(COLOR_PRESS);
            setPaintAlpha();
        }
    }

    public void release()
    {
        if(this.enabled)
        {
            this.paint.setColor(COLOR);
            this.paintRect.setColor(COLOR);
            setPaintAlpha();
        }
    }

    public void setAlpha(int alpha)
    {
        // Stored only; the paints take it on the next setPaintAlpha, animateFade or colour change.
        this.alpha = alpha;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        this.paint.setColor(enabled ? COLOR : COLOR_DISABLED);
        this.paintRect.setColor(enabled ? COLOR : COLOR_DISABLED);
        setPaintAlpha();
    }

    public void setPaintAlpha()
    {
        this.paint.setAlpha((int)this.alpha);
        this.paintRect.setAlpha((int)this.alpha);
    }

    public float top()
    {
        return this.rect.top - this.paintRect.getStrokeWidth();
    }
}
