/*
 * ModifyPwdActivity lets the user change their password. A button click reads the old, new and
 * repeated new password, rejects any empty field or a mismatch between the two new entries with a
 * toast, and only then sends the change through NetData.tryModifyPwd. The request's callback
 * decides the outcome: code 1 shows success and closes the screen, any other code shows failure
 * and leaves it open.
 */
package com.aldavan.finance;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.aldavan.finance.util.BaseActivity;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;

public class ModifyPwdActivity extends BaseActivity{
	
	EditText modifypwd_oldpwd_edittext;
	EditText modifypwd_newpwd_edittext;
	EditText modifypwd_newpwd2_edittext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifypwd);
		

		
		common(this, "修改密码",null);
		
		modifypwd_oldpwd_edittext = (EditText) findViewById(R.id.modifypwd_oldpwd_edittext);
		modifypwd_newpwd_edittext = (EditText) findViewById(R.id.modifypwd_newpwd_edittext);
		modifypwd_newpwd2_edittext = (EditText) findViewById(R.id.modifypwd_newpwd2_edittext);
		
		Button modifypwd_button = (Button) findViewById(R.id.modifypwd_button);
		modifypwd_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The fields are read at click time, so edits made after an earlier failed attempt
				// are used.
				final String oldpwd = modifypwd_oldpwd_edittext.getText().toString();
				final String newpwd = modifypwd_newpwd_edittext.getText().toString();
				final String newpwd2 = modifypwd_newpwd2_edittext.getText().toString();
				
				if(T.isStrEmpty(newpwd) || 
						T.isStrEmpty(newpwd2) ||
						T.isStrEmpty(oldpwd)) {
					Toast.makeText(ModifyPwdActivity.this, "输入错误", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Exact, case-sensitive comparison; the old password is not checked against the
				// new one here.
				if(!newpwd.equals(newpwd2)) {
					Toast.makeText(ModifyPwdActivity.this, "新密码不一致", Toast.LENGTH_LONG).show();
					return;
				}
				
				
				NetData.getInstance().tryModifyPwd(ModifyPwdActivity.this, oldpwd, newpwd, new NetAsyncTask.OnNetResultListener() {

					@Override
					public void onResult(int code, String result,
							String errCode) {
						// Only code 1 counts as success; result and errCode are ignored, and on
						// failure the screen stays open so the user can retry.
						if(code == 1) {
							Toast.makeText(ModifyPwdActivity.this, "密码修改成功", Toast.LENGTH_LONG).show();
							ModifyPwdActivity.this.finish();
						} else {
							Toast.makeText(ModifyPwdActivity.this, "密码修改失败", Toast.LENGTH_LONG).show();
						}
					}
				});
				
			}
			
		});
		
	}
}
