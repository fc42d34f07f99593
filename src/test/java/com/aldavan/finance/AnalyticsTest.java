/*
 * Opens the main and second screens under Robolectric, routes a link through the web view's
 * client, pauses both, then checks that the analytics library's stored activity list names both
 * screens and that its update agent logged that no newer version exists.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The screens report to MobclickAgent and the update check finds no newer version. */
public class AnalyticsTest extends AppHarness {

    @Test
    public void screensReportTheirLifecycleAndPagesAndTheUpdateCheckFindsNothingNewer() {
        // setup() takes the activity through create, start and resume; pause() then ends its
        // visible session.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class,
                new Intent(app, SecondActivity.class).putExtra("cominUrl", "http://app.jifen-portal.example:8006/jifen/task.html")).setup();
        WebView web = ((PullToRefreshWebView) second.get().findViewById(R.id.pull_refresh_webview_allweb)).getRefreshableView();
        // Calls the client as following a link inside the page would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://app.jifen-portal.example:8006/jifen/SignIn.html");
        second.pause();
        SharedPreferences umeng = app.getSharedPreferences("umeng_general_config", 0);
        // Polled with waitFor, which idles the main looper between checks, so work queued there
        // can run before the list is read.
        waitFor(() -> umeng.getString("activities", "").contains(SecondActivity.class.getName()));
        assertTrue(umeng.getString("activities", "").contains(MainActivity.class.getName()));
        // Only the first log entry under that tag is compared.
        assertEquals("com.aldavan.finance: no newer version", ShadowLog.getLogsForTag("UmengUpdateAgent").get(0).msg);
    }
}
