/*
 * Downloads one URL with resume support into a temporary file in saveFolder, and renames it to the
 * final path once the whole body has been written. run calls download, which sends a Range request
 * starting at progress. download follows up to five redirects or short-body retries by recursion,
 * then streams into a RandomAccessFile. Each state change goes through callback, which must be set
 * before run, and meanwhile another thread may set STATUS_PAUSED to stop the read loop.
 */
package com.aldavan.finance.util.pdown;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownTask implements Runnable {

	public final static int STATUS_NONE = 0;
	public final static int STATUS_PENDING = 1;
	public final static int STATUS_RUNNING = 2;
	public final static int STATUS_PAUSED = 3;
	public final static int STATUS_SUCCESSFUL = 4;
	public final static int STATUS_FAILED = 5;
	/**
	 * When the recursion budget runs out, tryCount is set to this value, and the IOException
	 * handler sleeps tryCount seconds. At this value that sleep is 200 s.
	 */
	public final static int MAX_TRY_COUNT = 200;

	private String url = "";
	private String fileName = "";
	private String saveFolder;

	/**
	 * Counts the bytes already written to the temp file; it is also the start of the Range request
	 * and the seek position.
	 */
	private int progress = 0;
	private int contentLength = 0;
	private long lastmodified = 0;
	private int speed = 0;
	private ResultCallBack callback = null;
	private int tryCount = 0;
	private int state = STATUS_PENDING;

	public void setcallback(ResultCallBack callback) {
		this.callback = callback;
	}

	private int timeOut = 10000;

	private String callBackClassName;
	private String callBackFunction;
	private String extraStr;

	public String getExtraStr() {
		return extraStr;
	}

	public void setExtraStr(String extraStr) {
		this.extraStr = extraStr;
	}

	public String getCallBackClassName() {
		return callBackClassName;
	}

	public void setCallBackClassName(String callBackClassName) {
		this.callBackClassName = callBackClassName;
	}

	public String getCallBackFunction() {
		return callBackFunction;
	}

	public void setCallBackFunction(String str) {
		this.callBackFunction = str;
	}

	private String msg = "";

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getTryCount() {
		return tryCount;
	}

	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSaveFolder() {
		return saveFolder;
	}

	public void setSaveFolder(String saveFolder) {
		this.saveFolder = saveFolder;
	}

	public String getPath() {
		return saveFolder + "/" + fileName;
	}

	public String getTempPath() {
		// The temporary name is the numeric hashCode of fileName, which can be negative, for
		// example dir/-12345.
		return saveFolder + "/" + fileName.hashCode();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public long getLastmodified() {
		return lastmodified;
	}

	public void setLastmodified(long lastmodified) {
		this.lastmodified = lastmodified;
	}

	private int getSpeed() {
		return speed;
	}

	private void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public DownTask(String url, String dir, String name, String className, String function, String extraStr) {

		this.setUrl(url);
		setFileName(name);
		setSaveFolder(dir);
		setCallBackClassName(className);
		setCallBackFunction(function);
		setExtraStr(extraStr);
	}

	public DownTask() {

	}

	@Override
	public void run() {
		// Allows five more recursive attempts on top of the first.
		download(5);
	}

	/***
	 * 更新当前状态，并通知
	 * 
	 * @param msg
	 * @param state
	 */
	private void updateState(String msg, int state) {
		setMsg(msg);
		setState(state);
		callback.onResult(this);
	}

	/***
	 * 1 初始化连接
	 * 
	 * @return
	 * @throws IOException
	 */
	private HttpURLConnection initConnection() throws IOException {
		URL url = new URL(getUrl());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(timeOut);
		conn.setReadTimeout(timeOut);
		// With progress 0 this asks for the whole file; with progress 400 it sends "bytes=400-".
		conn.setRequestProperty("RANGE", "bytes=" + getProgress() + "-");
		conn.connect();
		return conn;
	}

	/***
	 * 准备本地文件
	 * 
	 * @param contentLength
	 * @param lastmodified
	 * @return
	 * @throws IOException
	 */
	private RandomAccessFile prepareFile(int contentLength, long lastmodified) throws IOException {
		try {
			File tmp = new File(getPath());
			if (!tmp.getParentFile().exists()) {
				tmp.getParentFile().mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Mode "rwd" writes content to storage synchronously. The seek makes a resumed download
		// continue where it stopped.
		RandomAccessFile raf = new RandomAccessFile(getTempPath(), "rwd");
		raf.seek(getProgress());

		// On a fresh start the file is preallocated, and the length and Last-Modified values are
		// recorded to check later resumes.
		if (getProgress() == 0) {
			raf.setLength(contentLength);
			setContentLength(contentLength);
			setLastmodified(lastmodified);
		}

		return raf;
	}

	private static final String TAG = "DownloadUtil";

	private byte[] buffer = new byte[1024 * 4];
	private long startTime = 0;
	private int startPos = 0;
	private int readLen = -1;

	/***
	 * 更新当前速度
	 */
	private void execSpeed() {
		long endTime = System.currentTimeMillis();

		if ((endTime - startTime) >= 1000) {
			// Only the byte delta is scaled, not the elapsed time. For example, 2048 new bytes
			// give a speed of 2000.
			setSpeed((getProgress() - startPos) * 1000 / 1024);

			startPos = getProgress();
			startTime = endTime;
			// Reports progress while reading, at most once per elapsed second.
			callback.onResult(this);
		}
	}

	/***
	 * 重设循环数据
	 */
	private void resetValue() {
		readLen = -1;
		startTime = System.currentTimeMillis();
		startPos = getProgress();
	}

	private void download(int maxTryCnt) {
		HttpURLConnection conn = null;
		RandomAccessFile raf = null;
		try {
			conn = initConnection();
			int code = conn.getResponseCode();
			Log.v(TAG, "download()" + "code=" + code + "  contentLength=" + conn.getContentLength() + " last:" + conn.getLastModified() + ";maxTryCnt:" + maxTryCnt);

			if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM) {
				// A redirect the connection did not follow itself (such as to another protocol)
				// is taken from its Location header for this run; the queue's row is keyed by the
				// url, so the url is put back afterwards.
				String from = getUrl();
				setUrl(new URL(conn.getURL(), conn.getHeaderField("Location")).toString());
				callback.onResult(this);

				if (maxTryCnt > 0) {
					download(maxTryCnt - 1);
				} else {
					setTryCount(MAX_TRY_COUNT);
					updateState("下载异常", STATUS_PENDING);
				}
				setUrl(from);
				return;
			}

			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				// A resume is valid only if the server's length equals the stored length minus
				// progress and Last-Modified is unchanged. For example, stored 1000 with progress
				// 400 needs 600. Otherwise progress drops to 0 and the method returns without a
				// callback.
				if (getProgress() > 0 && (conn.getContentLength() != getContentLength() - getProgress() || getLastmodified() != conn.getLastModified())) {
					setProgress(0);
					return;
				}

				// Bodies under 10 bytes, including an unknown length of -1, count as failures and
				// use up the retry budget.
				if (conn.getContentLength() < 10) {
					if (maxTryCnt > 0) {
						download(maxTryCnt - 1);
					} else {
						setTryCount(MAX_TRY_COUNT);
						updateState("下载异常", STATUS_PENDING);
					}
					return;
				}

				raf = prepareFile(conn.getContentLength(), conn.getLastModified());
				InputStream is = conn.getInputStream();
				resetValue();
				updateState("正在下载", STATUS_RUNNING);
				while ((readLen = is.read(buffer)) != -1) {
					raf.write(buffer, 0, readLen);
					setProgress(getProgress() + readLen);
					execSpeed();

					// Another thread pauses the task with setState(STATUS_PAUSED); the loop checks
					// for it after each buffer.
					if (getState() == STATUS_PAUSED) {
						updateState("下载暂停", STATUS_PAUSED);
						return;
					}
				}

				callback.onResult(this);
				// The task succeeds only when progress exactly equals the recorded length;
				// otherwise it returns to pending so a later run can resume.
				if (getContentLength() > 0
						&& getProgress() == getContentLength()) {
					File tmp = new File(getTempPath());
					File dst = new File(getPath());
					boolean isRename = tmp.renameTo(dst);
					Log.v(TAG, "download()" + "-" + dst.getPath());
					Log.v(TAG, "download()" + "-" + tmp.getPath() + ":"
							+ isRename);

					// Runs chmod through the shell, which also blocks for 2 s.
					chmod(getPath(), "755");
					updateState(isRename ? "下载成功" : "下载异常", isRename ? STATUS_SUCCESSFUL : STATUS_PENDING);
				} else {
					updateState("等待下载", STATUS_PENDING);
				}
			}
		} catch (IOException e) {
			Log.v(TAG, "download()" + "Down Exception:" + "getTryCount="
					+ getTryCount());
			updateState("下载异常", STATUS_PENDING);

			try {
				// Backs off for tryCount seconds before this run ends, so a task at MAX_TRY_COUNT
				// waits 200 s.
				Thread.sleep(getTryCount() * 1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} finally {

			try {
				if (raf != null) {
					raf.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {

			}
		}
	}

	private void chmod(String path, String cmd) {
		try {
			String command;

			command = "chmod " + cmd + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
			Thread.sleep(2000);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called on the thread that runs the task, with the task itself as its argument.
	 */
	public interface ResultCallBack {
		public void onResult(DownTask dt);
	}
}
