/*
 * A singleton persists download tasks in a table, and one worker thread, started on demand by
 * addDownItem, repeatedly takes the task next() picks, runs it and saves its state. The shared
 * callback saves every update and forwards success or whole-percent progress to the static method
 * named in the task. addDownItem and next() share the instance lock, so a new request cannot see a
 * live worker that is about to stop.
 */
package com.aldavan.finance.util.pdown;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载队列：任务存于DownloadTable，由一个后台线程按尝试次数从少到多逐个下载，
 * 进度与完成通过反射回调 className.func(Context, DownTask, String extra, int pro)
 */
public class DownloadUtil {
	private static DownloadUtil util = null;
	private Context context;
	private DownloadTable table;
	private Thread worker = null;

	private DownloadUtil(Context context) {
		this.context = context.getApplicationContext();
		table = new DownloadTable(this.context);
	}

	public static synchronized DownloadUtil getInstance(Context context) {
		if (util == null)
			util = new DownloadUtil(context);
		return util;
	}

	/**
	 * Creates the download folder under the app's private files directory if absent and returns
	 * its path.
	 */
	public static String getFolder(Context context) {
		File dir = new File(context.getFilesDir(), "download");
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * A URL already in the table is requeued in place with its attempt count reset to 0 and new
	 * callback details, keeping its folder and name; if several rows match, the last one read is
	 * reused.
	 */
	public synchronized void addDownItem(String url, String folder, String name, String className, String func, String extra) {
		List<DownTask> list = new ArrayList<DownTask>();
		table.quaryAll(list);
		DownTask old = null;
		for (DownTask d : list) {
			if (url.equals(d.getUrl()))
				old = d;
		}
		if (old == null) {
			table.insert(new DownTask(url, folder, name, className, func, extra));
		} else {// 已有此地址：重新排队
			old.setCallBackClassName(className);
			old.setCallBackFunction(func);
			old.setExtraStr(extra);
			old.setState(DownTask.STATUS_PENDING);
			old.setTryCount(0);
			table.update(old);
		}
		if (worker == null) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					DownTask dt;
					while ((dt = next()) != null) {
						// The attempt is counted and saved before the run, so repeated failures
						// move the task towards MAX_TRY_COUNT even if the run never returns
						// normally.
						dt.setTryCount(dt.getTryCount() + 1);
						table.update(dt);
						dt.setcallback(callback);
						dt.run();
						table.update(dt);
					}
				}
			});
			worker.start();
		}
	}

	/** 取下一个任务；没有时结束工作线程 */
	private synchronized DownTask next() {
		// Clearing worker here, under the lock, lets the next addDownItem start a fresh thread; a
		// task at the limit also ends the loop.
		DownTask dt = table.quaryTask();
		if (dt == null || dt.getTryCount() >= DownTask.MAX_TRY_COUNT) {
			worker = null;
			return null;
		}
		return dt;
	}

	private final DownTask.ResultCallBack callback = new DownTask.ResultCallBack() {
		@Override
		public void onResult(DownTask dt) {
			table.update(dt);
			if (dt.getState() == DownTask.STATUS_SUCCESSFUL) {
				report(dt, dt, 100);
			} else if (dt.getContentLength() > 0) {
				// The long cast keeps progress * 100 from overflowing on large files: 1,500,000 of
				// 3,000,000 bytes gives 50. Only 1 to 99 is reported; 100 comes only with the
				// success report.
				int pro = (int) ((long) dt.getProgress() * 100 / dt.getContentLength());
				if (pro > 0 && pro < 100)
					report(dt, null, pro);
			}
		}
	};

	/**
	 * On success the task itself is passed, with progress only null; any failure, such as an
	 * unknown class or method, is printed and dropped.
	 */
	private void report(DownTask dt, DownTask arg, int pro) {
		try {
			Class.forName(dt.getCallBackClassName())
					.getMethod(dt.getCallBackFunction(), Context.class, DownTask.class, String.class, int.class)
					.invoke(null, context, arg, dt.getExtraStr(), pro);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
