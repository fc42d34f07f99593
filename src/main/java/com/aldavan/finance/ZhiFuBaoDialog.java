/*
 * Shows the same zhifubao layout inside a plain dialog titled for completing the account, with no
 * button handling here.
 */
package com.aldavan.finance;

import android.app.Dialog;
import android.content.Context;

public class ZhiFuBaoDialog extends Dialog {
	
	public ZhiFuBaoDialog(Context context) {
		super(context);
		this.setContentView(R.layout.zhifubao);
		setTitle("完善支付宝");
	}
	
}
