// Stand-in for PullToRefreshWebView of the Android-PullToRefresh library (com.handmark.pulltorefresh), which is not served.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.aldavan.finance.WebviewListener;

/** A pull down reloads the page; the refresh ends when a load finishes. Nothing loads on pull up. */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> implements WebviewListener {
    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs, new WebView(context));
        setOnRefreshListener(new OnRefreshListener2<WebView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
                refreshView.getRefreshableView().reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
                refreshView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress == 100) onRefreshComplete();
    }

    @Override
    public boolean onNewUrl(String newCominUrl) {
        return false;
    }

    @Override
    public void onTitleChange(String title) {
        // The title belongs to the hosting screen.
    }
}
