/*
 * A lazily created singleton wraps the application context and reads device identifiers from
 * system services, secure settings and Build, returning null instead of throwing where a lookup
 * can fail.
 */
package com.aldavan.finance.util.phone;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备标识：IMEI、IMSI、MAC、ANDROID_ID、品牌、型号、系统版本
 */
public class Phone {
	private static Phone phone = null;
	private Context context;

	private Phone(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Phone getInstance(Context context) {
		if (phone == null)
			phone = new Phone(context);
		return phone;
	}

	/**
	 * getDeviceId throws SecurityException when the phone-state permission is missing; that case
	 * yields null.
	 */
	public String getIMEI() {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getImsi(Context context) {
		return MSI.get(context);
	}

	/**
	 * Uses the context passed in, not the stored one; any failure while reading the connection
	 * info gives null.
	 */
	public String getWifi(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	public String getAndroidId() {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return null;
		}
	}

	public String getBrand(Context context) {
		return Build.BRAND;
	}

	public String getMobiletype(Context context) {
		return Build.MODEL;
	}

	/**
	 * The API level as decimal text, for example "28".
	 */
	public String getSdk() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
}
