/*
 * A single callback for network tasks: NetAsyncTask passes it a String, NetGetAsync a byte array,
 * and either passes null on failure.
 */
package com.aldavan.finance.util.net;

/***
 * 网络请求返回
 */
public interface OnNetRetListener {

	public void onNetEnd(Object sender);
}
