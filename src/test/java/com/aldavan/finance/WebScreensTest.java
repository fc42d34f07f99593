/*
 * Drives SecondActivity and WebViewActivity through their title bar, pull-to-refresh, history,
 * link handling and cache mode. Robolectric's WebView shadow supplies the loaded URL, the history
 * and the installed clients, and the JS bridge sets the title. The network is switched off before
 * WebViewActivity starts, so its cache mode can be compared with SecondActivity's.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.Test;

/** SecondActivity and WebViewActivity. */
public class WebScreensTest extends AppHarness {

    /**
     * Reads the text of the shared title bar of any screen.
     */
    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.top_title)).getText().toString();
    }

    @Test
    public void webScreensShowTitlesWalkTheHistoryAndHandHomePagesOver() {
        String lucky = BridgeTest.PAGE + "LuckyDraw.html";
        SecondActivity s = start(SecondActivity.class, new Intent().putExtra("cominUrl", lucky));
        PullToRefreshWebView pull = s.findViewById(R.id.pull_refresh_webview_allweb);
        WebView web = pull.getRefreshableView();
        // The title comes from the page named in cominUrl, before any script runs.
        assertEquals("抽奖", title(s));
        assertEquals(lucky, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
        // A title set through the bridge reaches the title bar asynchronously, so the check waits.
        BridgeTest.js(web).setTitle("幸运转盘");
        waitFor(() -> "幸运转盘".equals(title(s)));
        // A pull starts a refresh, and a reported progress of 100 is what ends it.
        pull.pullDown();
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        waitFor(() -> !pull.isRefreshing());
        // With two history entries, the title-bar back button goes back one page instead of
        // closing. After that no earlier entry is left, so the hardware back key finishes the
        // screen.
        shadowOf(web).pushEntryToHistory(lucky);
        shadowOf(web).pushEntryToHistory(BridgeTest.PAGE + "prize.html");
        s.findViewById(R.id.top_webpageback).performClick();
        assertEquals(lucky, web.getOriginalUrl());
        assertFalse(s.isFinishing());
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(s.isFinishing());

        SecondActivity tasks = start(SecondActivity.class, new Intent().putExtra("cominUrl", BridgeTest.PAGE + "task.html?t=1"));
        // The query string does not stop the task page from getting its title.
        assertEquals("做任务挣钱", title(tasks));
        WebView web2 = BridgeTest.web(tasks, R.id.pull_refresh_webview_allweb);
        String foreign = "http://news.other.test/a.html";
        // A URL on another host is handled by the client and handed to an external ACTION_VIEW
        // intent.
        assertTrue(shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, foreign));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW + " " + foreign, browser.getAction() + " " + browser.getDataString());
        // A home-page URL is handed back to MainActivity with that URL, and the web screen
        // finishes.
        assertTrue(shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, MainActivity.HOME[1]));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(MainActivity.HOME[1], main.getStringExtra("cominUrl"));
        assertTrue(tasks.isFinishing());

        // Clearing the network info for both types leaves the device offline, so WebViewActivity
        // loads with LOAD_CACHE_ONLY rather than LOAD_DEFAULT.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, null);
        }
        Activity w = start(WebViewActivity.class, new Intent().putExtra("URL", lucky).putExtra("TITLE", "详情"));
        WebView web3 = BridgeTest.web(w, R.id.webView);
        assertEquals("详情", title(w));
        assertEquals(lucky, shadowOf(web3).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_CACHE_ONLY, web3.getSettings().getCacheMode());
        w.findViewById(R.id.top_webpageback).performClick();
        assertTrue(w.isFinishing());
    }
}
