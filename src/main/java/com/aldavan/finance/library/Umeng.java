/*
 * Lazily created singleton that forwards analytics lifecycle calls, custom events and the update
 * check to the Umeng SDK. The SDK counts sessions from onResume and onPause called in pairs from
 * the matching activity callbacks.
 */
package com.aldavan.finance.library;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

/**
 * 友盟统计与更新检查
 */
public class Umeng {
	private static Umeng umeng = null;

	public static Umeng getInstance() {
		if (umeng == null)
			umeng = new Umeng();
		return umeng;
	}

	public void update(Context context) {
		UmengUpdateAgent.update(context);
	}

	public void onCreate(Context context) {
		MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
	}

	public void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public void onEvent(Context context, String id, String label) {
		MobclickAgent.onEvent(context, id, label);
	}
}
