/*
 * Splash screen that decides where a launch goes. With no stored uid it first tries to register,
 * and the result code picks login, the main path or a network error. With a uid it goes to login
 * if the login flag is set, otherwise to the main path. entryMain starts three network requests at
 * once; each success sets its flag and calls startMain, which proceeds only when all three flags
 * are set, so the last request to finish starts MainActivity. A failure of the invitation or share
 * request shows a toast and closes the screen, and startMain then never proceeds.
 */
package com.aldavan.finance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.aldavan.finance.util.common.Sto;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.Const;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.util.net.OnNetRetListener;

public class WelcomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.welcome);
		
		// An empty uid marks a device that has never registered.
		if (T.isStrEmpty(NetData.getInstance().getUid(this))) { // 未注册过的用户
			NetData.getInstance().tryRegister(this, new NetAsyncTask.OnNetResultListener() {
				@Override
				public void onResult(int resultCode, String result, String errmsg) {
					// This result code sets the login flag before opening the login screen, so
					// later launches with a uid go straight to login.
					if (resultCode == Const.STATE_REG_ISREGANDBING) {
						LoginActivity.setLogin(WelcomeActivity.this, true);
						startLogin();
					} else if (resultCode != Const.STATE_REG_NETERR) {
						entryMain();
					} else {
						Toast.makeText(WelcomeActivity.this, "网络错误", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
		} else if (LoginActivity.isLogin(this)) {
			startLogin();
		} else {
			entryMain();
		}
	}
	
	/**
	 * Starts login in a new task and closes the splash so back does not return to it.
	 */
	final void startLogin() {
    	Intent it = new Intent();
    	it.setClass(this, LoginActivity.class);
    	it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(it);
    	
    	finish();
    }
	
	/**
	 * One completion flag per request started in entryMain; startMain reads all three.
	 */
	boolean task1 = false;
	boolean task2 = false;
	boolean task3 = false;
	/**
	 * Safe to call from each callback in any order; calls before all three flags are set do
	 * nothing.
	 */
	final void startMain() {
		if (task1 && task2 && task3) {
	        // The "firstrun" flag defaults to true, so the first launch goes through
	        // GotoMainActivity with the first home URL as an extra; later launches start
	        // MainActivity in a new task without that extra.
	        Boolean isFirstRun = Sto.getInstance(this).getBoolean("firstrun", true);
            if (isFirstRun) {
                Sto.getInstance(this).putBoolean("firstrun", false);
                SecondActivity.GotoMainActivity(this, MainActivity.HOME[0]);
            } else {
                Intent it = new Intent();
    	    	it.setClass(this, MainActivity.class);
    	    	it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    	startActivity(it);
            }
	    	
	    	finish();
		}
    }
	
	/**
	 * The three requests run concurrently and their completion order is not fixed.
	 */
	final void entryMain() {
		NetData.getInstance().tryCheckGetInvitationORNewTaskEx(
				this, 0, new NetAsyncTask.OnNetResultListener() {
					@Override
					public void onResult(int resultCode, String result,
							String errmsg) {
						if (resultCode == 1) {
							NetData.getInstance().setGifData(WelcomeActivity.this, result);

							task1 = true;
							startMain();
						} else {
                            Toast.makeText(WelcomeActivity.this, "获取用户信息失败，请检查网络", Toast.LENGTH_LONG).show();
                            finish();
                        }
					}
				});

		// This flag is set on every completion, success or not, so only the other two requests can
		// stop the launch.
		NetData.getInstance().tryUpdateUserGuideTaskDetailFromNet(this, new OnNetRetListener() {
            @Override
            public void onNetEnd(Object result) {
                task2 = true;
                startMain();
            }
        });

		NetData.getInstance().getShareFromNet(this, new NetAsyncTask.OnNetResultListener() {
			@Override
			public void onResult(int resultCode, String result, String errmsg) {
                if (resultCode == 1) {
                    task3 = true;
                    startMain();
                } else {
                    Toast.makeText(WelcomeActivity.this, "网络错误，请检查网络", Toast.LENGTH_LONG).show();
                    finish();
                }
			}
		});
	}
}
