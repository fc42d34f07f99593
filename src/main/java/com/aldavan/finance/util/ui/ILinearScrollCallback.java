/*
 * Told the screen index each time LinearScrollView snaps, even back to the same screen.
 */
package com.aldavan.finance.util.ui;

public interface ILinearScrollCallback {
	void LinearScrollCallback(int currentScreen);
}
