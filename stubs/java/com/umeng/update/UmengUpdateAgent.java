// Stand-in for UmengUpdateAgent of Umeng's update SDK (com.umeng.update), which is not served.
// No update server is served, so no newer version than the installed one is ever found.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    public static void update(Context context) {
        Log.v("UmengUpdateAgent", context.getPackageName() + ": no newer version");
    }
}
