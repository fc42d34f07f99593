/*
 * Login result type adding two codes, -2 and -3, to TaskRes.
 */
package com.aldavan.finance.util.net;

public class LoginRes extends TaskRes {
	public static final int RET_PARE_ERR = -2;
	public static final int RET_PWD_ERR = -3;
}
