/*
 * Wraps Umeng's UMShareAPI and ShareAction in a singleton holding the application context. login
 * fetches a platform's user info and hands it to the callback as a JSON string, toasting on error
 * or cancel. The calling activity must forward onActivityResult for that flow to finish. Sharing
 * takes two steps: set stores title, text, icon URL and target URL in the shared instance, then
 * share or shareDirect sends them.
 */
package com.aldavan.finance.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;

import java.util.Map;

/**
 * 友盟第三方登录与分享
 */
public class UmengShare {
	private static UmengShare share = null;
	private Context context;
	private String title, content, iconUrl, targetUrl;

	/**
	 * Parallel arrays: the dialog index picked from NAMES selects the platform at the same index
	 * in MEDIAS, so both must keep the same order and length.
	 */
	private static final String[] NAMES = { "微信", "朋友圈", "QQ", "QQ空间", "新浪微博" };
	private static final SHARE_MEDIA[] MEDIAS = { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
			SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA };

	private UmengShare(Context context) {
		// The application context is kept so the singleton holds no activity; the first caller's
		// context is the one used.
		this.context = context.getApplicationContext();
	}

	public static UmengShare getInstance(Context context) {
		if (share == null)
			share = new UmengShare(context);
		return share;
	}

	/** 第三方登录，取得资料后以JSON交给回调 */
	public void login(final Activity activity, SHARE_MEDIA media, final UmengInterface callback) {
		UMShareAPI.get(context).getPlatformInfo(activity, media, new UMAuthListener() {
			@Override
			public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
				// The string map becomes a JSON object; the callback runs only on success, never
				// on error or cancel.
				callback.NativeGetWechatInfoHandler(new JSONObject(data).toString());
			}

			@Override
			public void onError(SHARE_MEDIA platform, int action, Throwable t) {
				Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel(SHARE_MEDIA platform, int action) {
				Toast.makeText(activity, "授权取消", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data);
	}

	public void set(String title, String content, String iconUrl, String targetUrl) {
		this.title = title;
		this.content = content;
		this.iconUrl = iconUrl;
		this.targetUrl = targetUrl;
	}

	public void share(final Activity activity, SHARE_MEDIA media) {
		// Fields never given through set are passed as null.
		new ShareAction(activity).setPlatform(media).withTitle(title).withText(content).withMedia(iconUrl)
				.withTargetUrl(targetUrl).setCallback(new UMShareListener() {
					@Override
					public void onResult(SHARE_MEDIA platform) {
						Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(SHARE_MEDIA platform, Throwable t) {
						Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						Toast.makeText(activity, "分享取消", Toast.LENGTH_SHORT).show();
					}
				}).share();
	}

	/** 选择平台后分享 */
	public void shareDirect(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle("分享到").setItems(NAMES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				share(activity, MEDIAS[which]);
			}
		}).show();
	}
}
