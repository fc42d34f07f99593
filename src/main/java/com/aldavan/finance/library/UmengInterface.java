/*
 * Single-method callback: UmengShare.login calls it and PersonActivity.bind implements it.
 */
package com.aldavan.finance.library;

/**
 * 第三方登录取得用户资料后的回调，参数为资料的JSON
 */
public abstract class UmengInterface {
	public abstract void NativeGetWechatInfoHandler(String json);
}
