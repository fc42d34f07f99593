/*
 * Static favorites screen that inflates the myshoucang layout and sets the shared header through
 * common.
 */
package com.aldavan.finance;

import android.os.Bundle;

import com.aldavan.finance.util.BaseActivity;

public class MyShouCangActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myshoucang);
		common(this, "我的收藏", null);
	}
}
