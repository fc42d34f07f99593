/*
 * Client networking and local profile store for the app. It builds request payloads, posts them to
 * one endpoint, reads the JSON replies and keeps user data in Sto. Every request body comes from
 * genData, which merges device or user parameters with pairs specific to the action. That body is
 * sent as plain JSON in debug builds and as DES-encrypted, Base64, URL-encoded text otherwise.
 * Most callbacks turn the reply's {error, data} shape into result codes, and login-style replies
 * go through pareLoginData to update storage. First-guide progress is cached as JSON under
 * FIRSTGUIDE_DETAIL, and several calls fetch it again while its taskState is not 2.
 */
package com.aldavan.finance.util.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Pair;

import com.aldavan.finance.MediaBean;
import com.aldavan.finance.util.FileOrImgUtil;
import com.aldavan.finance.util.common.LOG;
import com.aldavan.finance.util.common.Sto;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.en.DES;
import com.aldavan.finance.util.net.NetAsyncTask.OnNetResultListener;
import com.aldavan.finance.util.phone.Phone;
import com.aldavan.finance.util.task.Task;
import com.aldavan.finance.util.task.TaskMgr;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants used here without qualification, such as ISREGISTER, STATE_REG_NETERR and
 * ACTION_UPDATEHEADIMG, reach this class through Const, since nothing else it extends or imports
 * statically supplies them.
 */
public class NetData implements Const {
	/**
	 * Shared instance created by getInstance; anonymous callbacks below call NetData.getInstance()
	 * and so reach this same object and its metadata cache.
	 */
	private static NetData netdata;

	/**
	 * Size passed to FileOrImgUtil.getBitmap when the head image named in a login reply is
	 * downloaded.
	 */
	public final static int ICONSIZE=100;
	/**
	 * Has three roles: the Sto key that holds the current head-image file name, the fallback file
	 * name when that key has never been written, and the file name sent in the multipart upload
	 * part.
	 */
	private static final String headImg="headimg.png";
	/**
	 * Caches manifest metadata values under their metadata key names. Only non-empty values are
	 * put, so a lookup that found nothing is repeated on the next call.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();

	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static NetData getInstance() {
		if (netdata == null) {
			netdata = new NetData();
		}
		return netdata;
	}

	/**
	 * Every request, including the multipart head-image upload, goes to this single endpoint. The
	 * operation is chosen by the "action" field inside the payload, not by the URL.
	 */
	public String getUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.example:8006/client");
		return sb.toString();
	}

	/**
	 * Each getter and setter pair from here on maps to one Sto key. String getters return null and
	 * int getters return 0 when the key was never written. pareLoginData fills uid, phone,
	 * nickname and the Zhifubao account after a login reply.
	 */
	public String getPhone(Context context) {
		return Sto.getInstance(context).getString("PHONE", null);
	}

	public void setPhoneCode(Context context, String phone) {
		Sto.getInstance(context).putString("PHONE", phone);
	}

	/**
	 * genTinyParams and genBaseParams read the same "uid" key directly, so requests carry a uid
	 * only after one has been stored here.
	 */
	public String getUid(Context context) {
		return Sto.getInstance(context).getString("uid", null);
	}

	final void setUid(Context context, String uid) {
		Sto.getInstance(context).putString("uid", uid);
	}

	public String getTUIJIANTASKLIST(Context context) {
		return Sto.getInstance(context).getString("TUIJIANTASKLIST", null);
	}

	public void setTUIJIANTASKLIST(Context context, String tasklist) {
		Sto.getInstance(context).putString("TUIJIANTASKLIST", tasklist);
	}

	public int getIntegral(Context context) {
		return Sto.getInstance(context).getInt("integral", 0);
	}

	public void setIntegral(Context context, int integral) {
		Sto.getInstance(context).putInt("integral", integral);
	}

	public int getUnReadMessage(Context context) {
		return Sto.getInstance(context).getInt("message", 0);
	}

	public void setUnReadMessage(Context context, int count) {
		Sto.getInstance(context).putInt("message", count);
	}

	public int getMoney(Context context) {
		return Sto.getInstance(context).getInt("money", 0);
	}

	public void setMoney(Context context, int money) {
		Sto.getInstance(context).putInt("money", money);
	}

	public int getApprentice(Context context) {
		return Sto.getInstance(context).getInt("apprentice", 0);
	}

	public void setApprentice(Context context, int apprentice) {
		Sto.getInstance(context).putInt("apprentice", apprentice);
	}

	/**
	 * The key is built per task, so tid 7 reads "taskState7". A tid that was never set yields 0.
	 */
	public int getTaskState(Context context, int tid) {
		return Sto.getInstance(context).getInt("taskState" + tid, 0);
	}

	public void setTaskState(Context context, int tid, int state) {
		Sto.getInstance(context).putInt("taskState" + tid, state);
	}

	public void setNicheng(Context context, String nicheng) {
		Sto.getInstance(context).putString("nicheng", nicheng);
	}

	public String getNicheng(Context context) {
		return Sto.getInstance(context).getString("nicheng", null);
	}

	public void setZhifubaoAccount(Context context, String account) {
		Sto.getInstance(context).putString("ZhifubaoAccount", account);
	}
	public String getZhifubaoAccount(Context context) {
		return Sto.getInstance(context).getString("ZhifubaoAccount", null);
	}
	

	public String getPwd(Context context) {
		return Sto.getInstance(context).getString("pwd", null);
	}

	public void setPwd(Context context, String pwd) {
		Sto.getInstance(context).putString("pwd", pwd);
	}

	/**
	 * Returns the app key for the "caid" request field. A cached value is used first, then
	 * manifest meta-data, and "1" is the starting default.
	 */
	private String getApKeyOrCid(Context context) {
		String ak = "1";
		try {
			// A cached non-empty value returns at once and skips the PackageManager call.
			if (map.containsKey("ALDAVAN_APPKEY")) {
				ak = map.get("ALDAVAN_APPKEY");
				if (!T.IsStrEmt(ak)) {
					return ak;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.e("getApKeyOrCid-" + e.getMessage(),context);
		}
		try {
			// GET_META_DATA is required for appInfo.metaData to be filled. If the manifest has no
			// meta-data block, metaData is null, the NullPointerException is caught and logged,
			// and ak keeps "1".
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo != null) {
				// Bundle.getString returns null for an absent key. That null is then returned to
				// the caller and is not cached.
				ak = appInfo.metaData.getString("ALDAVAN_APPKEY");
				if (!T.IsStrEmt(ak)) {
					map.put("ALDAVAN_APPKEY", ak);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.e("getApKeyOrCid-" + e.getMessage(),context);
		}
		return ak;
	}

	/**
	 * Same lookup pattern as getApKeyOrCid, for the channel value sent as "scaid". Starts from "1"
	 * and caches only non-empty results.
	 */
	private String getAppChanOrPid(Context context) {
		String ac = "1";
		try {
			if (map.containsKey("ALDAVAN_CHANNEL")) {
				ac = map.get("ALDAVAN_CHANNEL");
				if (!T.IsStrEmt(ac)) {
					return ac;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.e("getAppChanOrPid-" + e.getMessage(),context);
		}

		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Unlike getApKeyOrCid there is no null check on appInfo. Any failure here is caught
			// below and leaves ac as "1".
			ac = appInfo.metaData.getString("ALDAVAN_CHANNEL");
			if (T.IsStrEmt(ac)) {
				ac = appInfo.metaData.getString("ALDAVAN_CHANNEL");
			}
			if (!T.IsStrEmt(ac)) {
				map.put("ALDAVAN_CHANNEL", ac);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LOG.e("getAppChanOrPid-" + e.getMessage(),context);
		}
		return ac;
	}

	
	/**
	 * Minimal payload base for calls with tiniParams true: fixed dtype 1 and systemType 0, plus
	 * "uid" when one is stored. No device identifiers or manifest values are included.
	 */
	@SuppressLint("NewApi")
	private JSONObject genTinyParams(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("dtype", 1);
			json.put("systemType", 0);
			String uid = Sto.getInstance(context).getString("uid", null);
			// The uid key is left out entirely rather than sent empty, so the server can tell a
			// request without a uid apart.
			if (!T.isStrEmpty(uid)) {
				json.put("uid", uid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Full device payload used by login, loginOther, tryRegister, feedback and getShareFromNet. It
	 * holds the Phone values for IMEI, IMSI, MAC, Android ID, getBrand, getMobiletype and getSdk
	 * under their short keys, plus caid and scaid from manifest meta-data. If any step throws, the
	 * fields put so far are kept and the partial object is still returned, possibly without uid.
	 */
	@SuppressLint("NewApi")
	private JSONObject genBaseParams(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("imei", Phone.getInstance(context).getIMEI());
			json.put("imsi", Phone.getInstance(context).getImsi(context));
			json.put("dtype", 1);
			json.put("caid", getApKeyOrCid(context));
			json.put("scaid", getAppChanOrPid(context));
			json.put("mac", Phone.getInstance(context).getWifi(context));
			json.put("androidId", Phone.getInstance(context).getAndroidId());
			json.put("dn", Phone.getInstance(context).getBrand(context));
			json.put("dt",Phone.getInstance(context).getMobiletype(context));
			json.put("os",Phone.getInstance(context).getSdk());
			// The uid is read here last, so an exception in an earlier Phone call means uid is
			// never added.
			String uid = Sto.getInstance(context).getString("uid", null);
			if (!T.isStrEmpty(uid)) {
				json.put("uid", uid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Turns JSON text into the "req" value for non-debug builds. The steps are UTF-8 bytes,
	 * DES.encryptDES, Base64 with DEFAULT flags, then URL-encoding. The last step is needed
	 * because Base64 output contains '+', '/', '=' and, with DEFAULT, line breaks, all of which
	 * would corrupt a form body. For example, Base64 "ab+c=" becomes "ab%2Bc%3D".
	 */
	private static String getEnData(String content) {
		StringBuffer sb = new StringBuffer();
		byte[] d = null;
		try {
			d = DES.encryptDES(content.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String res = new String(Base64.encode(d, Base64.DEFAULT));
		sb.append(URLEncoder.encode(res));
		return sb.toString();
	}

	/**
	 * Reverses getEnData apart from URL-decoding, so the argument must already be plain Base64. It
	 * Base64-decodes, runs DES.decryptDES, and builds the String with the platform default
	 * charset.
	 */
	public static String DeData(String data) {
		byte[] d = null;
		try {
			d = Base64.decode(data.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] bs = DES.decryptDES(d);
		return new String(bs);
	}

	/**
	 * Builds the form body for every action. In debug builds it is "req=" followed by raw JSON;
	 * otherwise it is "encrypt=1&req=" followed by getEnData output. For example, action
	 * "feedback" with contact "x" yields {..., "action":"feedback", "contact":"x"} before
	 * encoding. If an exception occurs, the prefix plus whatever was already appended is returned.
	 */
	final String genData(Context context, String action,
			ArrayList<Pair<String, Object>> args, boolean tiniParams) {
		StringBuffer content = null;
		if (LOG.isDebug()) {
			content = new StringBuffer("req=");
		} else {
			content = new StringBuffer("encrypt=1&req=");
		}

		try {
			JSONObject tmp =  null ;
			// With tiniParams true only dtype, systemType and uid form the base. Otherwise the
			// full device payload is used.
			if(tiniParams){
				tmp=genTinyParams(context);
			}else{
				tmp=genBaseParams(context);
			}
			// "action" is put before the caller's pairs, so a pair named "action" would replace
			// it.
			tmp.put("action", action);
			if (args != null) {
				for (int i = 0; i < args.size(); i++) {
					Pair<String, Object> pair = args.get(i);
					if (pair != null) {
						// org.json put replaces an existing key, so a pair such as "type"
						// overrides any base field with that name. A null second value removes the
						// key, so a null argument is simply absent from the request.
						tmp.put(pair.first, pair.second);
					}
				}
			}

			// This check must agree with the prefix chosen above. "encrypt=1" is only paired with
			// encrypted text, and plain JSON only with "req=".
			if (LOG.isDebug()) {
				content.append(tmp.toString());
			} else {
				content.append(getEnData(tmp.toString()));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content.toString();
	}

	/**
	 * Social login. userType maps to the server's login type: "wechat" gives 2, "qq" gives 3,
	 * "sina" gives 4, and any other string falls back to 2. The access token is sent as "aid"
	 * together with the full device payload.
	 */
	public void loginOther(final Context context, String userType,
			String accessToken, final OnNetResultListener listener) {
		LOG.v("loginOther-in");
		int type = 2;
		if ("wechat".equals(userType)) {
			type = 2;
		} else if ("qq".equals(userType)) {
			type = 3;
		} else if ("sina".equals(userType)) {
			type = 4;
		}
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("type", type);
		Pair<String, Object> p2 = new Pair<String, Object>("aid", accessToken);
		args.add(p1);
		args.add(p2);
		String data = genData(context, "login", args, false);
		String url = getUrl();
		LOG.v("loginOther-data:"+data);
		LOG.v("loginOther-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				LOG.v("loginOther-onResult");
				int ret = LoginRes.RET_NET_ERR;
				// Code 1 carries the reply body in retMsg. An empty error gives RET_OK only after
				// pareLoginData has stored the profile, so the listener sees stored data. A
				// non-empty error leaves ret at RET_NET_ERR and passes the error text as the third
				// argument.
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								ret = LoginRes.RET_OK;
								JSONObject data = body.getJSONObject("data");
								LOG.v("loginOther-data:"+data.toString());
								pareLoginData(context, data);
							}
						}
					} catch (Exception e) {
						LOG.e("loginOther-" + e.getMessage(),context);
						e.printStackTrace();
						ret = LoginRes.RET_PARE_ERR;
					}
				} else if (code == 2) {
					ret = LoginRes.RET_NET_ERR;
				} else {
					ret = LoginRes.RET_PARE_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, null, err);
				}
			}
		}).execute(url, data);

	}
	
	/**
	 * Writes a login or register reply into local storage. "uid" must be present, because
	 * getString throws otherwise and callers turn that into an error result. The remaining fields
	 * are optional and are skipped when absent or JSON null.
	 */
	final void pareLoginData(final Context context, JSONObject data)
			throws JSONException {
		String uid = data.getString("uid");
		if(!T.isStrEmpty(uid)){
			setUid(context, uid);
		}
		// A third-party account is filled in only when none is stored yet, and only with the
		// nickname from the reply. A fuller MediaBean saved earlier by setQQ, setWechat or setSina
		// is therefore kept.
		if(!data.isNull("qq")&&getQQ(context)==null){
			String v=data.getString("qq");
			if(!T.isStrEmpty(v)){
				MediaBean bean=new MediaBean();
				bean.setNickName(v);
				setQQ(context, bean);
			}
		}
		if(!data.isNull("wechat")&&getWechat(context)==null){
			String v=data.getString("wechat");
			if(!T.isStrEmpty(v)){
				MediaBean bean=new MediaBean();
				bean.setNickName(v);
				setWechat(context, bean);
			}
		}
		if(!data.isNull("sina")&&getSina(context)==null){
			String v=data.getString("sina");
			if(!T.isStrEmpty(v)){
				MediaBean bean=new MediaBean();
				bean.setNickName(v);
				setSina(context, bean);
			}
		}
		// Unlike the accounts above, these three values overwrite whatever is stored on every
		// reply that contains them.
		if(!data.isNull("alipay")){
			setZhifubaoAccount(context, data.getString("alipay"));
		}
		if(!data.isNull("phone")){
			setPhoneCode(context, data.getString("phone"));
		}
		if(!data.isNull("nickName")){
			setNicheng(context, data.getString("nickName"));
		}
		if(!data.isNull("headImgUrl")){
			String head=data.getString("headImgUrl");
			if(!T.isStrEmpty(head)){
				LOG.v("setHeadImg-1"+head);
				// The download runs asynchronously. On success setHeadImg saves the bitmap under a
				// new name and uploads it, so a login reply with headImgUrl leads to a download
				// followed by an upload.
				FileOrImgUtil.getBitmap(context, head, ICONSIZE, new FileOrImgUtil.OnImageDownResultListener() {
					
					@Override
					public void onResult(Boolean succ, Bitmap bitmap, String imgPath) {
						if (succ) {
							NetData.getInstance().setHeadImg(context, bitmap);
						}
					}
				});
				
			}
		}
	}

	/**
	 * Cache first: the share data stored by getShareFromNet is returned when it parses. The
	 * network is used only when nothing is stored or the stored text is not valid JSON.
	 */
	public void getShare(Context context, OnNetResultListener listener) {
		String shareStr = Sto.getInstance(context).getString("SHARESS", null);
		JSONObject share = null;
		if (!T.isStrEmpty(shareStr)) {
			try {
				share = new JSONObject(shareStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (share == null) {
			getShareFromNet(context, listener);
		} else {
			// The cached path calls the listener synchronously on the caller's thread and without
			// a null check, so callers must pass a listener. It receives code 1 and the stored
			// data JSON.
			listener.onResult(1, shareStr, null);
		}
	}

	/**
	 * On success only the "data" object is stored under "SHARESS", which is the text getShare
	 * later parses, and the same text is passed on with code 1. Every other outcome, including a
	 * server error, reports code 0 with no message and no error text.
	 */
	public void getShareFromNet(final Context context,
			final OnNetResultListener listener) {
		LOG.v("getShare-in");
		String data = genData(context, "getShare", null, false);
		String url = getUrl();
		LOG.v("getShare-data:"+data);
		LOG.v("getShare-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				LOG.v("getShare-onResult");
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							String err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									Sto.getInstance(context).putString(
											"SHARESS", data.toString());
									if (listener != null) {
										listener.onResult(1, data.toString(),
												null);
									}
									return;
								}
							}
						}
					} catch (Exception e) {
						LOG.e("getShare-" + e.getMessage(),context);
					}
				}
				if (listener != null) {
					listener.onResult(0, null, null);
				}
			}
		}).execute(url, data);
	}

	/**
	 * Sends contact and content with the full device payload. The result is RET_OK when the
	 * reply's error is empty, RET_ERR_OTHER when it is not, RET_DATA_ERR when the body cannot be
	 * parsed, and RET_NET_ERR for any transport code other than 1.
	 */
	public void feedback(Context context, String contact, String content,
			final OnNetResultListener listener) {
		LOG.v("feedback-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("contact", contact);
		Pair<String, Object> p2 = new Pair<String, Object>("content", content);
		args.add(p1);
		args.add(p2);

		String data = genData(context, "feedback", args, false);
		String url = getUrl();
		LOG.v("feedback-data:"+data);
		LOG.v("feedback-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				LOG.v("feedback-onResult");
				int ret = FeedbackRes.RET_NET_ERR;
				if (code == 1) {
					try {
						ret = T.isStrEmpty(new JSONObject(retMsg).getString("error")) ? FeedbackRes.RET_OK : FeedbackRes.RET_ERR_OTHER;
					} catch (Exception e) {
						ret = FeedbackRes.RET_DATA_ERR;
					}
				}
				if (listener != null) {
					listener.onResult(ret, null, null);
				}
			}
		}).execute(url, data);

	}

	/**
	 * Phone and password login, sent as type 1 with the full device payload. The result mapping
	 * matches loginOther, except that any non-empty server error becomes RET_PWD_ERR whatever its
	 * text says.
	 */
	public void login(final Context context, String phone, String pwd,
			final OnNetResultListener listener) {
		LOG.v("login-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("phone", phone);
		Pair<String, Object> p2 = new Pair<String, Object>("password", pwd);
		Pair<String, Object> p3 = new Pair<String, Object>("type", 1);
		args.add(p1);
		args.add(p2);
		args.add(p3);
		String data = genData(context, "login", args, false);
		String url = getUrl();
		LOG.v("login-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				int ret = LoginRes.RET_NET_ERR;
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								ret = LoginRes.RET_OK;
								JSONObject data = body.getJSONObject("data");
								LOG.v("loginOther-data:"+data.toString());
								pareLoginData(context, data);
							} else {
								ret = LoginRes.RET_PWD_ERR;
							}
						}
					} catch (Exception e) {
						LOG.e("loginOther-" + e.getMessage(),context);
						e.printStackTrace();
						ret = LoginRes.RET_PARE_ERR;
					}
				} else if (code == 2) {
					ret = LoginRes.RET_NET_ERR;
				} else {
					ret = LoginRes.RET_PARE_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, null, err);
				}
			}
		}).execute(url, data);

	}

	/**
	 * Sends "register" with only the device payload and no user fields. On success the reply is
	 * stored through pareLoginData first, and then the listener receives the int under ISREGISTER
	 * in data as its code.
	 */
	public void tryRegister(final Context context,
			final OnNetResultListener listener) {
		LOG.v("tryRegister-in");
		String data = genData(context, "register", null, false);
		String url = getUrl();
		LOG.v("tryRegister-data:"+data);
		LOG.v("tryRegister-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				LOG.v("tryRegister-onResult"+retMsg);
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							String err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									pareLoginData(context, data);
									if (listener != null) {
										listener.onResult(data.getInt(ISREGISTER), null, null);
									}
									return;
								}
							}
						}
					} catch (Exception e) {
						// If ISREGISTER is absent, the exception ends here and the listener gets
						// STATE_REG_NETERR, even though pareLoginData has already stored the uid.
						LOG.e("tryRegister-" + e.getMessage(),context);
					}
				}
				if (listener != null) {
					listener.onResult(STATE_REG_NETERR, null, null);
				}
			}
		}).execute(url, data);

	}

	
	/**
	 * Fetches the user's task counts and profile with the tiny payload. It updates PudcInfoManager
	 * and TaskMgr from the reply and may refresh the first-guide cache.
	 */
	public void tryGetUserTaskInfo(final Context context,
			final OnNetResultListener listener) {
		LOG.v("getMyTaskAllStateCount-in");
		String data = genData(context, "getMyTaskAllStateCount", null, true);
		String url = getUrl();
		LOG.v("tryGetUserTaskInfo-data:"+data);
		LOG.v("tryGetUserTaskInfo-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				LOG.v("tryGetUserTaskInfo-onResult"+retMsg);
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									// The order matters: the user info is loaded first, then
									// TaskMgr syncs its stored tasks from the same data, and the
									// guide detail is fetched again only while IsshowFirstGuide
									// still returns true.
									PudcInfoManager.getInstance(context).fromJson(data);
									TaskMgr.getInstance(context).onUpdateSqlTaskFromIds(data);
									if (IsshowFirstGuide(context)) {
										tryUpdateUserGuideTaskDetailFromNet(context, null);
									}
								}
							}
						}
					} catch (Exception e) {
						LOG.e("tryGetUserTaskInfo-" + e.getMessage(),context);
					}
				}
				// The listener always receives the raw transport code and body, not a mapped
				// result. err holds the server error text if parsing got that far. onRefreshApp
				// relies on code 1 meaning only that a reply arrived.
				if (listener != null) {
					LOG.v("tryGetUserTaskInfo-7");
					listener.onResult(code, retMsg, err);
				}
			}

		}).execute(url, data);

	}

	/**
	 * Resets the password using the phone number, verification code "yzm" and the new password. On
	 * success PudcInfoManager.onCompleteOk receives the new password before the listener gets 1.
	 * Otherwise the listener gets 0 and the error text, which is null when the transport failed or
	 * the body did not parse.
	 */
	public void tryForgetPwd(final Context context, String phone, String code,
			final String pwd, final OnNetResultListener listener) {
		LOG.v("tryForgetPwd-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("phone", phone);
		Pair<String, Object> p2 = new Pair<String, Object>("newPassword", pwd);
		Pair<String, Object> p3 = new Pair<String, Object>("yzm", code);
		args.add(p1);
		args.add(p2);
		args.add(p3);
		String data = genData(context, "findPassword", args, true);
		String url = getUrl();
		LOG.v("tryForgetPwd-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				LOG.v("tryForgetPwd-onResult"+retMsg);
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									PudcInfoManager.getInstance(context)
											.onCompleteOk(pwd);
									if (listener != null) {
										listener.onResult(1, null, null);
									}
									return;
								}
							}
						}
					} catch (Exception e) {
						LOG.e("tryForgetPwd-" + e.getMessage(),context);
					}
				}
				if (listener != null) {
					listener.onResult(0, null, err);
				}
			}
		}).execute(url, data);
	}

	/**
	 * Uses the same "complete" action as the profile updates further down, here with phone,
	 * password and code. Results are RET_OK after onCompleteOk(pwd), RET_ERR_OTHER for a server
	 * error, RET_DATA_ERR for an unparsable body or absent data, and RET_NET_ERR for any transport
	 * code other than 1.
	 */
	public void tryRegisterPhoneAndPwd(final Context context, String phone,
			String code, final String pwd,final OnNetResultListener listener) {
		LOG.v("tryRegisterPhoneAndPwd-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("phone", phone);
		Pair<String, Object> p2 = new Pair<String, Object>("password", pwd);
		Pair<String, Object> p3 = new Pair<String, Object>("yzm", code);
		args.add(p1);
		args.add(p2);
		args.add(p3);
		String data = genData(context, "complete", args, true);
		String url = getUrl();
		LOG.v("tryRegisterPhoneAndPwd-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				int ret = CompReturnRes.RET_NET_ERR;
				LOG.v("tryRegisterPhoneAndPwd-onResult"+retMsg);
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									ret=CompReturnRes.RET_OK;
									PudcInfoManager.getInstance(context)
											.onCompleteOk(pwd);
								}else{
									ret=CompReturnRes.RET_DATA_ERR;		
								}
							}else{
								ret=CompReturnRes.RET_ERR_OTHER;
							}
						}
					} catch (Exception e) {
						ret=CompReturnRes.RET_DATA_ERR;
						LOG.e("tryRegisterPhoneAndPwd-" + e.getMessage(),context);
					}
				}else{
					ret=CompReturnRes.RET_NET_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, null, err);
				}
			}
		}).execute(url, data);
	}

	/**
	 * smsType selects what the code is for: register true sends 1, and false sends 2. The listener
	 * gets 1 when the error is empty and a data object is present; otherwise it gets 0 with the
	 * error text if one was read.
	 */
	public void tryGetPhoneYzm(Context context, String phone,
			boolean register, final OnNetResultListener listener) {
		LOG.v("tryGetPhoneCode-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("phone", phone);
		Pair<String, Object> p2 = new Pair<String, Object>("smsType", register?1:2);
		args.add(p1);
		args.add(p2);
		String data = genData(context, "sendYZM", args, true);
		String url = getUrl();
		LOG.v("tryGetPhoneCode-data:"+data);
		LOG.v("tryGetPhoneCode-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				LOG.v("tryGetPhoneCode-onResult"+retMsg);
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									if (listener != null) {
										listener.onResult(1, null, null);
									}
									return;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (listener != null) {
					listener.onResult(0, null, err);
				}
			}
		}).execute(url, data);

	}

	/**
	 * Sends the old and new passwords as "password" and "newPassword". Success needs both an empty
	 * error and a data object. The value stored under "pwd" is not changed here.
	 */
	public void tryModifyPwd(Context context, String oldPwd, String newPwd,
			final OnNetResultListener listener) {
		LOG.v("tryGetPhoneCode-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("password", oldPwd);
		Pair<String, Object> p2 = new Pair<String, Object>("newPassword", newPwd);
		args.add(p1);
		args.add(p2);
		String data = genData(context, "updatePassword", args, true);
		String url = getUrl();
		LOG.v("tryModifyPwd-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				LOG.v("tryModifyPwd-onResult"+retMsg);
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									if (listener != null) {
										listener.onResult(1, null, null);
									}
									return;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (listener != null) {
					listener.onResult(0, null, err);
				}
			}
		}).execute(url, data);

	}

	/**
	 * Requests a withdrawal of the given amount under action getMyMoneyToAlipay. The caller's
	 * OnNetRetListener goes straight to NetAsyncTask, so no reply parsing and no update of the
	 * stored money happen in this class.
	 */
	public void tryGetMoney(Context context, int money,
			OnNetRetListener listener) {
		LOG.v("tryGetMoney-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("money", money);
		args.add(p1);
		String data = genData(context, "getMyMoneyToAlipay", args, true);
		String url = getUrl();
		LOG.v("tryGetMoney-data:"+data);
		LOG.v("tryGetMoney-url:"+url);
		new NetAsyncTask(listener).execute(url, data);
	}

	/**
	 * Exchanges integral for money. The result is RET_OK when the error is empty and data is
	 * present, RET_ERR_OTHER for a server error, RET_DATA_ERR for a bad body, and RET_NET_ERR for
	 * any transport code other than 1.
	 */
	public void tryIntegralToMoney(Context context, int integral,
			final OnNetResultListener listener) {
		LOG.v("tryIntegralToMoney-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("integral",
				integral);
		args.add(p1);
		String data = genData(context, "getExchangeIntegral", args, true);
		String url = getUrl();
		LOG.v("tryIntegralToMoney-data:"+data);
		LOG.v("tryIntegralToMoney-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;

				int ret = GetIntegralForMoneyRes.RET_NET_ERR;
				LOG.v("tryIntegralToMoney-onResult"+retMsg);
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									ret = GetIntegralForMoneyRes.RET_OK;
								} else {
									ret = GetIntegralForMoneyRes.RET_DATA_ERR;
								}
							} else {
								ret = GetIntegralForMoneyRes.RET_ERR_OTHER;
							}
						}
					} catch (Exception e) {
						ret = GetIntegralForMoneyRes.RET_DATA_ERR;
						e.printStackTrace();
					}
				} else {
					ret = GetIntegralForMoneyRes.RET_NET_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, null, err);
				}
			}
		}).execute(url, data);
	}

	/**
	 * Shared by the three list calls below, with type choosing the record kind: tryGetMoneyList
	 * sends 1, tryGetIntegralList sends 0 and tryGetTudiList sends 2. The page number passes
	 * through unchanged, and as in tryGetMoney the reply goes unparsed to the caller's listener.
	 */
	private void tryGetList(Context context, int page, int type,
			OnNetRetListener listener) {
		LOG.v("tryGetMoneyList-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("page", page);
		Pair<String, Object> p2 = new Pair<String, Object>("type", type);
		args.add(p1);
		args.add(p2);
		String data = genData(context, "getMoneyORIntegralRecord", args, true);
		String url = getUrl();
		LOG.v("tryGetMoneyList-data:"+data);
		LOG.v("tryGetMoneyList-url:"+url);
		new NetAsyncTask(listener).execute(url, data);
	}

	public void tryGetMoneyList(Context context, int page,
			OnNetRetListener listener) {
		tryGetList(context, page, 1, listener);
	}

	public void tryGetIntegralList(Context context, int page,
			OnNetRetListener listener) {
		tryGetList(context, page, 0, listener);
	}

	public void tryGetTudiList(Context context, int page,
			OnNetRetListener listener) {
		tryGetList(context, page, 2, listener);
	}

	
	
	/**
	 * Reports a new state for task tid. The listener gets a TaskKnowRes code: RET_OK when the
	 * error is empty and data is present, RET_ERR_OTHER for a server error, RET_DATA_ERR for a bad
	 * body, and RET_NET_ERR otherwise.
	 */
	public void tryUpdateTaskSta(Context context, String tid, int newTaskState,
			final OnNetResultListener listener) {
		LOG.v("tryUpdateTaskSta-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("tid", tid);
		Pair<String, Object> p2 = new Pair<String, Object>("newTaskState",
				newTaskState);
		args.add(p1);
		args.add(p2);
		String data = genData(context, "updateTask", args, true);
		String url = getUrl();
		LOG.v("tryUpdateTaskSta-data:"+data);
		LOG.v("tryUpdateTaskSta-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				LOG.v("tryUpdateTaskSta-onResult"+retMsg);
				int ret = TaskKnowRes.RET_NET_ERR;
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									ret = TaskKnowRes.RET_OK;
								} else {
									ret = TaskKnowRes.RET_DATA_ERR;
								}
							} else {
								ret = TaskKnowRes.RET_ERR_OTHER;
							}
						}
					} catch (Exception e) {
						ret = TaskKnowRes.RET_DATA_ERR;
						e.printStackTrace();
					}
				} else {
					ret = TaskKnowRes.RET_NET_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, null, err);
				}
			}
		}).execute(url, data);

	}

	/**
	 * Reports a sub-task state together with its start and end dates and the isLast flag. Adding
	 * p6 before p5 only changes the key order in the JSON text. A null sid, tid or date makes
	 * genData leave that key out. The result mapping matches tryUpdateTaskSta.
	 */
	public void tryUpdateSubTaskSta(Context context, String sid, String tid,
			int state, String startDate, String endDate, int isLast,
			final OnNetResultListener listener) {
		LOG.v("tryUpdateSubTaskSta-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("sid", sid);
		Pair<String, Object> p2 = new Pair<String, Object>("tid", tid);
		Pair<String, Object> p3 = new Pair<String, Object>("state", state);
		Pair<String, Object> p4 = new Pair<String, Object>("startDate",
				startDate);
		Pair<String, Object> p5 = new Pair<String, Object>("endDate", endDate);
		Pair<String, Object> p6 = new Pair<String, Object>("isLast", isLast);
		args.add(p1);
		args.add(p2);
		args.add(p3);
		args.add(p4);
		args.add(p6);
		args.add(p5);
		String data = genData(context, "updateSubTask", args, true);
		String url = getUrl();
		LOG.v("tryUpdateSubTaskSta-data:"+data);
		LOG.v("tryUpdateSubTaskSta-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				LOG.v("tryUpdateSubTaskSta-onResult"+retMsg);
				int ret = TaskKnowRes.RET_NET_ERR;
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									ret = TaskKnowRes.RET_OK;
								} else {
									ret = TaskKnowRes.RET_DATA_ERR;
								}
							} else {
								ret = TaskKnowRes.RET_ERR_OTHER;
							}
						}
					} catch (Exception e) {
						ret = TaskKnowRes.RET_DATA_ERR;
						e.printStackTrace();
					}
				} else {
					ret = TaskKnowRes.RET_NET_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, null, err);
				}
			}

		}).execute(url, data);

	}

	/**
	 * Pass-through: the listener receives NetAsyncTask's own code, body and retCode, with no
	 * parsing.
	 */
	public void tryGetTaskDetail(Context context, String tid,
			final OnNetResultListener listener) {
		LOG.v("tryGetTaskDetail-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("tid", tid);
		args.add(p1);
		String data = genData(context, "taskDetail", args, true);
		String url = getUrl();
		LOG.v("tryGetTaskDetail-data:"+data);
		LOG.v("tryGetTaskDetail-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				LOG.v("tryGetTaskDetail-onResult"+retMsg);
				if (listener != null) {
					listener.onResult(code, retMsg, retCode);
				}
			}
		}).execute(url, data);
	}

	/**
	 * Calls tryGetTask with Task.TASK_TYPE_RECOMMAND, isMy 0 and Task.TASK_OP_ALL, so only the
	 * page varies.
	 */
	public void tryGetTaskRemoand(Context context, int page,
			final OnNetResultListener listener) {
		tryGetTask(context, Task.TASK_TYPE_RECOMMAND, page, 0, Task.TASK_OP_ALL, listener);
	}

	/**
	 * Same as tryGetTaskRemoand but with Task.TASK_TYPE_ALL.
	 */
	public void tryGetTaskAll(Context context, int page, OnNetResultListener listener) {
		tryGetTask(context, Task.TASK_TYPE_ALL, page, 0, Task.TASK_OP_ALL, listener);
	}
	
	/**
	 * The user's own tasks: type 0 and isMy 1, filtered by the caller's taskState instead of
	 * TASK_OP_ALL.
	 */
	public void tryGetMyTask(Context context, int page, int taskState,
			OnNetResultListener listener) {
		tryGetTask(context, 0, page, 1, taskState, listener);
	}
	

	/**
	 * Lists tasks with the tiny payload. On success the listener gets TaskRes.RET_OK and the whole
	 * reply body, not just "data". Any failure passes a null body with the matching TaskRes code.
	 */
	private void tryGetTask(Context context, int type, int page, int isMy,
			int taskState, final OnNetResultListener listener) {
		LOG.v("tryGetTask-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("type", type);
		Pair<String, Object> p2 = new Pair<String, Object>("page", page);
		Pair<String, Object> p3 = new Pair<String, Object>("isMy", isMy);
		Pair<String, Object> p4 = new Pair<String, Object>("taskState",
				taskState);
		args.add(p1);
		args.add(p2);
		args.add(p3);
		args.add(p4);
		String data = genData(context, "taskList", args, true);
		String url = getUrl();
		LOG.v("tryGetTask-data:"+data);
		LOG.v("tryGetTask-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				int ret = TaskRes.RET_NET_ERR;
				String result = null;
				LOG.v("tryGetTask-onResult"+retMsg);
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									ret = TaskRes.RET_OK;
									// The full body is passed on because
									// tryUpdateUserGuideTaskDetailFromNet stores it as is, and
									// IsshowFirstGuide and onUpdateFirstGuideSubTaskState later
									// read its "data" member.
									result = retMsg;
								} else {
									ret = TaskRes.RET_DATA_ERR;
								}
							} else {
								ret = TaskRes.RET_ERR_OTHER;
							}
						}
					} catch (Exception e) {
						ret = TaskRes.RET_DATA_ERR;
						e.printStackTrace();
					}
				} else {
					ret = TaskRes.RET_NET_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, result, err);
				}
			}
		}).execute(url, data);

	}

	/**
	 * While the guide is unfinished, this fetches page 1 of Task.TASK_TYPE_NEWTASK, caches the
	 * body as FIRSTGUIDE_DETAIL and passes it to onNetEnd.
	 */
	public void tryUpdateUserGuideTaskDetailFromNet(final Context context,
			final OnNetRetListener listener) {
		if (IsshowFirstGuide(context)) {
			tryGetTask(context, Task.TASK_TYPE_NEWTASK, 1,
					0, Task.TASK_OP_ALL, new OnNetResultListener() {

						@Override
						public void onResult(int code, String retMsg,
								String retCode) {
							// Only RET_OK with a body is cached. A failed refresh keeps the
							// previous detail and reports null.
							if (code == TaskRes.RET_OK && retMsg != null) {
								setFirstGuideDetail(context, retMsg);
								if (listener != null) {
									listener.onNetEnd(retMsg);
								}
							} else {
								if (listener != null) {
									listener.onNetEnd(null);
								}
							}
						}
					});
		} else if (listener != null) {
			// Once the guide is finished no request is made, and the cached detail is returned at
			// once on the caller's thread.
			listener.onNetEnd(getFirstGuideDetail(context));
		}
	}

	final void setFirstGuideDetail(Context context, String detail) {
		Sto.getInstance(context).putString("FIRSTGUIDE_DETAIL", detail);
	}

	public String getFirstGuideDetail(Context context) {
		return Sto.getInstance(context).getString("FIRSTGUIDE_DETAIL", null);
	}

	/**
	 * Returns false only when the cached detail parses and its data.taskState equals 2. No cache,
	 * no taskState, any other value or bad JSON all keep the guide shown. For example,
	 * {"data":{"taskState":2}} gives false and {"data":{"taskState":1}} gives true.
	 */
	public boolean IsshowFirstGuide(Context context) {
		boolean showGuide = true;
		try {
			String firstGuide = getFirstGuideDetail(context);

			if (!T.isStrEmpty(firstGuide)) {
				JSONObject obj = new JSONObject(firstGuide);
				// getJSONObject throws when "data" is absent, and the catch below then leaves
				// showGuide true.
				obj = obj.getJSONObject("data");
				if (obj != null && !obj.isNull("taskState")) {
					int taskState = obj.getInt("taskState");
					if (taskState == 2) {
						showGuide = false;
					}
				}
			}
		} catch (JSONException e1) {

			e1.printStackTrace();
		}

		return showGuide;
	}

	/**
	 * Marks the guide sub-task at index as done on the server, taking sid and tid from the cached
	 * detail. Nothing is sent when no detail is cached or when that sub-task's state already
	 * equals Task.SUBTASK_OP_DONE.
	 */
	private void onUpdateFirstGuideSubTaskState(final Context context,
			int index) {
		try {
			String firstGuide = getFirstGuideDetail(context);
			if (T.isStrEmpty(firstGuide)) {
				return;
			}
			JSONObject data = new JSONObject(firstGuide).getJSONObject("data");
			JSONArray jsb = data.getJSONArray("subtasks");
			// An index past the end of "subtasks" makes JSONArray throw JSONException, which the
			// outer catch handles, so no request is sent.
			final JSONObject obj = jsb.getJSONObject(index);
			if (obj.getInt("state") == Task.SUBTASK_OP_DONE) {
				return;
			}
			String sid = obj.getString("sid");
			String tid = data.getString("tid");
			// Both dates are set to T.getNow() and isLast to 1. After a RET_OK reply the detail is
			// fetched again so the cache reflects the new sub-task state.
			NetData.getInstance().tryUpdateSubTaskSta(context, sid, tid,
					Task.SUBTASK_OP_DONE, T.getNow(), T.getNow(),1,
					new OnNetResultListener() {
						@Override
						public void onResult(int code, String retMsg,
								String retCode) {
							if (code == TaskKnowRes.RET_OK) {
								NetData.getInstance()
										.tryUpdateUserGuideTaskDetailFromNet(
												context, null);
							}
						}

					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Completes the first guide sub-task, at index 0 of "subtasks".
	 */
	public void onKnowMakeMoneyDone(Context context) {
		onUpdateFirstGuideSubTaskState(context, 0);
	}

	/**
	 * Returns the raw string under "FIRSTGIFDATA"; nothing in this class parses it.
	 */
	public String GetGifData(Context context){
	return	Sto.getInstance(context).getString("FIRSTGIFDATA", null);
	}

	public void setGifData(Context context,String giftdata){
		Sto.getInstance(context).putString("FIRSTGIFDATA", giftdata);
	}

	
	/**
	 * Pass-through like tryGetTaskDetail, with isNewTask sent under the key "type".
	 */
	public void tryCheckGetInvitationORNewTaskEx(Context context, int isNewTask,
			final OnNetResultListener listener) {
		LOG.v("tryCheckGetInvitationORNewTask-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("type", isNewTask);
		args.add(p1);
		String data = genData(context, "checkGetInvitationORNewTask",
				args, true);
		String url = getUrl();
		LOG.v("tryCheckGetInvitationORNewTask-data:"+data);
		LOG.v("tryCheckGetInvitationORNewTask-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				LOG.v("tryCheckGetInvitationORNewTask-onResult"+retMsg);
				if (listener != null) {
					listener.onResult(code, retMsg, retCode);
				}
			}
		}).execute(url, data);

	}

	/**
	 * The invitation code is added only when non-empty, under the key "nvitationCode" as spelled.
	 * The amount and its kind flag are always sent. Results use GetFirstGiftRes codes in the same
	 * pattern as tryIntegralToMoney.
	 */
	public void tryGetFirstGift(Context context, String phoneCodeOrInvite,
			final int isMoneyORIntegral, int moneyORIntegral,
			final OnNetResultListener listener) {
		LOG.v("tryGetFirstGift-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		if (!T.isStrEmpty(phoneCodeOrInvite)) {
			Pair<String, Object> p1 = new Pair<String, Object>(
					"nvitationCode", phoneCodeOrInvite);
			args.add(p1);
		}
		Pair<String, Object> p2 = new Pair<String, Object>("moneyORIntegral",
				moneyORIntegral);
		Pair<String, Object> p3 = new Pair<String, Object>(
				"isMoneyORIntegral", isMoneyORIntegral);
		args.add(p2);
		args.add(p3);
		String data = genData(context, "invitation", args, true);
		String url = getUrl();
		LOG.v("tryGetFirstGift-data:"+data);
		LOG.v("tryGetFirstGift-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				int ret = GetFirstGiftRes.RET_NET_ERR;
				LOG.v("tryGetFirstGift-onResult--"+retMsg);
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									ret = GetFirstGiftRes.RET_OK;
								} else {
									ret = GetFirstGiftRes.RET_DATA_ERR;
								}
							} else {
								ret = GetFirstGiftRes.RET_ERR_OTHER;
							}
						}
					} catch (Exception e) {
						ret = GetFirstGiftRes.RET_DATA_ERR;
						e.printStackTrace();
					}
				} else {
					ret = GetFirstGiftRes.RET_NET_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, null, err);
				}
			}
		}).execute(url, data);

	}

	/**
	 * Sends the bean under the "qq" key through tryUpdateThidrdUserInfo.
	 */
	public void tryUpdateQQInfo(Context context, MediaBean mb,
			OnNetResultListener listener) {
		tryUpdateThidrdUserInfo(context, "qq", mb, listener);
	}

	/**
	 * Fills a MediaBean from a social-login JSON string. Setters run in order, so an absent key
	 * throws after the earlier fields were set and a partly filled bean is returned; unparsable
	 * text returns an empty bean. Sex is 1 only when "gender" equals the fixed literal, otherwise
	 * 0. Location joins province and city with no separator.
	 */
	public MediaBean parseQQ(String sts) {
		MediaBean mb = new MediaBean();
		try {
			JSONObject obj = new JSONObject(sts);
			mb.setNickName(obj.getString("screen_name"));
			mb.setHeadimgurl(obj.getString("profile_image_url"));
			mb.setSex(obj.getString("gender").equals("男") ? 1 : 0);
			mb.setUnionid(obj.getString("uid"));
			mb.setLocation(obj.getString("province") + obj.getString("city"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mb;
	}

	/**
	 * Stores the whole bean as JSON under "aaaqq". Until this is called getQQ returns null, which
	 * is how pareLoginData decides to store a bean holding only a nickname.
	 */
	public void setQQ(Context context, MediaBean bean) {
		Sto.getInstance(context).putString("aaaqq", bean.toJson().toString());
	}

	public MediaBean getQQ(Context context) {
		MediaBean mb = null;
		String q = Sto.getInstance(context).getString("aaaqq", null);
		if (!T.isStrEmpty(q)) {
			mb = new MediaBean();
			mb.fromJson(q);
		}
		return mb;
	}

	/**
	 * Here "sex" arrives as a string and is parsed to an int. Location joins country, province and
	 * city with no separators.
	 */
	public MediaBean parseWeChat(String sts) {
		MediaBean mb = new MediaBean();
		try {
			JSONObject obj = new JSONObject(sts);
			mb.setNickName(obj.getString("nickname"));
			mb.setHeadimgurl(obj.getString("headimgurl"));
			mb.setSex(Integer.parseInt(obj.getString("sex")));
			mb.setUnionid(obj.getString("unionid"));
			mb.setLocation(obj.getString("country") + obj.getString("province")
					+ obj.getString("city"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mb;
	}

	/**
	 * Stores the bean as JSON under "aaawechat"; getWechat returns null until this has been
	 * called.
	 */
	public void setWechat(Context context, MediaBean weixinBean) {
		Sto.getInstance(context).putString("aaawechat",
				weixinBean.toJson().toString());
	}

	public MediaBean getWechat(Context context) {
		MediaBean mb = null;
		String wechat = Sto.getInstance(context).getString("aaawechat", null);
		if (!T.isStrEmpty(wechat)) {
			mb = new MediaBean();
			mb.fromJson(wechat);
		}
		return mb;
	}

	public void tryUpdateWeixinInfo(Context context, MediaBean weixinBean,
			OnNetResultListener listener) {
		tryUpdateThidrdUserInfo(context, "wechat", weixinBean, listener);
	}

	/**
	 * Unlike parseQQ, "gender" is parsed as a number here, and "location" is taken whole.
	 */
	public MediaBean parseSina(String sts) {
		MediaBean mb = new MediaBean();
		try {
			JSONObject obj = new JSONObject(sts);
			mb.setNickName(obj.getString("screen_name"));
			mb.setHeadimgurl(obj.getString("profile_image_url"));
			mb.setSex(Integer.parseInt(obj.getString("gender")));
			mb.setUnionid(obj.getString("uid"));
			mb.setLocation(obj.getString("location"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mb;
	}

	/**
	 * Stores the bean as JSON under "aaasina"; getSina returns null until this has been called.
	 */
	public void setSina(Context context, MediaBean sinaBean) {
		Sto.getInstance(context).putString("aaasina",
				sinaBean.toJson().toString());
	}

	public MediaBean getSina(Context context) {
		MediaBean mb = null;
		String b = Sto.getInstance(context).getString("aaasina", null);
		if (!T.isStrEmpty(b)) {
			mb = new MediaBean();
			mb.fromJson(b);
		}
		return mb;
	}

	public void tryUpdateSinaInfo(Context context, MediaBean info,
			OnNetResultListener listener) {
		tryUpdateThidrdUserInfo(context, "sina", info, listener);
	}

	/**
	 * Sends the bean's JSON as a nested object under the platform key ("qq", "wechat" or "sina")
	 * with action "complete". Only the server is updated; the locally stored bean is not changed.
	 * Results reuse TaskRes codes.
	 */
	private void tryUpdateThidrdUserInfo(Context context, String key,
			MediaBean info, final OnNetResultListener listener) {
		LOG.v("tryUpdateThidrdUserinfo-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>(key, info.toJson());
		args.add(p1);
		String data = genData(context, "complete", args, true);
		String url = getUrl();
		LOG.v("tryUpdateThidrdUserinfo-data:"+data);
		LOG.v("tryUpdateThidrdUserinfo-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				LOG.v("tryUpdateThidrdUserinfo-onResult"+retMsg);
				int ret = TaskRes.RET_NET_ERR;
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									ret = TaskRes.RET_OK;
								} else {
									ret = TaskRes.RET_DATA_ERR;
								}
							} else {
								ret = TaskRes.RET_ERR_OTHER;
							}
						}
					} catch (Exception e) {
						ret = TaskRes.RET_DATA_ERR;
						e.printStackTrace();
					}
				} else {
					ret = TaskRes.RET_NET_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, null, err);
				}
			}

		}).execute(url, data);

	}

	/**
	 * Loads the current head image from the app folder using the file name stored under headImg,
	 * falling back to the constant name when none was stored.
	 */
	public Bitmap getHeadImg(Context context) {
		
		return FileOrImgUtil.getBitMap(
				FileOrImgUtil.getFolder(context),
				Sto.getInstance(context).getString(headImg, headImg));

	}

	/**
	 * A null bitmap is ignored. Otherwise a new name is made by prefixing a random int, which can
	 * be negative: -42 gives "-42headimg.png". The name is stored first so that getHeadImg and
	 * uploadHeadImg find it, then the bitmap is saved at quality 100 and uploaded. The previous
	 * file stays on disk.
	 */
	public void setHeadImg(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			LOG.v("setHeadImg-err");
			return;
		} else {
			String name=new Random().nextInt()+headImg;
			Sto.getInstance(context).putString(headImg, name);
			FileOrImgUtil.saveBitmap(FileOrImgUtil.getFolder(context),
					name, bitmap, 100);
			getInstance().uploadHeadImg(context);
		}

	}

	/**
	 * Builds the file path on the calling thread, then posts a multipart request on a new thread.
	 * The outcome is only logged, and no listener is notified.
	 */
	public void uploadHeadImg(final Context context) {
		final String path=	FileOrImgUtil.getFolder(context)+Sto.getInstance(context).getString(headImg, headImg);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// genData runs on the worker thread. Its form string is split back into fields
				// below, because a multipart body takes named parts rather than one urlencoded
				// string.
				String data = genData(context, ACTION_UPDATEHEADIMG, null, true);
				String url = getUrl();		    
			    org.apache.http.client.methods.HttpPost postMethod = new org.apache.http.client.methods.HttpPost(url);  
			    DefaultHttpClient client = new DefaultHttpClient();
			    try { 
					File file = new File(path);  
			        org.apache.http.entity.mime.MultipartEntityBuilder builder = MultipartEntityBuilder.create();  
			        // The image part is named "imgs" and always carries the file name headImg,
			        // whatever random name the file has on disk.
			        builder.addBinaryBody("imgs", file,ContentType.create("image/jpeg"), headImg );
			        // Each field of the form data ("encrypt", "req") is a part of its own.
			        for (String field : data.split("&")) {
			        	// indexOf finds the first '=', so only the field name is split off and the
			        	// rest stays whole. "encrypt=1&req=ab%2Bc" gives part encrypt "1" and part
			        	// req "ab+c", which is decoded back to the Base64 text.
			        	int eq = field.indexOf('=');
			        	builder.addTextBody(field.substring(0, eq), java.net.URLDecoder.decode(field.substring(eq + 1)));
			        }
			        org.apache.http.HttpEntity reqEntity = builder.build();  
			        postMethod.setEntity(reqEntity); 
					HttpResponse response = client.execute(postMethod);
					// Only HTTP 200 is logged as success; any other status is logged with its
					// number.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						LOG.v("doFileUpload res=ok");	
					} else {
						LOG.v("doFileUpload res=err,"+response.getStatusLine().getStatusCode());
					}	
				} catch (Exception e) {
					LOG.e("doFileUpload-"+e.getMessage(),context);  
				} finally {
					// Releases the client's connections whether the request succeeded or threw.
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
		
		
		
	}

	/**
	 * Sends only "nickName" under action "complete". The nickname stored locally is not changed
	 * here, so setNicheng is a separate step.
	 */
	public void tryUpdateNicheng(Context context, String nicheng,
			final OnNetResultListener listener) {
		LOG.v("tryUpdateNicheng-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("nickName", nicheng);
		args.add(p1);
		String data = genData(context, "complete", args, true);
		String url = getUrl();
		LOG.v("tryUpdateNicheng-data:"+data);
		LOG.v("tryUpdateNicheng-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				LOG.v("tryUpdateNicheng-onResult"+retMsg);
				int ret = TaskRes.RET_NET_ERR;
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									ret = TaskRes.RET_OK;
								} else {
									ret = TaskRes.RET_DATA_ERR;
								}
							} else {
								ret = TaskRes.RET_ERR_OTHER;
							}
						}
					} catch (Exception e) {
						ret = TaskRes.RET_DATA_ERR;
						e.printStackTrace();
					}
				} else {
					ret = TaskRes.RET_NET_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, null, err);
				}
			}

		}).execute(url, data);

	}


	/**
	 * Sends "name" and "alipay" under "complete". Like the other "complete" calls, it does not
	 * write the key read by getZhifubaoAccount.
	 */
	public void tryUpdateZhifubaoInfo(Context context, String name,String account,
			final OnNetResultListener listener) {
		LOG.v("tryUpdateZhifubaoInfo-in");
		ArrayList<Pair<String, Object>> args = new ArrayList<Pair<String, Object>>();
		Pair<String, Object> p1 = new Pair<String, Object>("name", name);
		Pair<String, Object> p2 = new Pair<String, Object>("alipay", account);
		args.add(p1);args.add(p2);
		String data = genData(context, "complete", args, true);
		String url = getUrl();
		LOG.v("tryUpdateZhifubaoInfo-data:"+data);
		LOG.v("tryUpdateZhifubaoInfo-url:"+url);
		new NetAsyncTask(new OnNetResultListener() {
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				String err = null;
				LOG.v("tryUpdateZhifubaoInfo-onResult"+retMsg);
				int ret = TaskRes.RET_NET_ERR;
				if (code == 1) {
					try {
						JSONObject body = new JSONObject(retMsg);
						if (body != null) {
							err = body.getString("error");
							if (T.isStrEmpty(err)) {
								JSONObject data = body.getJSONObject("data");
								if (data != null) {
									ret = TaskRes.RET_OK;
								} else {
									ret = TaskRes.RET_DATA_ERR;
								}
							} else {
								ret = TaskRes.RET_ERR_OTHER;
							}
						}
					} catch (Exception e) {
						ret = TaskRes.RET_DATA_ERR;
						e.printStackTrace();
					}
				} else {
					ret = TaskRes.RET_NET_ERR;
				}
				if (listener != null) {
					listener.onResult(ret, null, err);
				}
			}

		}).execute(url, data);

	}

	/**
	 * Reloads user task info and passes retMsg to onNetEnd whenever the transport code was 1, even
	 * if the server set an error; otherwise it passes null. The listener is called without a null
	 * check, so it must not be null.
	 */
	public void onRefreshApp(final Context context, final OnNetRetListener listener) {
		NetData.getInstance().tryGetUserTaskInfo(context, new OnNetResultListener() {
			
			@Override
			public void onResult(int code, String retMsg, String retCode) {
				if(code==1){
					listener.onNetEnd(retMsg);
					return;
				}
				listener.onNetEnd(null);
			}
		});
	}


	
}
