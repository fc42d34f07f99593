// Stand-in for the platform enum of Umeng's share and sign-in SDK (com.umeng.socialize), which is not served.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}
