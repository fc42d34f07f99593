/*
 * Drives the web bridge as a page would: after a seeded login or a first start, it takes the
 * object registered as jsToJava on a screen's web view, calls its methods, and reads the answer
 * from the javascript: URL the bridge loads back or from the activity it asks for. The backend
 * started by AppHarness answers the network requests behind each call.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.aldavan.finance.util.net.NetData;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The page bridge jsToJava: lists, details, first gift, first guide and invitations. */
public class BridgeTest extends AppHarness {
    static final String PAGE = "http://app.jifen-portal.example:8006/jifen/";

    /**
     * Both screens wrap their WebView in a pull-to-refresh view; this returns the inner one.
     */
    static WebView web(Activity a, int id) {
        return ((PullToRefreshWebView) a.findViewById(id)).getRefreshableView();
    }

    static MyWebView.JsToJava js(WebView web) {
        return (MyWebView.JsToJava) shadowOf(web).getJavascriptInterface("jsToJava");
    }

    /**
     * Waits until the last loaded URL is a javascript: call matching the regex; (?s) lets dots
     * cross line breaks inside JSON arguments. Only the latest URL is seen, so each reply is
     * checked before the next call is made.
     */
    static String sent(WebView web, String regex) {
        waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).matches("(?s)javascript:" + regex));
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void bridgeAnswersListsDetailsAndUserInfo() throws Exception {
        loginAs("13800000001", "123456");
        WebView web = web(start(MainActivity.class), R.id.webView1);
        MyWebView.JsToJava js = js(web);
        assertEquals("10001", js.getUid());
        // Waits until the invite info has been fetched and reports 3.
        waitFor(() -> js.getInviteInfo() == 3);
        // With first argument 1 only the first seeded task is listed, with 0 both; the reply
        // echoes both arguments after the leading result code 1.
        js.getTaskList(1, 1);
        String s = sent(web, "onGetTaskListDone\\(1,.*,1,1\\)");
        assertTrue(s.contains("随手记") && !s.contains("拼图乐"));
        js.getTaskList(0, 1);
        s = sent(web, "onGetTaskListDone\\(1,.*,0,1\\)");
        assertTrue(s.contains("随手记") && s.contains("拼图乐"));
        // With 5 the user's list shows only the second seeded task.
        js.getMyTaskList(5, 1);
        s = sent(web, "onGetMyTaskListDone\\(1,.*,5,1\\)");
        assertTrue(!s.contains("随手记") && s.contains("拼图乐"));
        js.getTaskDetail("t1");
        sent(web, "onGetTaskDetailDone\\(\"t1\",1,.*随手记.*");
        // Fetching a detail also stores the task locally under its tid.
        assertEquals("t1", new JSONObject(TrialTaskTest.localTask(app, "t1")).getString("tid"));
        js.updateCurrentPathUrl(PAGE + "mytask.html");
        waitFor(() -> (PAGE + "mytask.html").equals(shadowOf(web).getLastLoadedUrl()));
        // From the main screen a detail opens SecondActivity carrying the URL as cominUrl.
        js.gotoMyTaskDetail("t1", PAGE + "taskdetail.html?tid=t1");
        Intent second = nextStarted();
        assertEquals(SecondActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(PAGE + "taskdetail.html?tid=t1", second.getStringExtra("cominUrl"));
        // cominUrl is replaced before start, so the second screen opens on the task list page
        // rather than the detail.
        WebView page = web(start(SecondActivity.class, second.putExtra("cominUrl", PAGE + "mytask.html")),
                R.id.pull_refresh_webview_allweb);
        // Inside the second screen the same call loads the URL into its own web view instead of
        // starting a screen.
        js(page).gotoMyTaskDetail("t2", PAGE + "taskdetail.html?tid=t2");
        waitFor(() -> (PAGE + "taskdetail.html?tid=t2").equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void firstGiftIsShownAndClaimedOnceByPhoneOrNot() throws Exception {
        // The welcome screen asks for the main screen; that intent is replayed so MainActivity
        // starts as on a first run.
        start(WelcomeActivity.class);
        WebView web = web(start(MainActivity.class, nextStarted()), R.id.webView1);
        MyWebView.JsToJava js = js(web);
        String gift = NetData.getInstance().GetGifData(app);
        js.showFirstGift();
        // The gift data is sent back as one JSON-quoted string argument, equal to what NetData
        // holds.
        assertTrue(sent(web, "onGetShowFirstGiftDone.*").endsWith("(" + JSONObject.quote(gift) + ")"));
        js.ongiftclick("13800000001");
        // The first claim, with a phone, succeeds; the second, without one, is refused, so the
        // gift is paid once.
        sent(web, "NativeJsOnGifDone\\(1,0,\"\",200,0\\)");
        js.ongiftclick("");
        sent(web, "NativeJsOnGifDone\\(0,0,\"已经领取过了\",0,100\\)");
        int[] code = {0};
        // Refreshing the user info shows the single claim credited money 200 and integral 0.
        NetData.getInstance().tryGetUserTaskInfo(app, (c, r, e) -> code[0] = c);
        waitFor(() -> code[0] == 1);
        assertEquals(200, NetData.getInstance().getMoney(app));
        assertEquals(0, NetData.getInstance().getIntegral(app));
    }

    @Test
    public void firstGuideStepsReportToTheServerUntilTheGuideIsDone() {
        loginAs("13800000001", "123456");
        Activity page = start(SecondActivity.class, new Intent().putExtra("cominUrl", PAGE + "guide.html"));
        WebView web = web(page, R.id.pull_refresh_webview_allweb);
        MyWebView.JsToJava js = js(web);
        // "1" while guide steps remain.
        assertEquals("1", js.showFirstGuide());
        js.getFirstGuidInfo();
        // The first reply has an empty second argument and lists step guide1.
        sent(web, "onGetFirstGuidInfoDone\\(1, '' , .*guide1.*\\)");
        js.onStartFirstGuid("1", PAGE + "makemoney.html");
        waitFor(() -> (PAGE + "makemoney.html").equals(shadowOf(web).getLastLoadedUrl()));
        // Starting step 1 loads its page and, once the server answers, the stored guide detail
        // holds a state of 2.
        waitFor(() -> NetData.getInstance().getFirstGuideDetail(app).contains("\"state\":2"));
        assertEquals(NetData.getInstance().getFirstGuideDetail(app), js.getFirstGuidInfo());
        js.onStartFirstGuid("2", "");
        // Step 2 opens the personal screen instead of loading a URL.
        assertEquals(PersonActivity.class.getName(), nextStarted().getComponent().getClassName());
        js.onStartFirstGuid("3", PAGE + "dotask.html");
        waitFor(() -> (PAGE + "dotask.html").equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("1", js.showFirstGuide());
        int[] done = {0};
        for (String sid : new String[] {"guide2", "guide3"}) {
            // The remaining steps are completed through NetData directly; each success adds its
            // code 1 to done.
            NetData.getInstance().tryUpdateSubTaskSta(app, sid, "guide", 2, "", "", 1, (c, r, e) -> done[0] += c);
        }
        waitFor(() -> done[0] == 2);
        js.getFirstGuidInfo();
        // After the guide info is fetched again, the guide is reported finished with "0".
        waitFor(() -> "0".equals(js.showFirstGuide()));
    }

    @Test
    public void inviteFriendsSharesTheServersTextToTheChosenPlatform() throws Exception {
        Activity page = start(SecondActivity.class, new Intent().putExtra("cominUrl", PAGE + "invitation.html"));
        MyWebView.JsToJava js = js(web(page, R.id.pull_refresh_webview_allweb));
        for (String media : new String[] {"qq", "sina", "wechat", "circle", "qzone", "mail"}) {
            // Title, text, image and URL are passed empty, so the shared text comes from the
            // server.
            js.inviteFriends("", "", "", "", media);
        }
        // The six platforms produce five toasts, the last reporting success.
        waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        String[] cached = {null};
        // getShare answers from the fetched share data, whose title is checked.
        NetData.getInstance().getShare(app, (c, r, e) -> cached[0] = r);
        assertEquals("一起来赚零花钱", new JSONObject(cached[0]).getString("title"));
        // getActivityInfo throws NameNotFoundException unless this share activity is declared in
        // the manifest.
        app.getPackageManager().getActivityInfo(new ComponentName(app, WBShareActivity.class), 0);
    }
}
