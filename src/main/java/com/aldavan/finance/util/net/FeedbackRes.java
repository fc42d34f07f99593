/*
 * Feedback result type; SettingsYjActivity compares codes with its inherited RET_OK.
 */
package com.aldavan.finance.util.net;

public class FeedbackRes extends TaskRes {
}
