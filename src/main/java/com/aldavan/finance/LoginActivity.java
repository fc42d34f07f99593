/*
 * Login screen offering phone-and-password login and three social logins. Each one ends in a
 * NetData request whose listener opens MainActivity on LoginRes.RET_OK and shows a toast
 * otherwise. Social buttons go through UmengShare, parse the returned string with the matching
 * NetData parser and pass the union id to login. Success clears the boolean stored under this
 * class's simple name. Back needs two presses within two seconds to exit the process.
 */
package com.aldavan.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.aldavan.finance.library.UmengInterface;
import com.aldavan.finance.library.UmengShare;
import com.aldavan.finance.util.BaseActivity;
import com.aldavan.finance.util.common.LOG;
import com.aldavan.finance.util.common.Sto;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.LoginRes;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class LoginActivity extends BaseActivity {
	/**
	 * Stored flag keyed by this class's simple name, true while the device must log in at start-up;
	 * it defaults to false when nothing has been saved.
	 */
	public static boolean isLogin(Context context) {
		return Sto.getInstance(context).getBoolean(LoginActivity.class.getSimpleName(), false);
	}
	public static void setLogin(Context context, boolean needLogin) {
		Sto.getInstance(context).putBoolean(LoginActivity.class.getSimpleName(), needLogin);
	}
	
	EditText login_phone, login_pwd;
	
	/**
	 * Shared by the three social buttons: type names the provider and openid is the union id
	 * parsed from its reply. On success it starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which
	 * removes activities stacked above an existing MainActivity, finishes this screen and then
	 * clears the stored flag. On failure it shows a fixed message and does not use msg.
	 */
	final void login(String type, String openid) {
		NetData.getInstance().loginOther(act, type, openid, new NetAsyncTask.OnNetResultListener() {
			@Override
			public void onResult(int success, String result, String msg) {
				if (success == LoginRes.RET_OK) { // 登录成功
					Toast.makeText(act, "登录成功", Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					// Clears the mark that sends this device to login at start-up; isLogin reads
					// that same key.
					setLogin(LoginActivity.this, false);
				} else { // 登录失败
					Toast.makeText(act, "登录失败", Toast.LENGTH_LONG).show();
				}
			}
		});

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		common(this, "登录", null, false);
		top_webpageback.setVisibility(View.GONE);
		
		findViewById(R.id.login_wechat_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each provider reply is parsed by its own NetData method, but all three callbacks
				// use the same UmengInterface method and pass getUnionid to login.
				UmengShare.getInstance(act).login(act, SHARE_MEDIA.WEIXIN, new UmengInterface() {
					@Override
					public void NativeGetWechatInfoHandler(String map) {
						LOG.v("PersonActivity-WEIXIN:" + map);
						MediaBean b = NetData.getInstance().parseWeChat(map);
						login("wechat", b.getUnionid());
					}
				});
			}
		});
		
		findViewById(R.id.login_sina_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengShare.getInstance(act).login(act, SHARE_MEDIA.SINA, new UmengInterface() {
					@Override
					public void NativeGetWechatInfoHandler(String map) {
						LOG.v("PersonActivity-SINA:" + map);
						MediaBean b = NetData.getInstance().parseSina(map);
						login("sina", b.getUnionid());
					}
				});
			}
		});
		
		findViewById(R.id.login_qq_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengShare.getInstance(act).login(act, SHARE_MEDIA.QQ, new UmengInterface() {
					@Override
					public void NativeGetWechatInfoHandler(String map) {
						LOG.v("PersonActivity-QQ:" + map);
						MediaBean b = NetData.getInstance().parseQQ(map);
						login("qq", b.getUnionid());
					}
				});
			}
		});
		
		login_phone = (EditText) findViewById(R.id.login_phone);
		login_pwd = (EditText) findViewById(R.id.login_pwd);
		findViewById(R.id.login_botton_l).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: empty phone, malformed phone, empty password. The network
				// request is sent only when all pass, and the password is read only after the
				// phone is accepted.
				final String phone = login_phone.getText().toString();
				if (T.isStrEmpty(phone)) {
					Toast.makeText(LoginActivity.this.act, "电话号码为空", Toast.LENGTH_LONG).show();
				} else if (!T.isMobileNO(phone)) {
					Toast.makeText(LoginActivity.this.act, "手机号码输入错误", Toast.LENGTH_LONG).show();
				} else {
					final String pwd = login_pwd.getText().toString();
					if (T.isStrEmpty(pwd)) {
						Toast.makeText(LoginActivity.this.act, "登录密码为空",
								Toast.LENGTH_LONG).show();
					} else {
				
						NetData.getInstance().login(LoginActivity.this.act, phone, pwd,
								new NetAsyncTask.OnNetResultListener() {
									@Override
									public void onResult(int success, String jsonString,
											String msg) {
										// Unlike the social path, the flag is cleared before
										// MainActivity starts, and this activity is not finished.
										if (success == LoginRes.RET_OK) { // 登录成功
											setLogin(LoginActivity.this, false);
											Toast.makeText(LoginActivity.this.act,
												"登录成功", Toast.LENGTH_LONG).show();
		
											Intent intent = new Intent();
											intent.setClass(LoginActivity.this, MainActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											LoginActivity.this.startActivity(intent);
										} else { // 登录失败
											// Uses the server's msg when present, falling back to
											// a generic failure text.
											if (T.isStrEmpty(msg)) {
												Toast.makeText(LoginActivity.this.act,
														"登录失败", Toast.LENGTH_LONG).show();
											} else {
												Toast.makeText(LoginActivity.this.act,
														msg, Toast.LENGTH_LONG).show();
											}
										}
									}
								});
					
					}
				}
			}
		});
		
		findViewById(R.id.login_forgetpwd).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, BingPhoneOrModifypwdActivity.class);
				Bundle b = new Bundle();
				b.putString("title", "忘记密码");
				intent.putExtras(b);
				LoginActivity.this.startActivity(intent);
			}
		});
	}
	
	/**
	 * Time of the last back press that showed the exit hint. Its initial 0 means the first press
	 * always shows the hint, because currentTimeMillis is far above 2000.
	 */
	private long mPressedTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu is consumed and returns true; back is routed to onBackPressed and returns false;
		// other keys go to the default handling.
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// 比较两次按键时间差
		if ((now - mPressedTime) > 2000) {
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mPressedTime = now;
		} else {
			finish();
			System.exit(0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the UmengShare instance the social buttons use, after the base
		// class has handled it.
		UmengShare.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
	}
}
