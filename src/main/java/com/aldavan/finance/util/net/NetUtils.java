/*
 * Blocking HTTP helpers built on HttpURLConnection. GET and POST retry up to a given count and
 * return the full body only on HTTP 200, otherwise null. Each call writes its outcome to the
 * shared static ErrCode, which callers read afterwards with getErrCode. download saves a GET body
 * to a file.
 */
package com.aldavan.finance.util.net;

import com.aldavan.finance.util.common.LOG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class NetUtils {

	/**
	 * Both values go out as request headers on every POST, so initData must run before the first
	 * request.
	 */
	public static String versionValue = "f";
	private static String clientValue = "f";

	public static void initData(String versionValaue, String clientValue) {
		NetUtils.versionValue = versionValaue;
		NetUtils.clientValue = clientValue;
	}

	public static byte[] httpGetter(String strUrl) {
		// Makes one attempt with a 30 s connect and read timeout.
		return httpGetter(strUrl, 1, 30000);
	}

	public static byte[] httpGetter(String strUrl, int timeOutMillis) {
		return httpGetter(strUrl, 1, timeOutMillis);
	}

	/**
	 * Holds the outcome of the most recent GET or POST, whichever thread made it: "OK", the HTTP
	 * status as text, or an exception name followed by the step reached.
	 */
	private static String ErrCode = null;

	/**
	 * 得到错误值
	 * 
	 * @return
	 */
	public static String getErrCode() {
		return ErrCode;
	}

	public static boolean download(final String fileName, final String strUrl, final int retryCount) {
		boolean isSuccess = false;
		try {
			// A path with no parent directory makes getParentFile return null; the resulting
			// exception is caught and the method returns false.
			File file = new File(fileName).getParentFile();

			if (!(file.exists() && file.isDirectory()))
				if (!file.mkdirs())
					throw new IOException("mkdirs failed.");
			// The file is opened only once the bytes are here, so a failed fetch leaves it as it was.
			final byte[] bt = NetUtils.httpGetter(strUrl, retryCount, 210000);
			if (bt != null) {
				FileOutputStream output = new FileOutputStream(fileName, false);
				try {
					output.write(bt, 0, bt.length);
					output.flush();
				} finally {
					output.close();
				}
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * Example with retryCount 3: a 404 sets ErrCode to "404", sleeps for DELAY and tries again; an
	 * IOException thrown by getResponseCode sets "IOException6" and retries with no sleep. After
	 * three failed attempts the method returns null.
	 */
	public static byte[] httpGetter(String strUrl, int retryCount, int timeOutMillis) {
		// step marks how far the request got; it is reported in ErrCode
		int step = 0;
		int attempt = 0;
		byte[] bt = null;
		ErrCode = "OK";

		while (attempt < retryCount) {
			attempt++;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(strUrl);
				step = 1;

				connection = (HttpURLConnection) url.openConnection();
				step = 2;
				connection.setConnectTimeout(timeOutMillis);
				step = 3;
				connection.setReadTimeout(timeOutMillis);
				step = 5;
				connection.connect();
				step = 6;
				int code = connection.getResponseCode();
				step = 7;
				// Only 200 counts as success; any other status, including other 2xx codes, is
				// retried.
				if (code == HttpURLConnection.HTTP_OK) {
					final InputStream in = connection.getInputStream();
					step = 8;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					step = 9;
					byte[] buffer = new byte[1024 * 4];
					int n = 0;
					while (-1 != (n = in.read(buffer))) {
						baos.write(buffer, 0, n);
					}
					step = 10;
					bt = baos.toByteArray();
					step = 11;
					baos.close();
					step = 12;
					in.close();
					ErrCode = "OK";
					break;
				} else {
					ErrCode = "" + code;
					step = 15;

					try {
						// An interrupt restores the interrupt flag and stops further attempts.
						Thread.sleep(DELAY);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			} catch (MalformedURLException e) {

				ErrCode = "MalformedURLException" + step;

			} catch (IOException e) {
				ErrCode = "IOException" + step;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}
		return bt;
	}

	public final static int DELAY = 200;
	final static int MAX_ARR_SIZE = 1024 * 11;

	public static byte[] httpPostter(String url, byte[] body, int timeoutmillis) {
		// Makes five attempts.
		return httpPostter(url, body, 5, timeoutmillis);
	}

	public static byte[] httpPostter(String url, byte[] body, int retryCount, int timeoutmillis) {
		byte[] bt = null;
		int attempt = 0;
		ErrCode = "OK";
		while (attempt < retryCount) {
			attempt++;
			// step marks how far the request got; it is reported in ErrCode
			int step = 1;
			HttpURLConnection connection = null;
			try {
				URL urlReq = new URL(url);
				step = 2;

				connection = (HttpURLConnection) urlReq.openConnection();
				step = 3;
				connection.setDoInput(true);
				step = 4;
				// setDoOutput must be true before getOutputStream can send the body.
				connection.setDoOutput(true);
				step = 5;

				connection.setConnectTimeout(timeoutmillis);
				step = 6;
				connection.setReadTimeout(timeoutmillis);
				step = 7;
				connection.setRequestMethod("POST");
				step = 8;
				connection.setRequestProperty("version", versionValue);
				step = 9;
				connection.setRequestProperty("clientname", clientValue);
				step = 10;
				connection.connect();
				step = 11;
				OutputStream outputStream = connection.getOutputStream();
				step = 12;
				outputStream.write(body);
				step = 13;
				outputStream.flush();
				step = 14;

				// The response is read only after the whole body has been flushed.
				int code = connection.getResponseCode();
				step = 15;
				if (code == HttpURLConnection.HTTP_OK) {
					step = 16;
					InputStream in = connection.getInputStream();
					step = 17;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					step = 18;
					byte[] buffer = new byte[1024 * 400];
					step = 19;
					int n = 0;
					while (-1 != (n = in.read(buffer))) {
						baos.write(buffer, 0, n);
					}
					step = 20;
					bt = baos.toByteArray();
					step = 21;
					baos.close();
					step = 22;
					in.close();
					step = 23;
					outputStream.close();
					ErrCode = "OK";
					break;
				} else {
					LOG.v("httpPostter-" + code);
					ErrCode = "" + code;
					connection.disconnect();
					step = 25;
					try {
						Thread.sleep(DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						break;
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				LOG.v("httpPostter-" + step + e.getMessage());
				ErrCode = "MalformedURLException" + step;
			} catch (IOException e) {

				e.printStackTrace();
				ErrCode = "IOException" + step;
				LOG.v("httpPostter-" + step + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				LOG.v("httpPostter-" + e.getMessage());
			} finally {
				if (connection != null)
					connection.disconnect();
			}

		}

		return bt;
	}

	public static String GetInetAddress(String host) {
		String IPAddress = "";
		try {
			IPAddress = InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Returns an empty string when the host cannot be resolved.
		return IPAddress;
	}
}
