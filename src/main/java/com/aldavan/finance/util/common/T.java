/*
 * Static helpers for an Android app: string checks and joins, starting services, scheduling and
 * cancelling repeating alarms, root detection, running a shell command, date formatting and
 * parsing, and time-based throttling. The two throttle checks share one pattern. A named long in
 * Sto holds the time of the last granted pass, with zero meaning never, and each pass rewrites it
 * with the current time. The alarm helpers work as a chain: StartNewAlarm returns the
 * PendingIntent it scheduled, so the caller can later hand it back to StartNewAlarm or StopAlarm
 * to cancel that alarm.
 */
package com.aldavan.finance.util.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class T {

	/**
	 * 
	 * 验证是否为手机号
	 */
	public static boolean isMobileNO(String mobiles) {
		if (isStrEmpty(mobiles)) {
			return false;
		}
		// Eleven digits: a 1, then a digit from 3 to 9, then nine more. matches() requires the
		// whole string to fit, so "13812345678" passes while "12812345678" or a number with a
		// "+86" prefix fails.
		Pattern p = Pattern.compile("[1][3-9]\\d{9}");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * 去除BOM的信息
	 */
	public static String removeBOM(String s) {
		if (s != null && s.startsWith("\uFEFF")) {// 以BOM开始的情况
			// Only one leading U+FEFF is removed; a BOM elsewhere in the string stays.
			return s.substring(1);
		}
		return s;
	}

	/**
	 * 判断当前手机是否ROOT
	 */
	public static boolean isRoot() {
		boolean ROOT = false;
		try {
			// Root is reported when an su binary exists in either of the two system paths; a check
			// that throws, such as with a SecurityException, leaves the result false.
			if (!((new File("/system/bin/su")).exists()) && !((new File("/system/xbin/su")).exists())) {
				ROOT = false;
			} else {
				ROOT = true;
			}
		} catch (Exception e) {
		}
		return ROOT;
	}

	/**
	 * 根据类名制动Service
	 * 
	 * @param className
	 * @param smsContext
	 * @param action
	 */
	public static void startServiceClass(String className, Context smsContext, String action) {
		Class<?> serviceClass = null;
		try {
			LOG.v("startService-" + className);
			// An unknown class name is ignored: serviceClass stays null and no service is started.
			serviceClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
		}
		if (serviceClass != null) {
			Intent intent = new Intent(smsContext, serviceClass);
			intent.setAction(action);
			smsContext.startService(intent);
		}
	}

	public static void StartService(Context context, Class<?> s, String action) {
		try {
			Intent intent = new Intent();
			intent.setClass(context, s);
			// A null action leaves the intent addressed by its component only.
			if (action != null) {
				intent.setAction(action);
			}
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linux命令调用
	 * 
	 * @param command
	 * @throws IOException
	 */
	public static void execCommand(String command) throws IOException {
		Process proc = Runtime.getRuntime().exec(command);// 这句话就是shell与高级语言间的调用
		// 如果有参数的话可以用另外一个被重载的exec方法
		// 实际上这样执行时启动了一个子进程,它没有父进程的控制台
		// 也就看不到输出,所以我们需要用输出流来得到shell执行后的输出
		InputStream inputstream = proc.getInputStream();
		InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
		BufferedReader bufferedreader = new BufferedReader(inputstreamreader);

		StringBuilder sb = new StringBuilder("");
		String line;
		// Output is read to end of stream before waiting, so the child process cannot block on a
		// full output pipe.
		while ((line = bufferedreader.readLine()) != null) {
			sb.append(line).append("\n");
		}

		// waitFor() blocks the calling thread until the process ends
		try {
			proc.waitFor();
		} catch (InterruptedException e) {
			LOG.v(e.getMessage());
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// for callers; destroy in finally runs on both paths.
			Thread.currentThread().interrupt();
		} finally {
			proc.destroy();
		}
	}

	public static boolean IsStrEmt(String s) {
		// Only null and "" count as empty; whitespace such as " " does not.
		return (s == null || s.equals("")) ? true : false;
	}

	/**
	 * Returns the text between the first prefixStr and the first postfixStr after it; e.g. s =
	 * "<b>42</b>" with "<b>" and "</b>" gives "42". It returns null when either marker is missing,
	 * and also when any exception is thrown, such as for a null marker.
	 */
	public static String getWapTag(String s, String prefixStr, String postfixStr) {
		try {
			if (!IsStrEmt(s)) {
				int prefix = s.indexOf(prefixStr);
				if (prefix != -1) {
					// The postfix is searched only after the prefix, so a postfix that appears
					// earlier in s cannot cut the result.
					String body = s.substring(prefix + prefixStr.length());
					int end = body.indexOf(postfixStr);
					if (end != -1) {
						body = body.substring(0, end);
						return body;
					}
				}
			}
		} catch (Exception e) {

		}
		return null;
	}

	public static String linkUrl(Object... objs) {
		StringBuffer sb = new StringBuffer();
		// Each argument is appended by its string form, so a null element becomes the text "null".
		for (Object e : objs) {
			sb.append(e);
		}
		return sb.toString();
	}

	/**
	 * A throttle that refuses the first call: with no stamp stored, it saves now and returns
	 * false. Later calls return true, and restamp, once at least msecTime minus one second has
	 * passed. For example, msecTime 60000 and a stamp 59500 ms old gives 59500 + 1000 > 60000, so
	 * true.
	 */
	public static boolean checkTimeIgnoreFirst(Context context, String intervalName, long msecTime) {
		boolean r = false;
		long itime = Sto.getInstance(context).getLong(intervalName, 0l);
		if (itime == 0l) {
			itime = System.currentTimeMillis();
			Sto.getInstance(context).putLong(intervalName, itime);
		} else {
			long tinterval = System.currentTimeMillis() - itime;
			// A negative interval means the clock went back past the stamp. The stamp is reset to
			// now, and the check below then fails for any msecTime of 1000 or more.
			if (tinterval < 0) {
				Sto.getInstance(context).putLong(intervalName, System.currentTimeMillis());
			}
			if (tinterval + 1000 > msecTime) {
				Sto.getInstance(context).putLong(intervalName, System.currentTimeMillis());
				r = true;
			}
		}
		return r;
	}

	/**
	 * The same throttle as checkTimeIgnoreFirst, except that the first call passes because r
	 * starts true, and any exception from storage or logging makes the check fail with false.
	 */
	public static boolean checkTime(Context context, String intervalName, long msecTime) {
		boolean r = true;
		try {
			long itime = Sto.getInstance(context).getLong(intervalName, 0l);
			if (itime == 0l) {
				itime = System.currentTimeMillis();
				Sto.getInstance(context).putLong(intervalName, itime);
			} else {
				long tinterval = System.currentTimeMillis() - itime;
				if (tinterval < 0) {
					Sto.getInstance(context).putLong(intervalName, System.currentTimeMillis());
				}
				if (tinterval + 1000 > msecTime) {
					Sto.getInstance(context).putLong(intervalName, System.currentTimeMillis());
					LOG.w("ct-" + intervalName);
				} else {
					LOG.w("ct-" + intervalName + ":" + tinterval + "<" + msecTime);
					r = false;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.e("t1-" + e.getMessage(), context);
			r = false;
		}
		return r;
	}

	/**
	 * Same as StartService, but the failure message is also sent to LOG.e with the context.
	 */
	public static void StartMyService(Context context, Class<?> s, String action) {
		try {
			Intent intent = new Intent();
			intent.setClass(context, s);
			if (action != null) {
				intent.setAction(action);
			}
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.e("t11-" + e.getMessage(), context);
		}
	}

	/**
	 * 反转字符串
	 * 
	 * @param contents
	 * @return 反转后的字符串
	 */
	public static String reverse(String contents) {
		// Null and empty input come back unchanged.
		if (!IsStrEmt(contents)) {
			StringBuffer okResult = new StringBuffer();
			char[] contentsbRCode = contents.toCharArray();
			if (okResult == null || contentsbRCode.length == 0)
				return okResult.toString();
			for (int i = 0; i < contentsbRCode.length; i++) {
				// Copies chars from last to first, so "abc" becomes "cba".
				okResult.append(contentsbRCode[contentsbRCode.length - i - 1]);
			}
			contents = okResult.toString();
		}
		return contents;
	}

	public static boolean isStrEmpty(String str) {
		// Same test as IsStrEmt: true only for null or "".
		return (str == null) || (str.equals("")) ? true : false;
	}

	/**
	 * 拼接字符串
	 * 
	 * @param strs
	 * @return 拼接后的字符串
	 */
	public static String linkStr(String... strs) {
		StringBuffer sb = new StringBuffer();
		// A null element is appended as the text "null".
		for (String s : strs) {
			sb.append(s);
		}
		return sb.toString();
	}

	private static int getLayoutId(Context context, String name) {
		// ***导入资源***//
		int res = -1;
		try {
			// getIdentifier returns 0 when no layout of that name exists; -1 comes back only if
			// the lookup throws.
			res = context.getResources().getIdentifier(name, "layout", context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	private static int getId(Context context, String name) {
		// Returns 0 for an unknown name; unlike getLayoutId, exceptions are not caught here.
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	/**
	 * 关闭闹铃
	 * 
	 * @param mContext
	 * @param sender
	 */
	public static void StopAlarm(Context mContext, PendingIntent sender) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// With a null sender there is nothing to cancel, so the call is skipped.
		if (sender != null) {
			alarmManager.cancel(sender);
		}
	}

	public static Date strToDate(String str) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		// Parsing with a ParsePosition returns null on bad input instead of throwing. Only hours
		// and minutes are set, so the result falls on the epoch day in the default time zone.
		return format.parse(str, new ParsePosition(0));
	}

	/**
	 * 启动闹铃
	 * 
	 * @param mContext
	 * @param alarmDelay
	 * @param millis
	 * @param sender
	 * @param ware_name
	 * @return
	 */
	public static PendingIntent StartNewAlarm(Context mContext, long alarmDelay, long millis, PendingIntent sender,
			String ware_name) {
		// 获得AlarmManager实例
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// The previous alarm is cancelled first, so two repeating alarms do not run side by side.
		if (sender != null) {
			alarmManager.cancel(sender);
		}
		// 设置Intent响应的Action字符串，我们要让他启动哪个模块
		Intent intent1 = new Intent(ware_name);
		intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
		// Limiting the intent to this app's package means only the app's own service can receive
		// the action.
		intent1.setPackage(mContext.getPackageName());
		// 设置该Intent相关信息
		PendingIntent pIntent1 = PendingIntent.getService(mContext.getApplicationContext(), 0, intent1, 0);
		// 设置定时器...
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + alarmDelay, millis, pIntent1);
		// The first alarm fires alarmDelay ms from now on the elapsed-realtime clock, waking the
		// device, and then repeats every millis ms. The returned PendingIntent is what later calls
		// need to cancel it.
		return pIntent1;
	}

	/**
	 * 获取系统当前时间
	 */
	public static String getNow() {
		Date d = new Date();
		// Formats local time in the same layout that strToDateLong reads back.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sf.format(d);
	}

	public static Date getNowDate() {
		return new Date();
	}

	public static Date strToDateLong(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Returns null when the text does not start with this layout; trailing text after a match
		// is ignored in the ParsePosition form of parse.
		return formatter.parse(strDate, new ParsePosition(0));
	}

	public static Date getDateByStr(String dateStr) {

		// Delegates to strToDateLong, so it also returns null on bad input.
		return strToDateLong(dateStr);
	}

}
