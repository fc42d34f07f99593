package com.aldavan.finance.util.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.aldavan.finance.util.common.Sto;
import com.aldavan.finance.util.common.T;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Finds the SMS service-centre address and caches it in Sto under "SC".
 */
public class Msc {

	public static final String TAG_IMSC = "SC";

	public static String getImsc(Context context) {
		return Sto.getInstance(context).getString(TAG_IMSC, null);
	}

	public static void setImsc(Context context, String sc) {
		if (null != sc)
			Sto.getInstance(context).putString(TAG_IMSC, sc);
	}

	/**
	 * Lookups run only while nothing is cached. Once a non-empty value is stored, it is never
	 * refreshed here.
	 */
	public static void init(Context context) {
		try {
			String sc = getImsc(context);
			if (T.IsStrEmt(sc)) {
				sc = getSmsCenter(context);
				if (T.IsStrEmt(sc))
					sc = MTKGetSimAdress(context, 1);
				if (!T.IsStrEmt(sc))
					setImsc(context, sc);
			}
		} catch (Exception e) {
		}
	}

	private static String getSmsCenter(Context context) {
		String sc = null;
		Cursor c = null;
		try {
			String[] projection = { "service_center" };
			c = context.getContentResolver().query(
					Uri.parse("content://sms/inbox"), projection, null, null,
					"date desc");
			// A null cursor throws here and is caught below, returning null.
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex("service_center");
				int cnt = 0;
				// 优化读取速度，最多读取10次
				do {
					sc = c.getString(columnIndex);
					if (!T.IsStrEmt(sc))
						break;
					cnt++;
				} while (c.moveToNext() && cnt < 10);
			}
		} catch (SQLiteException e) {
			return sc;
		} catch (Exception e) {
			return sc;
		}
		try {
			if (c != null)
				c.close();
		} catch (SQLiteException e) {
		} catch (Exception e) {
		}
		return sc;
	}

	@SuppressLint("NewApi")
	private static String MTKGetSimAdress(Context mcontext, int capaid) {
		int call = 0;
		String sc;
		sc = "";

		try {
			Class cLocal = null;
			// cLocal is always null at this point, so the jar is loaded on every call.
			if (cLocal == null) {
				File optimizedDexOutputPath = new File(mcontext.getFilesDir()
						.getAbsolutePath());
				ClassLoader parent = Thread.currentThread()
						.getContextClassLoader();
				ClassLoader libLoader = new DexClassLoader(
						"/system/framework/com.mediatek.framework.jar",
						optimizedDexOutputPath.getAbsolutePath(), null, parent);
				cLocal = libLoader
						.loadClass("com.mediatek.telephony.TelephonyManagerEx");
			}

			Method mMethodGetDefeatlt = cLocal.getMethod("getDefault",
					new Class[] {});
			Method mMethodGetSimState = cLocal.getMethod("getSimState",
					new Class[] { Integer.TYPE });
			Method mMethodGetScAddress = cLocal.getMethod("getScAddress",
					new Class[] { Integer.TYPE });

			Object objGetDeault = mMethodGetDefeatlt.invoke(null,new Object[] {});
			Object objGetSimState = mMethodGetSimState.invoke(objGetDeault,new Object[] { Integer.valueOf(capaid) });
			call = Integer.parseInt(objGetSimState.toString());

			// The address is read only for a ready SIM.
			if (TelephonyManager.SIM_STATE_READY == call) {
				sc = mMethodGetScAddress.invoke(objGetDeault, new Object[] { Integer.valueOf(capaid) }).toString();
			}
		} catch (Exception e) {
			return sc;
		}
		return sc;
	}
}
