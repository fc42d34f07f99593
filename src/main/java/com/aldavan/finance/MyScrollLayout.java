/*
 * Wraps the listener given to SetOnViewChangeListener in an ILinearScrollCallback and passes each
 * reported screen index straight to OnViewChange.
 */
package com.aldavan.finance;

import android.content.Context;
import android.util.AttributeSet;

import com.aldavan.finance.util.ui.ILinearScrollCallback;
import com.aldavan.finance.util.ui.LinearScrollView;

/**
 * MainActivity's pager: a LinearScrollView that reports the current page to an OnViewChangeListener.
 */
public class MyScrollLayout extends LinearScrollView {
	public MyScrollLayout(Context context) {
		super(context);
	}

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetOnViewChangeListener(final OnViewChangeListener listener) {
		setOnScrollCallback(new ILinearScrollCallback() {
			@Override
			public void LinearScrollCallback(int currentScreen) {
				// The listener is captured here, so a null listener fails only when the first
				// scroll is reported.
				listener.OnViewChange(currentScreen);
			}
		});
	}
}
