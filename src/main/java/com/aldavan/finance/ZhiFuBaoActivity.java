/*
 * Lets the user enter a name and an account and submit them with the top-bar right button. The
 * click handler checks both fields, sends them through NetData.tryUpdateZhifubaoInfo, and on
 * TaskRes.RET_OK stores the account locally, shows a pending-review toast and closes the screen.
 */
package com.aldavan.finance;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.aldavan.finance.util.BaseActivity;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.util.net.TaskRes;

public class ZhiFuBaoActivity extends BaseActivity {
	EditText zhifubao_name_edittext, zhifubao_account_edittext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhifubao);
		common(this, "支付宝", "保存");
		zhifubao_name_edittext = (EditText) findViewById(R.id.zhifubao_name_edittext);
		zhifubao_account_edittext = (EditText) findViewById(R.id.zhifubao_account_edittext);
		
		top_rightbotton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = zhifubao_name_edittext.getText().toString();
				final String account = zhifubao_account_edittext.getText().toString();
				// Both fields must be non-empty by T.isStrEmpty before any request is sent;
				// otherwise only a check-input toast appears.
				if (!T.isStrEmpty(name) && !T.isStrEmpty(account)) {
					NetData.getInstance().tryUpdateZhifubaoInfo(act, name, account, 
							new NetAsyncTask.OnNetResultListener() {
						@Override
						public void onResult(int succ, String result, String msg) {
							// The account is stored locally only after the server reports RET_OK;
							// any other code leaves the stored value unchanged and keeps the
							// screen open.
							if(succ == TaskRes.RET_OK){
								NetData.getInstance().setZhifubaoAccount(act, account);
								Toast.makeText(act, "提交成功，请等待客户审核", Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(act, "提交失败", Toast.LENGTH_LONG).show();
							}
						}});
				} else {
					Toast.makeText(act, "请检查输入！", Toast.LENGTH_LONG).show();
				}
			}
			
		});
		
	}
}
