// Stand-in for UMShareAPI of Umeng's share and sign-in SDK (com.umeng.socialize), which is not served.
// Sign-in answers with a profile of this device for the platform; its id comes from ANDROID_ID.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UMShareAPI {
    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = platform.name().toLowerCase(Locale.ROOT) + "-" + (device == null ? "device" : device);
        String country = Locale.getDefault().getDisplayCountry();
        final Map<String, String> profile = new HashMap<>();
        if (platform == SHARE_MEDIA.WEIXIN) {
            profile.put("nickname", Build.MODEL);
            profile.put("headimgurl", "");
            profile.put("sex", "1");
            profile.put("unionid", id);
            profile.put("country", country);
        } else {
            profile.put("screen_name", Build.MODEL);
            profile.put("profile_image_url", "");
            profile.put("gender", platform == SHARE_MEDIA.QQ ? "男" : "1");
            profile.put("uid", id);
            profile.put("location", country);
        }
        profile.put("province", "");
        profile.put("city", "");
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onComplete(platform, UMAuthListener.ACTION_GET_PROFILE, profile));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No platform app was opened, so there is no result to forward.
    }
}
