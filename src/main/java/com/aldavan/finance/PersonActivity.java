/*
 * Shows and edits the user's profile, reading each value from the NetData singleton. onCreate
 * wires the nickname save button, three rows that open the phone, password and Alipay screens, and
 * three rows that bind WeChat, QQ or Sina through UmengShare. onResume calls refresh, so values
 * changed on a child screen appear on return; a successful platform bind calls refresh directly.
 * Platform sign-in results arrive through onActivityResult, which forwards them to UmengShare.
 */
package com.aldavan.finance;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldavan.finance.library.UmengInterface;
import com.aldavan.finance.library.UmengShare;
import com.aldavan.finance.util.BaseActivity;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.util.net.TaskRes;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Personal page: head image, nickname, and the bound phone, Alipay and third-party accounts.
 */
public class PersonActivity extends BaseActivity {
	EditText person_nicheng;
	TextView person_phone, person_zhifubao, person_wechat, person_qq, person_sina;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person);
		common(this, "个人信息", null);

		person_nicheng = (EditText) findViewById(R.id.person_nicheng);
		person_phone = (TextView) findViewById(R.id.person_phone);
		person_zhifubao = (TextView) findViewById(R.id.person_zhifubao);
		person_wechat = (TextView) findViewById(R.id.person_wechat);
		person_qq = (TextView) findViewById(R.id.person_qq);
		person_sina = (TextView) findViewById(R.id.person_sina);

		person_nicheng.setText(NetData.getInstance().getNicheng(act));
		// The hint, showing the user's ID, is visible only while the nickname field is empty.
		person_nicheng.setHint("ID:" + NetData.getInstance().getUid(act));
		findViewById(R.id.person_nicheng_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String nicheng = person_nicheng.getText().toString();
				NetData.getInstance().tryUpdateNicheng(act, nicheng, new NetAsyncTask.OnNetResultListener() {
					@Override
					public void onResult(int code, String result, String errCode) {
						if (code == TaskRes.RET_OK) {
							// The nickname is stored locally only after RET_OK, so a failed save
							// leaves the stored value unchanged.
							NetData.getInstance().setNicheng(act, nicheng);
							Toast.makeText(act, "修改成功", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(act, "修改失败", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});

		// No title extra is passed, so BingPhoneOrModifypwdActivity runs its bind-phone flow
		// rather than the reset.
		open(R.id.person_phone_layout, BingPhoneOrModifypwdActivity.class);
		open(R.id.person_pwd_layout, ModifyPwdActivity.class);
		open(R.id.person_zhifubao_layout, ZhiFuBaoActivity.class);
		bind(R.id.person_wechat_layout, SHARE_MEDIA.WEIXIN);
		bind(R.id.person_qq_layout, SHARE_MEDIA.QQ);
		bind(R.id.person_sina_layout, SHARE_MEDIA.SINA);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * Reloads the head image and bound accounts from NetData; with no stored head image the view
	 * keeps whatever it showed before.
	 */
	final void refresh() {
		NetData d = NetData.getInstance();
		Bitmap head = d.getHeadImg(act);
		if (head != null) {
			((ImageView) findViewById(R.id.person_head)).setImageBitmap(head);
		}
		person_phone.setText(orNone(d.getPhone(act)));
		person_zhifubao.setText(orNone(d.getZhifubaoAccount(act)));
		person_wechat.setText(orNone(d.getWechat(act)));
		person_qq.setText(orNone(d.getQQ(act)));
		person_sina.setText(orNone(d.getSina(act)));
	}

	static String orNone(String s) {
		// Null or empty values show "未绑定" instead of a blank.
		return T.isStrEmpty(s) ? "未绑定" : s;
	}

	/**
	 * Uses the stored platform profile's nickname, and treats a null profile as unbound.
	 */
	static String orNone(MediaBean b) {
		return orNone(b == null ? null : b.getNickName());
	}

	final void open(int id, final Class<?> cls) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(act, cls));
			}
		});
	}

	/**
	 * Signs in with the platform, sends the profile to the server and stores it once the server agrees.
	 */
	final void bind(int id, final SHARE_MEDIA media) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengShare.getInstance(act).login(act, media, new UmengInterface() {
					@Override
					public void NativeGetWechatInfoHandler(String json) {
						final NetData d = NetData.getInstance();
						// The parser is chosen by platform; any media other than WeChat and QQ is
						// treated as Sina.
						final MediaBean b = media == SHARE_MEDIA.WEIXIN ? d.parseWeChat(json)
								: media == SHARE_MEDIA.QQ ? d.parseQQ(json) : d.parseSina(json);
						NetAsyncTask.OnNetResultListener l = new NetAsyncTask.OnNetResultListener() {
							@Override
							public void onResult(int code, String result, String errCode) {
								// The toast shows for both outcomes, but the profile is kept and
								// the page refreshed only on RET_OK.
								Toast.makeText(act, code == TaskRes.RET_OK ? "绑定成功" : "绑定失败", Toast.LENGTH_LONG).show();
								if (code != TaskRes.RET_OK) {
									return;
								}
								if (media == SHARE_MEDIA.WEIXIN) {
									d.setWechat(act, b);
								} else if (media == SHARE_MEDIA.QQ) {
									d.setQQ(act, b);
								} else {
									d.setSina(act, b);
								}
								refresh();
							}
						};
						// The same three-way choice picks the server update, so parse, upload and
						// store all use one platform for a given media.
						if (media == SHARE_MEDIA.WEIXIN) {
							d.tryUpdateWeixinInfo(act, b, l);
						} else if (media == SHARE_MEDIA.QQ) {
							d.tryUpdateQQInfo(act, b, l);
						} else {
							d.tryUpdateSinaInfo(act, b, l);
						}
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The platform login started in bind delivers its result through this forwarding to
		// UMShareAPI.
		UmengShare.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
	}
}
