/*
 * Callbacks a screen implements to receive progress, new URLs and title changes from the web view
 * helper; SecondActivity returns true from onNewUrl when it has handled the URL itself.
 */
package com.aldavan.finance;

import android.webkit.WebView;

public interface WebviewListener {
    public void onProgressChanged(WebView view, int newProgress);

    public boolean onNewUrl(final String newCominUrl);

    public void onTitleChange(String title);
}
