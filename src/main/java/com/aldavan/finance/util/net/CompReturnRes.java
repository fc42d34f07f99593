/*
 * Result type with no members of its own; everything comes from TaskRes.
 */
package com.aldavan.finance.util.net;

public class CompReturnRes extends TaskRes {
}
