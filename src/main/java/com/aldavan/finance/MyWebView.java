/*
 * Hosts an app page in a WebView and bridges it to native code. onCreate configures the view,
 * installs the page and chrome clients, registers a JavaScript object under the name jsToJava, and
 * starts the cache layer with the home URL. Page scripts call that object to reach NetData and
 * TaskMgr. Asynchronous results come back as a JavaScript call string that callJs runs in the
 * page. URL loads, title changes and progress updates are posted to ophandler, so loads and
 * listener callbacks run on the handler's thread. Navigation is first offered to the
 * WebviewListener array, and onCreate must run before other methods because it sets webView,
 * context and listeners.
 */
package com.aldavan.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.aldavan.finance.library.Umeng;
import com.aldavan.finance.library.UmengShare;
import com.aldavan.finance.util.common.LOG;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.GetFirstGiftRes;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.util.net.OnNetRetListener;
import com.aldavan.finance.util.task.Task;
import com.aldavan.finance.util.task.TaskMgr;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWebView
  extends WebViewCache
{
  /**
   * URL last loaded by loadHomeUrl or last navigated to outside the asset folder; loadHomeUrl
   * compares the home URL against it to avoid reloading.
   */
  private String currentUrl = "";
  Activity context = null;
  /**
   * Home URL handed to onCreate; also used by OnReEntryActivity to decide whether to reload.
   */
  private String locUrl = null;
  /**
   * Task id last passed to StartOp, which OnReEntryActivity hands to TaskMgr when the activity is
   * shown again.
   */
  private String curTid = null;
  // Runs WebView work on the handler's thread: 0 loads a URL, 1 reports a title, 2 reports progress.
  private Handler ophandler = new Handler()
  {
    // An exception from a load or from one listener ends that message's loop, so later listeners
    // miss that one update, but it is caught so the handler keeps serving messages.
    public void handleMessage(Message message)
    {
      super.handleMessage(message);
      try
      {
        switch (message.what)
        {
        case 0: 
          MyWebView.this.webView.loadUrl((String)message.obj);
          break;
        case 1: 
          if (MyWebView.this.listeners != null)
          {
            for (int i = 0; i < MyWebView.this.listeners.length; i++) {
              MyWebView.this.listeners[i].onTitleChange((String)message.obj);
            }
          }
          break;
        case 2: 
          if (MyWebView.this.listeners != null)
          {
            for (int i = 0; i < MyWebView.this.listeners.length; i++) {
              MyWebView.this.listeners[i].onProgressChanged((WebView)message.obj, message.arg1);
            }
          }
          break;
        default: 
          break;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  };
  protected ProgressBar progressBar;
  /**
   * Listeners from onCreate, consulted in array order by onNewUrl and the handler.
   */
  WebviewListener[] listeners;
  protected WebView webView;
  
  /**
   * Asks TaskMgr to check the task last started through StartOp, then reloads only when the home
   * URL is the task page, so that page shows fresh task states.
   */
  public void OnReEntryActivity()
  {
    boolean isTaskPage = false;
    TaskMgr.getInstance(this.context).getCheckResult(this.context, this.curTid);
    LOG.v("OnReEntryActivity-" + this.locUrl);
    if (this.locUrl.equals("http://app.finance.example:8006/jifen/newtask.html")) {
      isTaskPage = true;
    }
    if (isTaskPage) {
      this.webView.reload();
    }
  }
  
  public WebView getWebView()
  {
    return this.webView;
  }
  
  /**
   * Loads directly rather than through the handler, and skips the load when currentUrl already
   * equals the home URL, so two calls in a row load it once.
   */
  public void loadHomeUrl()
  {
    if (!this.currentUrl.equals(this.locUrl))
    {
      this.webView.loadUrl(this.locUrl);
      this.currentUrl = this.locUrl;
      LOG.v("MyWebView-new " + this.locUrl);
    }
  }
  
  /**
   * Posts to ophandler instead of loading at once; bridge methods run on a WebView background
   * thread, and the handler moves the load onto the thread it was created on.
   */
  public void loadUrl(String url)
  {
    Message message = new Message();
    message.what = 0;
    message.obj = url;
    this.ophandler.sendMessage(message);
  }
  
  @SuppressLint({"AddJavascriptInterface"})
  public void onCreate(Activity activity, String url, WebView view, ProgressBar bar, WebviewListener... listeners)
  {
    this.webView = view;
    this.progressBar = bar;
    this.context = activity;
    this.locUrl = url;
    this.listeners = listeners;
    // WebChromeClient reports progress from 0 to 100, so this maximum lets onPageFinished fill the
    // bar by setting it to getMax().
    bar.setMax(100);
    WebSettings settings = this.webView.getSettings();
    settings.setUserAgentString("JR.FINAPP/ANDROID/V1.0");
    settings.setJavaScriptEnabled(true);
    // Images stay blocked while a page loads; MyWebViewClient unblocks them in onPageFinished and
    // blocks them again in onPageStarted.
    settings.setBlockNetworkImage(true);
    settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    this.webView.setWebViewClient(new MyWebViewClient());
    this.webView.setWebChromeClient(new MyWebChromeClient());
    // Every @JavascriptInterface method of JsToJava becomes callable from page scripts as
    // window.jsToJava.
    this.webView.addJavascriptInterface(new JsToJava(), "jsToJava");
    this.webView.setDownloadListener(new DownloadListener()
    {
      public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {}
    });
    this.webView.setVerticalScrollBarEnabled(false);
    initCache(activity, this.webView);
    initCacheUrl(activity, this.webView, url);
  }
  
  /**
   * Offers the URL to each listener in order and stops at the first that returns true; false means
   * no listener claimed it or there are none.
   */
  public boolean onNewUrl(String url)
  {
    if (this.listeners != null)
    {
      for (int i = 0; i < this.listeners.length; i++)
      {
        LOG.v("MyWebView-" + this.listeners[i].toString());
        if (this.listeners[i].onNewUrl(url)) {
          return true;
        }
      }
    }
    return false;
  }
  
  class JsToJava
  {
    JsToJava() {}
    
    /**
     * Runs the script in the page, using evaluateJavascript when the class lookup succeeds and
     * otherwise loading it as a javascript: URL through the handler.
     */
    final void callJs(String script)
    {
      boolean hasEvaluate;
      try
      {
        Class.forName("android.webkit.WebView.evaluateJavascript");
        hasEvaluate = true;
      }
      catch (ClassNotFoundException e)
      {
        hasEvaluate = false;
      }
      if (hasEvaluate)
      {
        LOG.v("callJs-higher " + script);
        MyWebView.this.webView.evaluateJavascript(script, new ValueCallback<String>()
        {
          public void onReceiveValue(String value) {}
        });
      }
      else
      {
        LOG.v("callJs-lower " + script);
        MyWebView.this.loadUrl("javascript:" + script);
      }
    }
    
    /**
     * Turns a value into a quoted, escaped JSON string literal for splicing into a script; for
     * example a"b becomes "a\"b", and null becomes "null" in quotes because String.valueOf maps
     * null to that text.
     */
    private String jsString(String value)
    {
      return JSONObject.quote(String.valueOf(value));
    }
    
    @JavascriptInterface
    public int getInviteInfo()
    {
      return NetData.getInstance().getApprentice(MyWebView.this.context);
    }
    
    /**
     * taskId is only logged; a non-empty url goes to the listeners first and is loaded in this
     * view only if none claims it.
     */
    @JavascriptInterface
    public void gotoMyTaskDetail(String taskId, String url)
    {
      LOG.v("gotoMyTaskDetail-" + taskId + ":" + url);
      if (!T.isStrEmpty(url) && !MyWebView.this.onNewUrl(url)) {
        MyWebView.this.loadUrl(url);
      }
    }
    
    /**
     * The share text comes from the server's getShare reply, and media picks the target: qq, sina,
     * wechat, circle or qzone; any other value shares nothing.
     */
    @JavascriptInterface
    public void inviteFriends(String title, String content, String iconUrl, String targetUrl, final String media)
    {
      NetData.getInstance().getShare(MyWebView.this.context, new NetAsyncTask.OnNetResultListener()
      {
        public void onResult(final int state, final String data, String msg)
        {
          // The reply arrives off the UI thread, and the share setup and dialog are started from
          // the UI thread.
          MyWebView.this.context.runOnUiThread(new Runnable()
          {
            public void run()
            {
              try
              {
                // Only state 1 counts as success; a reply missing any of the four keys throws
                // JSONException, which is printed, and nothing is shared.
                if (1 == state)
                {
                  JSONObject share = new JSONObject(data);
                  UmengShare.getInstance(MyWebView.this.context).set(share.getString("title"), share.getString("content"), share.getString("iconUrl"), share.getString("targetUrl"));
                  LOG.v("inviteFriends-" + media + share.getString("targetUrl") + share.getString("title") + share.getString("iconUrl") + share.getString("content"));
                  if (media.equals("qq")) {
                    UmengShare.getInstance(MyWebView.this.context).share(MyWebView.this.context, SHARE_MEDIA.QQ);
                  } else if (media.equals("sina")) {
                    UmengShare.getInstance(MyWebView.this.context).share(MyWebView.this.context, SHARE_MEDIA.SINA);
                  } else if (media.equals("wechat")) {
                    UmengShare.getInstance(MyWebView.this.context).share(MyWebView.this.context, SHARE_MEDIA.WEIXIN);
                  } else if (media.equals("circle")) {
                    UmengShare.getInstance(MyWebView.this.context).share(MyWebView.this.context, SHARE_MEDIA.WEIXIN_CIRCLE);
                  } else if (media.equals("qzone")) {
                    UmengShare.getInstance(MyWebView.this.context).share(MyWebView.this.context, SHARE_MEDIA.QZONE);
                  }
                }
              }
              catch (JSONException e)
              {
                e.printStackTrace();
              }
            }
          });
        }
      });
    }
    
    /**
     * Replies through onGetMyTaskListDone(state, msg, data, taskState, page), echoing the request
     * arguments so the page can match the reply to its request.
     */
    @JavascriptInterface
    public void getMyTaskList(final int taskState, final int page)
    {
      LOG.v("getMyTaskList-" + taskState + ":" + page);
      NetData.getInstance().tryGetMyTask(MyWebView.this.context, page, taskState, new NetAsyncTask.OnNetResultListener()
      {
        public void onResult(int state, String data, String msg)
        {
          String script = "onGetMyTaskListDone(" + state + "," + jsString(msg) + "," + jsString(data) + "," + taskState + "," + page + ")";
          callJs(script);
        }
      });
    }
    
    /**
     * Returns the progress as a decimal string; for example 40 becomes "40".
     */
    @JavascriptInterface
    public String getProgressFromApk(String taskId)
    {
      int progress = TaskMgr.getInstance(MyWebView.this.context).getProgressFromApk(MyWebView.this.context, taskId);
      return "" + progress;
    }
    
    /**
     * A non-empty reply is stored in TaskMgr with the current time before
     * onGetTaskDetailDone(taskId, state, msg, data) is called, whatever the state.
     */
    @JavascriptInterface
    public void getTaskDetail(final String taskId)
    {
      LOG.v("getTaskDetail-" + taskId);
      NetData.getInstance().tryGetTaskDetail(MyWebView.this.context, taskId, new NetAsyncTask.OnNetResultListener()
      {
        public void onResult(int state, String data, String msg)
        {
          if (!T.isStrEmpty(data)) {
            TaskMgr.getInstance(MyWebView.this.context).addOneTask(MyWebView.this.context, taskId, T.getNow(), data);
          }
          String script = "onGetTaskDetailDone(" + jsString(taskId) + "," + state + "," + jsString(msg) + "," + jsString(data) + ")";
          callJs(script);
        }
      });
    }
    
    @JavascriptInterface
    public String getUid()
    {
      return NetData.getInstance().getUid(MyWebView.this.context);
    }
    
    /**
     * Sets data.isGet to 1 and saves the gift data before claiming, then claims the first reward
     * that fits: type 0 when a phone number is given, type 1 when it is empty. With a phone and
     * rewards of types 1 then 0, the second is claimed. If none fits, nothing is requested but
     * isGet stays saved.
     */
    @JavascriptInterface
    public void ongiftclick(String phone)
    {
      LOG.v("ongiftclick-" + phone);
      String giftData = NetData.getInstance().GetGifData(MyWebView.this.context);
      try
      {
        JSONObject gift = new JSONObject(giftData);
        JSONObject data = gift.getJSONObject("data");
        data.put("isGet", 1);
        NetData.getInstance().setGifData(MyWebView.this.context, gift.toString());
        JSONArray rewards = data.getJSONArray("reward");
        for (int i = 0; i < rewards.length(); i++)
        {
          JSONObject reward = rewards.getJSONObject(i);
          int type = reward.getInt("type");
          int money = reward.getInt("money");
          int integral = reward.getInt("integral");
          if ((!T.isStrEmpty(phone)) && (type == 0))
          {
            ongiftclickEx(phone, money, integral);
            return;
          }
          if ((T.isStrEmpty(phone)) && (type == 1))
          {
            ongiftclickEx(phone, money, integral);
            return;
          }
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    
    /**
     * The third argument is 1 with the money amount when money is positive, else 0 with the
     * integral amount; money 0 and integral 50 sends 0 and 50. The page gets NativeJsOnGifDone(ok,
     * hasData, msg, money, integral), with ok 1 only for GetFirstGiftRes.RET_OK.
     */
    public void ongiftclickEx(String phone, final int money, final int integral)
    {
      NetData.getInstance().tryGetFirstGift(MyWebView.this.context, phone, money > 0 ? 1 : 0, money > 0 ? money : integral, new NetAsyncTask.OnNetResultListener()
      {
        public void onResult(int state, String data, String msg)
        {
          int hasData = !T.isStrEmpty(data) ? 1 : 0;
          if (GetFirstGiftRes.RET_OK == state) {
            callJs("NativeJsOnGifDone(1," + hasData + "," + jsString(msg) + "," + money + "," + integral + ")");
          } else {
            callJs("NativeJsOnGifDone(0," + hasData + "," + jsString(msg) + "," + money + "," + integral + ")");
          }
        }
      });
    }
    
    /**
     * step must be a decimal number or parseInt throws NumberFormatException; 1 loads url and
     * tells NetData the step is done, 2 opens PersonActivity, 3 loads url, and any other number
     * does nothing.
     */
    @JavascriptInterface
    public void onStartFirstGuid(String step, String url)
    {
      int stepNo = Integer.parseInt(step);
      LOG.v("onStartFirstGuid-" + stepNo);
      if (stepNo == 1)
      {
        MyWebView.this.loadUrl(url);
        NetData.getInstance().onKnowMakeMoneyDone(MyWebView.this.context);
      }
      else if (stepNo == 2)
      {
        Intent intent = new Intent();
        intent.setClass(MyWebView.this.context, PersonActivity.class);
        MyWebView.this.context.startActivity(intent);
      }
      else if (stepNo == 3)
      {
        MyWebView.this.loadUrl(url);
      }
    }
    
    /**
     * Routed through ophandler so listeners get onTitleChange on the handler's thread rather than
     * the bridge thread.
     */
    @JavascriptInterface
    public void setTitle(String title)
    {
      Message message = new Message();
      message.what = 1;
      message.obj = title;
      MyWebView.this.ophandler.sendMessage(message);
    }
    
    @JavascriptInterface
    public void showFirstGift()
    {
      String giftData = NetData.getInstance().GetGifData(MyWebView.this.context);
      String script = "onGetShowFirstGiftDone(" + jsString(giftData) + ")";
      callJs(script);
    }
    
    /**
     * Answers twice: returns "1" or "0" directly and also calls onGetShowFirstGuideDon with the
     * same value.
     */
    @JavascriptInterface
    public String showFirstGuide()
    {
      String show;
      if (NetData.getInstance().IsshowFirstGuide(MyWebView.this.context)) {
        show = "1";
      } else {
        show = "0";
      }
      LOG.v("showFirstGuide-" + show);
      callJs("onGetShowFirstGuideDon('" + show + "')");
      return show;
    }
    
    /**
     * Falls back to "0" when TaskMgr throws.
     */
    @JavascriptInterface
    public String getDownState(String taskId)
    {
      String downState = "0";
      try
      {
        LOG.v("getDownState-tid=" + taskId);
        downState = TaskMgr.getInstance(MyWebView.this.context).getDownState(MyWebView.this.context, taskId);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        downState = "0";
      }
      return downState;
    }
    
    /**
     * Remembers the task id so OnReEntryActivity can check it when the user comes back to the
     * activity.
     */
    @JavascriptInterface
    public void StartOp(String taskId)
    {
      try
      {
        MyWebView.this.curTid = taskId;
        LOG.v("StartOp-tid=" + taskId);
        TaskMgr.getInstance(MyWebView.this.context).StartOp(MyWebView.this.context, taskId);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    /**
     * Only Task.TASK_TYPE_RECOMMAND and Task.TASK_TYPE_ALL fetch anything; any other type gets no
     * reply. Both reply through onGetTaskListDone with type and page echoed.
     */
    @JavascriptInterface
    public void getTaskList(final int type, final int page)
    {
      LOG.v("getTaskList-" + type + ":" + page);
      if (type == Task.TASK_TYPE_RECOMMAND)
      {
        NetData.getInstance().tryGetTaskRemoand(MyWebView.this.context, page, new NetAsyncTask.OnNetResultListener()
        {
          public void onResult(int state, String data, String msg)
          {
            String script = "onGetTaskListDone(" + state + "," + jsString(msg) + "," + jsString(data) + "," + type + "," + page + ")";
            callJs(script);
          }
        });
      }
      else if (type == Task.TASK_TYPE_ALL)
      {
        NetData.getInstance().tryGetTaskAll(MyWebView.this.context, page, new NetAsyncTask.OnNetResultListener()
        {
          public void onResult(int state, String data, String msg)
          {
            String script = "onGetTaskListDone(" + state + "," + jsString(msg) + "," + jsString(data) + "," + type + "," + page + ")";
            callJs(script);
          }
        });
      }
    }
    
    @JavascriptInterface
    public void updateCurrentPathUrl(String url)
    {
      LOG.v("updateCurrentPathUrl-" + url);
      MyWebView.this.loadUrl(url);
    }
    
    /**
     * Returns the stored guide detail at once and also starts a network refresh, which calls
     * onGetFirstGuidInfoDone(1, '', detail) only when the fetched detail is non-empty.
     */
    @JavascriptInterface
    public String getFirstGuidInfo()
    {
      LOG.v("getFirstGuidInfo-in");
      NetData.getInstance().tryUpdateUserGuideTaskDetailFromNet(MyWebView.this.context, new OnNetRetListener()
      {
        public void onNetEnd(Object result)
        {
          String detail = (String)result;
          if (!T.isStrEmpty(detail))
          {
            String script = "onGetFirstGuidInfoDone(1, '' , " + jsString(detail) + ")";
            callJs(script);
          }
        }
      });
      return NetData.getInstance().getFirstGuideDetail(MyWebView.this.context);
    }
  }
  
  private class MyWebChromeClient
    extends WebChromeClient
  {
    private MyWebChromeClient() {}
    
    /**
     * Confirms every alert without showing a dialog; returning true tells the WebView the alert is
     * handled.
     */
    public boolean onJsAlert(WebView view, String url, String alertMessage, JsResult result)
    {
      result.confirm();
      return true;
    }
    
    /**
     * Sets the bar directly and also posts to ophandler so listeners get onProgressChanged on the
     * handler's thread.
     */
    public void onProgressChanged(WebView view, int progress)
    {
      MyWebView.this.progressBar.setProgress(progress);
      Message message = new Message();
      message.what = 2;
      message.obj = view;
      message.arg1 = progress;
      MyWebView.this.ophandler.sendMessage(message);
      super.onProgressChanged(view, progress);
    }
  }
  
  private class MyWebViewClient
    extends WebViewClient
  {
    /**
     * Start time of the current page load, set in onPageStarted.
     */
    long time;
    
    private MyWebViewClient() {}
    
    /**
     * Appends '&' when url already has a query and '?' otherwise; for example a?x=1 becomes a?x=1&
     * and a becomes a?, while an empty url is returned unchanged.
     */
    public String genUrl(String url)
    {
      StringBuffer buffer = new StringBuffer(url);
      if (!TextUtils.isEmpty(url))
      {
        String separator;
        if (url.contains("?")) {
          separator = "&";
        } else {
          separator = "?";
        }
        buffer.append(separator);
      }
      return buffer.toString();
    }
    
    public void onPageFinished(WebView view, String url)
    {
      try
      {
        view.getSettings().setBlockNetworkImage(false);
        super.onPageFinished(view, url);
        MyWebView.this.progressBar.setProgress(MyWebView.this.progressBar.getMax());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      view.getSettings().setBlockNetworkImage(true);
      super.onPageStarted(view, url, favicon);
      this.time = System.currentTimeMillis();
      MyWebView.this.progressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Swaps the failed page for the bundled error page; stopping and clearing first keeps the
     * failed content from showing under it.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      view.stopLoading();
      view.clearView();
      view.loadUrl("file:///android_asset/error404.html");
    }
    
    /**
     * Each navigation is logged and sent as an analytics event, then URLs on other hosts go to the
     * browser, and the rest are offered to the listeners; if none claims one, the default
     * WebViewClient result decides.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      boolean handled = true;
      if (url != null)
      {
        LOG.v("MyWebView-" + url);
        Umeng.getInstance().onEvent(MyWebView.this.context, "OP", url);
      }
      // The bridge is for the app's own pages: a link to another host opens in the browser.
      String host = Uri.parse(url).getHost();
      if (host != null && !host.endsWith(".example"))
      {
        MyWebView.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
      }
      // Asset URLs such as the error page are kept out of currentUrl, so loadHomeUrl still
      // compares against the last real page.
      if (!url.contains("file:///android_asset")) {
        MyWebView.this.currentUrl = url;
      }
      if (!MyWebView.this.onNewUrl(url)) {
        handled = super.shouldOverrideUrlLoading(view, url);
      }
      return handled;
    }
  }
}
