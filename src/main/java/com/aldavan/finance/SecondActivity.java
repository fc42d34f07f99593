/*
 * Shows one web page in a pull-to-refresh view, titles the screen from the launching URL, and
 * sends back navigation through web history before closing. onCreate reads "cominUrl" from the
 * extras, builds a MyWebView around the refreshable view and progress bar with this screen as its
 * WebviewListener, loads the page, and records the web view's URL right after loading. The back
 * key and both back views share webViewGoback, which closes the screen once the page is at the
 * starting URL or that recorded one. onNewUrl hands either home URL to MainActivity and closes
 * this screen, while analytics and share results go to the Umeng helpers.
 */
package com.aldavan.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldavan.finance.library.Umeng;
import com.aldavan.finance.library.UmengShare;
import com.aldavan.finance.util.common.LOG;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class SecondActivity extends FragmentActivity implements WebviewListener {
    private MyWebView myWebView;
    /**
     * Default used only when the launching intent carries no extras; an intent with extras but no
     * "cominUrl" key leaves this null, and the title checks below throw and close the screen.
     */
    private String cominUrl = "portal-home.example";
    /**
     * URL read from the web view just after the first load, so that going back from it also closes
     * the screen; null until onCreate sets it.
     */
    private String cominUrlRedirect;


    PullToRefreshWebView mPullRefreshWebView;

    private ImageView backImg;

    private TextView top_title;

    /**
     * The menu key is consumed and ignored because ret stays true. A first back press goes to
     * webViewGoback and is consumed; repeats from a held back key fall through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_MENU: {

            }
            break;
            case KeyEvent.KEYCODE_BACK: {
                if (event.getRepeatCount() == 0)
                    webViewGoback();
                else
                    ret = super.onKeyDown(keyCode, event);
            }
            break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    private void goback() {
        finish();
    }

    /**
     * Compares the URL originally requested for the current page, not the page's final URL,
     * against the start URL and the recorded one. Example: launched on task.html, back closes the
     * screen at once; after following one link from it, back returns to task.html and the next
     * back closes.
     */
    final void webViewGoback() {
        String userLoadUrl = myWebView.getWebView().getOriginalUrl();
        if (userLoadUrl != null)
            Log.v("SecondActivity", userLoadUrl);
        Log.w("SecondActivity", cominUrl);
        if (cominUrlRedirect != null)
            Log.w("SecondActivity", cominUrlRedirect);

        // A null page URL also closes the screen rather than calling goBack on an empty history.
        if ((userLoadUrl == null) || userLoadUrl.equals(cominUrlRedirect)
                || cominUrl.equals(userLoadUrl))
            goback();
        else
            myWebView.getWebView().goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure here is printed and closes the screen, whose later calls need these fields.
        try {
            View contentView = LayoutInflater.from(this).inflate(R.layout.allweb, null);
            setContentView(contentView);
            top_title = (TextView) findViewById(R.id.top_title);

            UmengShare.getInstance(this);
            Bundle bd = getIntent().getExtras();
            if (bd != null) {
                cominUrl = bd.getString("cominUrl");
                if (cominUrl.equals("http://app.jifen-portal.example:8006/jifen/LuckyDraw.html")) {
                    top_title.setText("抽奖");
                } else if (cominUrl.equals("http://app.jifen-portal.example:8006/jifen/SignIn.html")) {
                    top_title.setText("签到");
                } else if (cominUrl.equals("http://app.jifen-portal.example:8006/jifen/guide.html")) {
                    top_title.setText("新手引导");
                } else if (cominUrl.equals("http://app.jifen-portal.example:8006/jifen/invitation.html")) {
                    top_title.setText("邀请好友");
                } else if (cominUrl.contains("http://app.jifen-portal.example:8006/jifen/task.html")) {
                    top_title.setText("做任务挣钱");
                }
            }
            mPullRefreshWebView = (PullToRefreshWebView) this.findViewById(R.id.pull_refresh_webview_allweb);

            myWebView = new MyWebView();
            myWebView.onCreate(this, cominUrl, mPullRefreshWebView.getRefreshableView(),
                    (ProgressBar) this.findViewById(R.id.progressallweb),
                    this, mPullRefreshWebView);
            myWebView.loadHomeUrl();

            // Runs right after loadHomeUrl; if the web view reports no URL yet, the field stays
            // null and only cominUrl closes the screen.
            if (cominUrlRedirect == null) {
                cominUrlRedirect = myWebView.getWebView().getUrl();
                Log.v("SecondActivity", "onCreate" + "-" + cominUrlRedirect);
            }

            backImg = (ImageView) findViewById(R.id.top_webpageback);
            backImg.setClickable(true);
            backImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webViewGoback();
                }
            });
            View layoutback = findViewById(R.id.webpagebacklayout);
            layoutback.setClickable(true);
            layoutback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    webViewGoback();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

    }

    /**
     * Returns true only for the two home URLs, which have already been sent to MainActivity; any
     * other or null URL returns false.
     */
    @Override
    public boolean onNewUrl(String url) {
        boolean ret = false;
        if (url != null && GotoMainActivity(this, url)) {
            ret = true;
            finish();
        }
        return ret;
    }

    /**
     * Static so the welcome screen can reuse it. Both branches start MainActivity with the URL as
     * its "cominUrl" extra; a null url throws here, which is why onNewUrl checks first.
     */
    public static boolean GotoMainActivity(Context context, String url) {
        boolean ret = false;
        if (url.equals(MainActivity.HOME[0])) {
            ret = true;
            Intent mintent = new Intent(context, MainActivity.class);
            mintent.putExtra("cominUrl", url);
            context.startActivity(mintent);
        } else if (url.equals(MainActivity.HOME[1])) {
            ret = true;
            Intent mintent = new Intent(context, MainActivity.class);
            mintent.putExtra("cominUrl", url);
            context.startActivity(mintent);
        }
        return ret;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

    }

    /**
     * Page titles overwrite the fixed title chosen in onCreate.
     */
    @Override
    public void onTitleChange(String title) {
        top_title.setText(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Errors from analytics or from re-entering the web view are printed and not rethrown.
        try {
            Umeng.getInstance().onResume(this);
            LOG.v("onResume");
            myWebView.OnReEntryActivity();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        Umeng.getInstance().onPause(this);
    }

    /**
     * 将结果转交给分享组件
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        UmengShare.getInstance(this).onActivityResult(this, requestCode, resultCode, intent);
    }
}
