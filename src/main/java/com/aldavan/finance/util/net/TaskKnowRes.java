/*
 * Adds nothing to TaskRes; it only gives the same result codes a second type.
 */
package com.aldavan.finance.util.net;

public class TaskKnowRes extends TaskRes {
}
