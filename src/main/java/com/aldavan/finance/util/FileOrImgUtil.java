/*
 * Downloads, scales, stores and reads images in the app's private img folder. getBitmap fetches
 * bytes on a new thread, decodes them and scales them to size×size. It saves the result as a PNG
 * named after the URL's hash, then posts the outcome to the main thread. getBitMap reads such a
 * file back by folder and name.
 */
package com.aldavan.finance.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.aldavan.finance.util.net.NetUtils;

import java.io.File;
import java.io.FileOutputStream;

public class FileOrImgUtil {

	public interface OnImageDownResultListener {
		void onResult(Boolean succ, Bitmap bitmap, String imgPath);
	}

	/**
	 * 后台下载图片，缩放成size×size后存入getFolder，在主线程回调
	 */
	public static void getBitmap(final Context context, final String url, final int size, final OnImageDownResultListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				String path = null;
				byte[] bt = NetUtils.httpGetter(url);
				if (bt != null) {
					Bitmap src = BitmapFactory.decodeByteArray(bt, 0, bt.length);
					if (src != null) {
						bitmap = Bitmap.createScaledBitmap(src, size, size, true);
						// The same URL always maps to the same file, so a new download overwrites
						// it; a negative hash gives a name like "-12345.png".
						String name = url.hashCode() + ".png";
						saveBitmap(getFolder(context), name, bitmap, 100);
						path = getFolder(context) + name;
					}
				}
				final Bitmap b = bitmap;
				final String p = path;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// succ is true exactly when decoding produced a bitmap, and the path is
						// set in that same case.
						listener.onResult(b != null, b, p);
					}
				});
			}
		}).start();
	}

	public static Bitmap getBitMap(String folder, String name) {
		File file = new File(folder + name);
		if (!file.exists())
			return null;
		return BitmapFactory.decodeFile(file.getPath());
	}

	public static String getFolder(Context context) {
		File dir = new File(context.getFilesDir(), "img");
		// mkdirs' result is ignored whether or not the folder already exists; the trailing "/"
		// lets callers append a file name.
		dir.mkdirs();
		return dir.getPath() + "/";
	}

	public static void saveBitmap(String folder, String name, Bitmap bitmap, int quality) {
		try {
			FileOutputStream out = new FileOutputStream(folder + name);
			// A ".png" name gives PNG, where quality is ignored; any other name gives JPEG.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
