/*
 * Starts GuideActivity, waits for layout and swipes its LinearScrollView four times with synthetic
 * touches, checking before each swipe that nothing has been launched and the guide is still open;
 * after the fourth, MainActivity is requested and the guide finishes.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.aldavan.finance.util.ui.LinearScrollView;

import org.junit.Test;

/** The guide pages turn one per swipe; swiping past the fourth opens the main screen. */
public class GuideTest extends AppHarness {

    @Test
    public void eachSwipeTurnsOnePageAndPassingTheFourthOpensTheMainScreen() {
        GuideActivity guide = start(GuideActivity.class);
        LinearScrollView pages = guide.findViewById(R.id.linearScrollView);
        // Width is 0 until layout has run, and the swipe positions are fractions of it.
        waitFor(() -> pages.getWidth() > 0);
        int w = pages.getWidth();
        assertEquals(5, pages.getChildCount());
        assertEquals(R.drawable.guide4, shadowOf(((ImageView) pages.getChildAt(3)).getDrawable()).getCreatedFromResId());
        for (int page = 1; page <= 4; page++) {
            assertNull(shadowOf(app).peekNextStartedActivity());
            assertFalse(guide.isFinishing());
            long t = SystemClock.uptimeMillis();
            // Press at 80%, move through 50% to 20%, release at 20%: a leftward drag of 0.6 of the
            // width, over the third that LinearScrollView needs to turn a page whatever the fling
            // speed.
            float[] xs = {w * 0.8f, w * 0.5f, w * 0.2f, w * 0.2f};
            int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
            for (int i = 0; i < 4; i++) {
                // Events are 100 ms apart, so the velocity tracker sees a steady leftward motion.
                pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], xs[i], 100, 0));
            }
            // Runs the work the snap posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
