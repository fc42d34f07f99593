/*
 * Sends user feedback through NetData.feedback. The contact is sent even when empty, but empty
 * content is refused with a toast before any request. On RET_OK the screen toasts success and
 * closes; any other code toasts failure and keeps the typed text for another try.
 */
package com.aldavan.finance;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.aldavan.finance.util.BaseActivity;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.FeedbackRes;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;

/**
 * Feedback form: an optional contact and the required content.
 */
public class SettingsYjActivity extends BaseActivity {
	EditText settings_yj_contact, settings_yj_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_yj);
		common(this, "意见反馈", null);
		settings_yj_contact = (EditText) findViewById(R.id.settings_yj_contact);
		settings_yj_content = (EditText) findViewById(R.id.settings_yj_content);

		findViewById(R.id.settings_yj_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String contact = settings_yj_contact.getText().toString();
				String content = settings_yj_content.getText().toString();
				if (T.isStrEmpty(content)) {
					Toast.makeText(act, "请输入反馈内容", Toast.LENGTH_LONG).show();
					return;
				}
				NetData.getInstance().feedback(act, contact, content, new NetAsyncTask.OnNetResultListener() {
					@Override
					public void onResult(int code, String result, String errCode) {
						// FeedbackRes declares no members, so this RET_OK is the one inherited
						// from TaskRes.
						if (code == FeedbackRes.RET_OK) {
							Toast.makeText(act, "提交成功", Toast.LENGTH_LONG).show();
							// The toast was queued before finish, and a toast outlives the
							// activity that showed it.
							finish();
						} else {
							Toast.makeText(act, "提交失败", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}
}
