/*
 * Starts MainActivity under Robolectric, moves between its four tabs by clicking the bottom bar
 * and by a finger drag, and checks scroll offset, title, enabled state and icon for every tab; the
 * other tests cover the cominUrl extra and the two-press exit.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.Test;

import java.security.Permission;
import java.time.Duration;

/** The main screen's tabs and swipe, its cominUrl and back twice. */
public class MainTabsTest extends AppHarness {

    /**
     * Advances the main looper's clock by ms and runs what becomes due, so delayed posts and
     * scroll animations happen without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String loaded(MainActivity main, int id) {
        return shadowOf(((PullToRefreshWebView) main.findViewById(id)).getRefreshableView()).getLastLoadedUrl();
    }

    @Test
    public void eachTabShowsItsPageIconAndTitleAndTheWebTabsLoadTheirHome() throws InterruptedException {
        loginAs("13800000001", "123456");
        MainActivity main = start(MainActivity.class);
        ViewGroup bar = main.findViewById(R.id.lllayout);
        MyScrollLayout pages = main.findViewById(R.id.ScrollLayout);
        TextView money = main.findViewById(R.id.we_head_money_cnt);
        int[] icons = {R.id.app01Img, R.id.app02Img, R.id.app03Img, R.id.app04Img};
        String[] titles = {"众筹", "福利", "资讯", "我的"};
        waitFor(() -> money.length() > 0);
        // After a real second and an idle of the looper, the money text is cleared; the last
        // waitFor needs the screen to fill it again.
        Thread.sleep(1100);
        idle(0);
        money.setText("");
        // The order 1, 2, 0, 3 covers moving forward, back to the start and to the end.
        for (int t : new int[] {1, 2, 0, 3}) {
            if (t == 1) {
                // A finger drag from right to left turns page 0 to page 1, as a tap on its tab does.
                long t0 = SystemClock.uptimeMillis();
                // Each row is an action and an x position in tenths of the width: press at 80%,
                // move to 60% and 20%, release at 20%.
                int[][] drag = {{MotionEvent.ACTION_DOWN, 8}, {MotionEvent.ACTION_MOVE, 6}, {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_UP, 2}};
                for (int i = 0; i < drag.length; i++) {
                    pages.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100 * i, drag[i][0], pages.getWidth() * drag[i][1] / 10f, 100, 0));
                }
            } else {
                // The bar's children are the tab buttons, indexed as the pages.
                bar.getChildAt(t).performClick();
            }
            idle(1000);
            // Applies the scroll position once the animation's time has passed, since no frame is
            // drawn.
            pages.computeScroll();
            assertEquals(t * pages.getWidth(), pages.getScrollX());
            assertEquals(titles[t], text(main, R.id.top_title));
            for (int i = 0; i < 4; i++) {
                // The selected tab is disabled and each other one enabled.
                assertEquals(i != t, bar.getChildAt(i).isEnabled());
                int res = shadowOf(((ImageView) main.findViewById(icons[i])).getDrawable()).getCreatedFromResId();
                // Icon entry names are app_cate_0 plus the tab number 1 to 4, then _1 when
                // selected and _0 otherwise.
                assertEquals("app_cate_0" + (i + 1) + (i == t ? "_1" : "_0"), main.getResources().getResourceEntryName(res));
            }
        }
        // By now the two web tabs have loaded their HOME URLs.
        assertEquals(MainActivity.HOME[0], loaded(main, R.id.webView1));
        assertEquals(MainActivity.HOME[1], loaded(main, R.id.webView2));
        waitFor(() -> money.length() > 0);
    }

    @Test
    public void cominUrlSelectsItsHomeTabOrOpensTheSecondScreen() {
        // A cominUrl equal to a home URL selects that tab, here the third, and loads it there.
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("cominUrl", MainActivity.HOME[1]));
        assertEquals("资讯", text(main, R.id.top_title));
        assertEquals(MainActivity.HOME[1], loaded(main, R.id.webView2));
        String url = "http://app.portal.example:8006/person/tasks.html";
        // Any other URL is handed to SecondActivity unchanged.
        start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("cominUrl", url));
        Intent second = nextStarted();
        assertEquals(SecondActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(url, second.getStringExtra("cominUrl"));
        // An intent without cominUrl leaves the first tab selected.
        MainActivity plain = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("from", "push"));
        assertEquals("众筹", text(plain, R.id.top_title));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
        MainActivity main = start(MainActivity.class);
        main.onBackPressed();
        assertEquals("再按一次退出程序", toast());
        // Waiting past the two-second window makes the next press count as a first press again.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        int[] status = {-1};
        // An exit request is turned into an exception that records its status, so the JVM keeps
        // running; checkPermission allows everything so the manager can be removed afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException();
            }
        });
        try {
            // The press within two seconds requests exit with status 0, which the manager turns
            // into the exception caught here.
            main.onBackPressed();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        assertTrue(main.isFinishing());
    }
}
