/*
 * Opens the URL from the "URL" extra in a pull-to-refresh web view, with the title from the
 * "TITLE" extra. It uses the MyWebView overload without a listener, so no new-URL, title or
 * progress callbacks reach this screen and the fixed title stays. The back view only closes the
 * screen, without stepping through web history.
 */
package com.aldavan.finance;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class WebViewActivity extends AppCompatActivity{

    PullToRefreshWebView myPullToRefreshWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        myPullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.webView);

        MyWebView myWebView = new MyWebView();
        // A missing "URL" extra logs as "URL:null" and is passed on as null.
        Log.v("view", "URL:"+getIntent().getStringExtra("URL"));
        myWebView.onCreate(this, getIntent().getStringExtra("URL"), myPullToRefreshWebView.getRefreshableView(), (ProgressBar) this.findViewById(R.id.progress1), myPullToRefreshWebView);
        myWebView.loadHomeUrl();

        TextView top_title = (TextView)findViewById(R.id.top_title);
        top_title.setText(getIntent().getStringExtra("TITLE"));
        // Closes immediately, whatever history the web view holds.
        findViewById(R.id.top_webpageback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
