/*
 * Manages WebView caching: it chooses between network and cache-only loading from the current
 * connectivity, points database and app-cache storage at a directory named after the page URL, and
 * deletes that storage again. The directory path made by initCacheUrl is the form
 * clearWebViewCache expects as its cominUrlE argument.
 */
package com.aldavan.finance;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

public class WebViewCache {
    /**
     * Connectivity is checked once, when this runs; a later network change does not switch the
     * mode.
     */
    public void initCache(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);// 设置可以使用本地缓存

        // 设置缓存模式，根据cache-control决定是否从网络上取数据
        if (isNetAvailable(context)) {
            Log.i("MyWebView", "net ok");
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            Log.i("MyWebView", "net fail");
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
    }

    /**
     * Each URL gets its own directory under the app's files dir. Base64 turns every 3 bytes into 4
     * characters, padded with '=', so a 30-byte URL gives a 40-character name; getBytes uses the
     * platform default charset.
     */
    public void initCacheUrl(Context context, WebView webView, String cominUrl) {
        // URL-safe Base64 without wrapping turns the URL into a single path segment.
        cominUrl = "/"
                + Base64.encodeToString(cominUrl.getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP);
        String cacheDirPath = context.getFilesDir().getAbsolutePath()
                + cominUrl;
        Log.i("MyWebView", "cacheDirPath=" + cacheDirPath);
        webView.getSettings().setDatabasePath(cacheDirPath);
        webView.getSettings().setAppCachePath(cacheDirPath);
    }

    /**
     * cominUrlE is appended to the files dir path as is, so it must already carry the leading "/"
     * and encoded name built by initCacheUrl.
     */
    public void clearWebViewCache(Context context, String cominUrlE) {
        try {
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both directories are checked before deletion, so clearing before any caching is
        // harmless.
        File appCacheDir = new File(context.getFilesDir().getAbsolutePath()
                + cominUrlE);
        File webviewCacheDir = new File(context.getCacheDir()
                .getAbsolutePath() + "/webviewCache");
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

    /**
     * Deletes depth-first: children are removed before their directory, since a directory must be
     * empty to be deleted.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * True when either Wi-Fi or mobile data is connected; other network types count as offline
     * here.
     */
    public boolean isNetAvailable(Context context) {
        return isWiFiActive(context) || isGprsActive(context);
    }

    private boolean isWiFiActive(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info_wifi = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info_wifi != null && info_wifi.isConnected();
    }

    private boolean isGprsActive(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info_gprs = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // devices without a mobile radio report no info here
        return info_gprs != null && info_gprs.isConnected();
    }
}
