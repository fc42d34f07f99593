/*
 * A lazily created singleton keeps the application context and writes server JSON counters and a
 * confirmed password into NetData.
 */
package com.aldavan.finance.util.net;

import android.content.Context;

import org.json.JSONObject;

/**
 * 保存用户的余额、积分、徒弟、消息和各状态任务数
 */
public class PudcInfoManager {
	private static PudcInfoManager manager = null;
	private Context context;

	private PudcInfoManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static PudcInfoManager getInstance(Context context) {
		if (manager == null)
			manager = new PudcInfoManager(context);
		return manager;
	}

	public void fromJson(JSONObject data) {
		NetData nd = NetData.getInstance();
		// optInt gives 0 for a missing key, so an absent field resets its stored value rather than
		// keeping the old one.
		nd.setMoney(context, data.optInt("money"));
		nd.setIntegral(context, data.optInt("integral"));
		nd.setApprentice(context, data.optInt("apprentice"));
		nd.setUnReadMessage(context, data.optInt("message"));
		// Keys taskState3 to taskState6 are stored under states 3 to 6.
		for (int i = 3; i <= 6; i++) {
			nd.setTaskState(context, i, data.optInt("taskState" + i));
		}
	}

	public void onCompleteOk(String pwd) {
		NetData.getInstance().setPwd(context, pwd);
	}
}
