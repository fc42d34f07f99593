/*
 * Static PackageManager helpers for any package: system-app check, app details, install check,
 * launch, installing an APK file and reading an archive's package name. Most of them catch
 * failures and return a neutral value instead of throwing.
 */
package com.aldavan.finance.util.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.aldavan.finance.util.AppInfo;

import java.io.File;

public class ApkUtil {

	public static boolean isSystemApp(Context context, String pkg) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, 0);
			// An unknown package lands in the catch and counts as not a system app.
			return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static int isSystemAppInt(Context context, String pkg) {
		return isSystemApp(context, pkg) ? 1 : 0;
	}

	public static AppInfo loadAppInfo(Context context, String pkg) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(pkg, 0);
			// Version code and install time become decimal text (versionCode 12 gives "12"), while
			// the version name is passed as is and may be null.
			return new AppInfo(String.valueOf(pi.applicationInfo.loadLabel(pm)), String.valueOf(pi.versionCode),
					pi.versionName, String.valueOf(pi.firstInstallTime));
		} catch (Exception e) {
			e.printStackTrace();
			return new AppInfo(null, null, null, null);
		}
	}

	public static boolean isPkgInstalled(Context context, String pkg) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void openApk(Context context, String pkg) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		// Packages without a launch intent are skipped silently.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// NEW_TASK lets this start from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static String parsePkgName(Context context, String apkPath) {
		try {
			// For an unreadable archive, getPackageArchiveInfo gives null, and the catch turns the
			// failed field access into a null result.
			return context.getPackageManager().getPackageArchiveInfo(apkPath, 0).packageName;
		} catch (Exception e) {
			return null;
		}
	}
}
