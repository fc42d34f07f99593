/*
 * Static messages screen that inflates the mymsg layout and sets the shared header through common.
 */
package com.aldavan.finance;

import android.os.Bundle;

import com.aldavan.finance.util.BaseActivity;

public class MyMsgActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymsg);
		common(this, "我的消息", null);
	}
}
