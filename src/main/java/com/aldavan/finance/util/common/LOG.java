/*
 * Wraps Android Log and MobclickAgent error reporting behind static methods that act only while
 * isDebug returns true. The one-argument forms pass their argument as the message under the fixed
 * LOG_TAG2 tag. Exceptions thrown inside a call are printed and not passed on.
 */
package com.aldavan.finance.util.common;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

public final class LOG {
    /**
     * Gates every logging method in this class.
     */
    public static boolean isDebug() {
        return false;
    }

    /**
     * Joins the stack frames, each followed by a newline. The exception's message and cause are
     * not included.
     */
    public static String getStackMsg(Throwable ex) {
        StringBuffer ret = new StringBuffer();
        StackTraceElement[] elements = ex.getStackTrace();
        for (int i = 0; i < elements.length; i++) {
            ret.append(elements[i].toString() + "\n");
        }
        return ret.toString();
    }

    public static void e(final String tag, final Context c) {
        // The single string is passed through as the message, not as a tag.
        e(LOG_TAG2, tag, c);
    }

    /**
     * The tag is not used; only msg is sent to MobclickAgent, with the given Context.
     */
    public static void e(final String tag, final String msg, final Context c) {
        if (isDebug()) {
          try {
            MobclickAgent.reportError(c, msg);
          }catch (Exception e){
            e.printStackTrace();
          }
        }
    }

    public static void w(final String tag) {
        w(LOG_TAG2, tag);
    }

    public static void w(final String tag, final String msg) {
        if (isDebug()) {
          try {
            // A null tag falls back to LOG_TAG2, so callers may omit it.
            Log.w(tag == null ? LOG_TAG2 : tag, msg);
          }catch (Exception e){
            e.printStackTrace();
          }
        }
    }

    public static void i(final String tag) {
        i(LOG_TAG2, tag);
    }

    public static void i(final String tag, final String msg) {
        if (isDebug()) {
          try {
            Log.i(tag == null ? LOG_TAG2 : tag, msg);
          }catch (Exception e){
            e.printStackTrace();
          }
        }
    }

    public static void v(final String tag) {
        v(LOG_TAG2, tag);
    }

    public static void v(final String tag, final String msg) {
        if (isDebug()) {
          try {
            Log.v(tag == null ? LOG_TAG2 : tag, msg);
          }catch (Exception e){
            e.printStackTrace();
          }
        }
    }
    /**
     * Default tag used by every one-argument method and by any null-tag call.
     */
    private static final String LOG_TAG2 = "aaa";
}
