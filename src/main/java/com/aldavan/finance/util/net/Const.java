/*
 * Shared constants: reply field keys, handler message codes, share target names, stored-value
 * keys, and two families of int state codes. Interface fields such as TAG are implicitly public,
 * static and final even without the modifiers.
 */
package com.aldavan.finance.util.net;

public interface Const {
	String TAG = "FINANCE";

	// 登陆成功，后台返回的数据关键字
	public static final String ISREGISTER = "IsRegister";
	public static final String DATA = "data";
	public static final String ACTION_UPDATEHEADIMG = "updateHeadImg";
	public static final String STATUS = "status";
	public static final String UID = "uid";
	public static final String TASKSTATE = "taskState";
	public static final String unReadMessage = "message";
	public static final String TUIJIANTASKLIST = "TUIJIANTASKLIST";

	/**
	 * The handler message codes run from 0 to 7 with no gaps, so each code names one distinct
	 * message.
	 */
	public static final int MSG_UPDATE_LIST = 0;
	public static final int MSG_DISMISS = 1;
	public static final int MSG_BACK_PRESSED = 2;
	public static final int MSG_TOAST = 3;
	public static final int MSG_DISMISS_PROG = 4;
	public static final int MSG_SHOW_RETRY = 5;
	public static final int MSG_LOADING_OK = 6;
	public static final int MSG_DIALOG_SET_NET = 7;

	public static final String MEDIA_WECHAT = "wechat";
	public static final String MEDIA_CIRCLE = "circle";
	public static final String MEDIA_QQ = "qq";
	public static final String MEDIA_QZONE = "qzone";
	public static final String MEDIA_SINA = "sina";

	public static final String FIRSTGUIDE_DETAIL = "FIRSTGUIDE_DETAIL";
	public static final String FIRSTGIFDATA = "FIRSTGIFDATA";
	public static final String MSG = "msg";
	public static final String PWD = "pwd";
	public static final String PHONE = "PHONE";

	/**
	 * A single declaration that defines two separate constants.
	 */
	public static final String MONEY = "money",INTEGRAL="integral";
	public static final String APPRENTICE = "apprentice";

	/**
	 * The two state families reuse the same numbers (-1 and 0 appear in both), so a bare int
	 * cannot show which family it came from.
	 */
	public static final int STATE_NETERR = -1; // 绑定或登陆时的异常情况
	public static final int STATE_FAILORERR = 0; // 失败，或异常，及数据未取得
	public static final int STATE_DONE = 1; // 完成
	public static final int STATE_USEINIT = 2; // 使用默认数据
	public static final int STATE_REG_NETERR = -1; // 绑定或登陆时的异常情况
	public static final int STATE_REG_NOREG = 0; // 未注册未绑定
	public static final int STATE_REG_ISREGNOBING = 1; // 手机已注册, 未绑定提现
	public static final int STATE_REG_ISREGANDBING = 2; // 已注册且已绑定
	public static final int STATE_REG_HASUID = 3; // 注册失败,已经有UID

}
