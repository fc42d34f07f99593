/*
 * Polls the foreground app while TaskMgr has tasks to check. onStartCommand schedules the tick
 * runnable on the main looper. Each tick reads the top task's package and activity and passes them
 * to TaskMgr.updateTask with the whole seconds since the previous tick, then reposts itself. The
 * running flag stops repeated start commands from scheduling a second chain of ticks. When
 * hasCheckTask turns false, the chain ends and the service stops itself. InstallReceiver passes
 * the package name of each added-package broadcast to TaskMgr.onPkgInstalled.
 */
package com.aldavan.finance;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.aldavan.finance.util.task.TaskMgr;

import java.util.List;

/**
 * 后台检测：有任务需要检测时，每3秒把前台应用及其顶层Activity交给TaskMgr；没有任务时停止
 */
public class BackService extends Service {
	private static final long INTERVAL = 3000;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean running = false;
	private long lastTick;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			TaskMgr mgr = TaskMgr.getInstance(BackService.this);
			if (!mgr.hasCheckTask()) {
				running = false;
				stopSelf();
				return;
			}
			long now = SystemClock.elapsedRealtime();
			try {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
				if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
					ComponentName top = tasks.get(0).topActivity;
					// Adding 500 before dividing rounds the elapsed milliseconds to the nearest
					// second: 3,000 ms gives (3000+500)/1000 = 3, and 3,500 ms gives 4.
					mgr.updateTask(BackService.this, top.getPackageName(), top.getClassName(), (now - lastTick + 500) / 1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// lastTick moves on even when the lookup threw, so the next report covers only its own
			// interval.
			lastTick = now;
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!running) {
			running = true;
			lastTick = SystemClock.elapsedRealtime();
			handler.postDelayed(tick, INTERVAL);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** 应用安装完成：交给TaskMgr继续任务 */
	public static class InstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
				TaskMgr.onPkgInstalled(context, intent.getData().getSchemeSpecificPart());
			}
		}
	}
}
