package com.aldavan.finance.util.net;

/**
 * Result codes that NetData reports to its listeners; RET_OK is the 1 that callers check.
 */
public class TaskRes {
	public static final int RET_OK = 1;
	public static final int RET_NET_ERR = -1;
	public static final int RET_DATA_ERR = -2;
	public static final int RET_ERR_OTHER = -3;
}
