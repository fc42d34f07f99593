/*
 * Result type declaring nothing beyond what TaskRes already provides.
 */
package com.aldavan.finance.util.net;

public class GetIntegralForMoneyRes extends TaskRes {
}
