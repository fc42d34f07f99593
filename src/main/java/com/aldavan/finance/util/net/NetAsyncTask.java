/*
 * Sends a POST on a background thread through NetUtils.httpPostter, which makes up to five
 * attempts with a 120 s timeout. Outside debug logging the reply text passes through
 * NetData.DeData; in debug it is used as is. The result then goes on the UI thread to whichever
 * listener the constructor received.
 */
package com.aldavan.finance.util.net;

import android.os.AsyncTask;

import com.aldavan.finance.util.common.LOG;

public class NetAsyncTask extends AsyncTask<String, Void, String> {

	public static interface OnNetResultListener {

		public void onResult(int code, final String result, final String errCode);

	}

	private OnNetRetListener listener;
	private OnNetResultListener resultListener;

	public NetAsyncTask(OnNetRetListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports code 1 with the body, or code 2 with no body when the request failed.
	 */
	public NetAsyncTask(OnNetResultListener resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	protected String doInBackground(String... params) {
		byte[] bt = null;
		String json = null;
		try {
			// params[0] is the URL and params[1] the body, encoded with the platform default
			// charset.
			bt = NetUtils.httpPostter(params[0], params[1].getBytes(), 120000);
			if (bt != null) {
				if (LOG.isDebug()) {
					json = new String(bt);
				} else
					json = NetData.DeData(new String(bt));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			if (resultListener != null) {
				// When resultListener is set it takes precedence over the other listener, and
				// errCode is always null here.
				resultListener.onResult(result != null ? 1 : 2, result, null);
			} else {
				listener.onNetEnd(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
