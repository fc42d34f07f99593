/*
 * MediaBean holds a user profile of type, nickname, avatar URL, union id, location and sex, and
 * converts it to and from a JSON object keyed by the same field names. toJson writes every field
 * except type. fromJson overwrites a field only when its key is present and non-null, so absent
 * keys keep their current or default values.
 */
package com.aldavan.finance;

import com.aldavan.finance.util.common.T;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaBean {
	private String type = "";
	private String nickName = "";
	private String headimgurl = "";
	private String unionid = "";
	private String location = "";
	private int sex = 0;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	/**
	 * Text fields that T.isStrEmpty reports empty are reset to "" before being written, so each
	 * key is present in the output. The reset also rewrites the field itself, so a null set
	 * earlier reads back as "" afterwards.
	 */
	public JSONObject toJson() {
		JSONObject object = new JSONObject();
		try {
			if (T.isStrEmpty(nickName)) {
				nickName = "";
			}
			object.put("nickName", nickName);

			if (T.isStrEmpty(headimgurl)) {
				headimgurl = "";
			}
			object.put("headimgurl", headimgurl);

			if (T.isStrEmpty(unionid)) {
				unionid = "";
			}
			object.put("unionid", unionid);

			if (T.isStrEmpty(location)) {
				location = "";
			}
			object.put("location", location);

			object.put("sex", sex);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Parsing errors are printed, not thrown: bad JSON leaves all fields unchanged, and a failure
	 * on one key stops the fields after it from updating while earlier ones keep their new values.
	 */
	public void fromJson(String str) {
		try {
			JSONObject selfInfo = new JSONObject(str);
			if (!selfInfo.isNull("nickName")) {
				nickName = selfInfo.getString("nickName");
			}

			if (!selfInfo.isNull("headimgurl")) {
				headimgurl = selfInfo.getString("headimgurl");
			}

			if (!selfInfo.isNull("unionid")) {
				unionid = selfInfo.getString("unionid");
			}

			if (!selfInfo.isNull("location")) {
				location = selfInfo.getString("location");
			}
			if (!selfInfo.isNull("sex")) {
				sex = selfInfo.getInt("sex");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
