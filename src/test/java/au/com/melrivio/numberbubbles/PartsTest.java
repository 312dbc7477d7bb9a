/*
 * Unit checks of the panel's moving parts, each built directly without launching the activity: a
 * bubble kept inside its canvas and frozen when popped, a star wrapping across edges, a floating
 * score that hides after its time, and a button fade that reports when it ends.
 */
package au.com.melrivio.numberbubbles;

import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PartsTest extends GameTestBase {

    @Test
    public void aBubbleBouncesInsideTheCanvasAndStopsOncePopped() {
        // The asserts treat 300 and 400 as the canvas width and height, so the bubble's centre
        // must stay at least one radius from each edge.
        GameBubble bubble = new GameBubble(7, 40, 300, 400, Color.RED);
        for (int i = 0; i < 50; i++) {
            // An uneven step of 0.37 over 50 updates makes the bubble reach and bounce off edges
            // at varied positions.
            bubble.update(0.37f);
            assertTrue(bubble.cx >= bubble.radius && bubble.cx <= 300 - bubble.radius);
            assertTrue(bubble.cy >= bubble.radius && bubble.cy <= 400 - bubble.radius);
        }
        bubble.pop();
        float x = bubble.cx, y = bubble.cy;
        // After pop() a full update must move the bubble not at all.
        bubble.update(1f);
        assertEquals(x, bubble.cx, 0f);
        assertEquals(y, bubble.cy, 0f);
        assertFalse(bubble.moving);
    }

    @Test
    public void aStarLeavingOneEdgeComesBackAtTheOther() {
        BackgroundStar star = new BackgroundStar(1, 5, 45, -10, 10);
        // With bounds 0 and 50, the star crosses an edge on each axis and the asserts expect it
        // back at the opposite edge: x at 50 and y at 0.
        star.moveX(1f, 0, 50);
        star.moveY(1f, 0, 50);
        assertEquals(50, star.x, 0f);
        assertEquals(0, star.y, 0f);
    }

    @Test
    public void aFloatingScoreFadesOutThenHides() {
        FloatingScore floating = new FloatingScore(100, 100, 20, -10, new Paint());
        // After 0.6 and 0.6 it still shows; 0.01 more, for 1.21 in all, hides it, so its life ends
        // between those totals.
        floating.update(0.6f);
        assertTrue(floating.isShowing());
        floating.update(0.6f);
        assertTrue(floating.isShowing());
        floating.update(0.01f);
        assertFalse(floating.isShowing());
    }

    @Test
    public void aButtonFadeEndsOnlyWhenItReachesItsLimit() {
        MyButton button = new MyButton(40, 100, 100, "005");
        // For each target the first call is one short and returns false, and the next reaches the
        // limit and returns true.
        assertFalse(button.animateFade(false, 200));
        assertTrue(button.animateFade(false, 200));
        assertFalse(button.animateFade(true, 100));
        assertTrue(button.animateFade(true, 200));
    }
}
