/*
 * Fetches params[0] with one 30 s attempt on a background thread, then passes the bytes, or null
 * on failure, to the listener on the UI thread.
 */
package com.aldavan.finance.util.net;

import android.os.AsyncTask;

public class NetGetAsync extends AsyncTask<String, Void, byte[]> {

	private OnNetRetListener listener;

	public NetGetAsync(OnNetRetListener listener) {
		this.listener = listener;
	}

	@Override
	protected byte[] doInBackground(String... params) {

		return NetUtils.httpGetter(params[0]);
	}

	@Override
	protected void onPostExecute(byte[] result) {
		super.onPostExecute(result);
		listener.onNetEnd(result);
	}
}
