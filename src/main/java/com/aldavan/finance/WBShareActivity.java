/*
 * An empty subclass of the Umeng Weibo share callback activity, adding no behavior of its own.
 */
package com.aldavan.finance;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

}
