/*
 * Lazily caches values about the running app in a string map held by one shared instance. Each
 * getter first checks the map. On a miss it computes the value from the Context, Sign or ApkUtil
 * and stores it. The four AppInfo values are filled together by updateAppInfo, so a miss on any
 * one of them refreshes all four.
 */
package com.aldavan.finance.util.app;

import android.content.Context;

import com.aldavan.finance.util.AppInfo;
import com.aldavan.finance.util.Sign;
import com.aldavan.finance.util.common.T;

import java.util.HashMap;

public class SelfApp {
	public static SelfApp getInstance() {
		if (app == null)
			app = new SelfApp();
		return app;
	}

	/**
	 * Holds every cached value as a string under a fixed key, including the numeric ones, which
	 * are parsed back on read.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	private static SelfApp app = null;

	/**
	 * An empty serial is returned as "" but not cached, so the next call asks Sign again.
	 */
	public String getP8(final Context c) {
		String p8 = map.get("p8");
		if (T.IsStrEmt(p8)) {
			p8 = (new Sign(c)).s_SerialNumber;
			if (T.IsStrEmt(p8)) {
				p8 = "";
			} else
				map.put("p8", p8);
		}
		return p8;
	}

	public int getSystem(final Context c) {
		String issyStem = map.get("system");
		if (issyStem == null) {
			// The int from ApkUtil is stored as its decimal text, for example 1 becomes "1", and
			// parsed again on each read below.
			issyStem = "" + ApkUtil.isSystemAppInt(c, c.getPackageName());
			map.put("system", issyStem);
		}
		return Integer.parseInt(issyStem);
	}

	/**
	 * 是否是内部app（按是否为系统应用判断）
	 */
	private String getIsInner(final Context context) {
		String isInner = map.get("isinner");
		if (T.IsStrEmt(isInner)) {
			isInner = ApkUtil.isSystemApp(context, context.getPackageName()) + "";
			if (T.IsStrEmt(isInner))
				isInner = "";
			else
				map.put("isinner", isInner);
		}
		return isInner;
	}

	/**
	 * A single loadAppInfo call overwrites all four keys at once.
	 */
	private void updateAppInfo(Context c) {
		AppInfo ai = ApkUtil.loadAppInfo(c, c.getPackageName());
		map.put("appname", ai.getName());
		map.put("appvercode", ai.getvCode());
		map.put("appvername", ai.getvName());
		map.put("installtime", ai.getTime());
	}

	public String getPkgName(Context c) {
		String s = map.get("packageName");
		if (T.IsStrEmt(s)) {
			s = c.getPackageName();
			if (T.IsStrEmt(s))
				s = "";
			else
				map.put("packageName", s);
		}
		return s;
	}

	public int getAppvercode(Context c) {
		String v = map.get("appvercode");
		if (T.IsStrEmt(v)) {
			updateAppInfo(c);
			v = map.get("appvercode");
		}
		// Integer.parseInt needs the cached version code to be a decimal integer string.
		return Integer.parseInt(v);
	}

	public String getAppvername(Context c) {
		String v = map.get("appvername");
		if (T.IsStrEmt(v)) {
			updateAppInfo(c);
			v = map.get("appvername");
		}
		return v;
	}

	public String getAppname(Context c) {
		String v = map.get("appname");
		if (T.IsStrEmt(v)) {
			updateAppInfo(c);
			v = map.get("appname");
		}
		return v;
	}

	public String getInstallTime(Context c) {
		String v = map.get("installtime");
		if (T.IsStrEmt(v)) {
			updateAppInfo(c);
			v = map.get("installtime");
		}
		return v;
	}

}
