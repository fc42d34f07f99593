// Stand-in for the Sina Weibo share callback screen of Umeng's share SDK (com.umeng.socialize), which is not served.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
