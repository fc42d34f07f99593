/*
 * Static posts screen that inflates the mytie layout and sets the shared header through common.
 */
package com.aldavan.finance;

import android.os.Bundle;

import com.aldavan.finance.util.BaseActivity;

public class MyTieActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mytie);
		common(this, "我的贴子", null);
	}

}
