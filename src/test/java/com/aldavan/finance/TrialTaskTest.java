/*
 * Follows trial task t1 from the task web page through download, install and use of the trial app,
 * up to the reward. The JS bridge calls start and poll the download. install fakes a package
 * install in Robolectric's package manager and sends the install broadcast. A faked running-task
 * list makes BackService see the trial app in front, and idling the main looper lets the service's
 * posted work run. The outcome is read both from the server, via serverTask, and from the app's
 * own task.db, via localTask.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.aldavan.finance.util.net.NetData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** An app-trial task from the task page to its reward. */
public class TrialTaskTest extends AppHarness {
    /**
     * The package of the fake trial app, shared by install and the faked top activity.
     */
    static final String PKG = "com.aldavan.trial.notes";

    /**
     * Returns the raw taskdetail JSON stored for tid in the app's task.db, or null when no row
     * matches. The cursor is closed by try-with-resources.
     */
    static String localTask(Context c, String tid) {
        try (Cursor k = SQLiteDatabase.openDatabase(c.getDatabasePath("task.db").getPath(), null, 0)
                .rawQuery("select taskdetail from task where tid=?", new String[] {tid})) {
            return k.moveToFirst() ? k.getString(0) : null;
        }
    }

    static void install(Context app) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        // The package gets a launcher activity so a launch intent for PKG resolves; the check that
        // follows install expects the app to start it.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(pi);
        ComponentName main = new ComponentName(PKG, PKG + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, launcher);
        // ACTION_PACKAGE_ADDED carries a package: URI, and an IntentFilter only matches an intent
        // with data if it lists that scheme. Adding "package" to InstallReceiver's registered
        // filter is what lets the broadcast reach it.
        shadowOf((android.app.Application) app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof BackService.InstallReceiver)
                .forEach(w -> w.intentFilter.addDataScheme("package"));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
    }

    @Test
    public void trialTaskDownloadsInstallsWatchesAndCompletes() throws Exception {
        loginAs("13800000001", "123456");
        ActivityController<SecondActivity> page = Robolectric.buildActivity(SecondActivity.class,
                new Intent().putExtra("cominUrl", BridgeTest.PAGE + "task.html")).setup();
        WebView web = BridgeTest.web(page.get(), R.id.pull_refresh_webview_allweb);
        MyWebView.JsToJava js = BridgeTest.js(web);
        // The task detail has to be fetched and pushed to the page before StartOp, which works on
        // that detail.
        js.getTaskDetail("t1");
        BridgeTest.sent(web, "onGetTaskDetailDone.*");
        js.StartOp("t1");
        waitFor(() -> "1".equals(js.getDownState("t1")));
        assertEquals("100", js.getProgressFromApk("t1"));
        Intent apk = nextStarted();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertTrue(apk.getData().getPath().endsWith("t1notes.apk"));
        // Downloading alone does not change the server's state for the task.
        assertTrue(serverTask("t1").contains("\"taskState\":0"));

        install(app);
        assertEquals(PKG, nextStarted().getPackage());
        // Makes the trial app's activity the top of the only running task, which BackService reads
        // to decide that the app is in use.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(PKG, PKG + ".MainActivity");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        Robolectric.buildService(BackService.class).create().startCommand(0, 1);
        // Three idles of three seconds each advance the main looper by nine seconds of fake time,
        // so delayed checks posted by the service get to run.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        waitFor(() -> serverTask("t1").contains("\"taskState\":5"));
        assertEquals(5, new JSONObject(localTask(app, "t1")).getInt("taskState"));
        // The reward toast and down state 2 appear only after the page goes through pause and
        // resume.
        page.pause().resume();
        assertEquals("恭喜您，试玩·随手记任务完成！", ShadowToast.getTextOfLatestToast());
        assertEquals("2", js.getDownState("t1"));
    }

    /**
     * Fetches the task detail from the server and blocks until the callback stores the response.
     * The one-element array lets the lambda write the result, and a null response keeps waitFor
     * waiting.
     */
    private String serverTask(String tid) {
        String[] out = {null};
        NetData.getInstance().tryGetTaskDetail(app, tid, (c, r, e) -> out[0] = r);
        waitFor(() -> out[0] != null);
        return out[0];
    }
}
