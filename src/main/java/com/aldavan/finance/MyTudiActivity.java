/*
 * Shows how many people the user invited and lists them. One list request fills sumTudi and its
 * label from data.sumPeoper, then sets a TudiAdapter over the rows from getData. Tapping the
 * invite icon opens a fixed invitation page through MainActivity.startSecond.
 */
package com.aldavan.finance;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldavan.finance.util.BaseActivity;
import com.aldavan.finance.util.common.LOG;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.util.net.OnNetRetListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTudiActivity extends BaseActivity {
	TextView mytudi_tudi;
	ListView listView = null;
	/**
	 * Invite count taken from the reply's sumPeoper field; it is 0 until the reply arrives.
	 */
	int sumTudi = 0;

	private ImageView mytudi_toinvate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mytudi);
		common(this, "我的邀请", null);
		listView = (ListView) findViewById(R.id.list);

		mytudi_tudi = (TextView) findViewById(R.id.mytudi_tudi);

		mytudi_toinvate = (ImageView) findViewById(R.id.mytudi_toinvate);

		mytudi_toinvate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MainActivity.startSecond(MyTudiActivity.this,
						"http://app.finance-host.example:8006/jifen/invitation.html");
			}
		});

		NetData.getInstance().tryGetTudiList(this, 1, new OnNetRetListener() {
			@Override
			public void onNetEnd(Object result) {
				String str = (String) result;
				LOG.v("" + str);

				if (str != null) {

					try {
						JSONObject jb = new JSONObject(str);

						JSONObject data = jb.getJSONObject("data");

						sumTudi = data.getInt("sumPeoper");

						mytudi_tudi.setText("" + sumTudi);

					} catch (JSONException e) {

						e.printStackTrace();

					}

					List<Map<String, Object>> lsitdatas = getData(str);

					listView.setAdapter(new TudiAdapter(MyTudiActivity.this,
							lsitdatas));

				}

			}
		});
	}

	/**
	 * Unlike the other lists, a null or absent record gives an empty list without relying on an
	 * exception. Each row has title, addmoney, uid and time for TudiAdapter. Money is converted
	 * from cents to yuan and shown with no sign, so 150 gives "1.5元". A parse error partway
	 * through the array keeps the rows read before it.
	 */
	public static List<Map<String, Object>> getData(String content) {
		List<Map<String, Object>> lsitdatas = new ArrayList<Map<String, Object>>();

		try {
			JSONObject jb = new JSONObject(content);

			JSONObject data = jb.getJSONObject("data");
			if (!data.isNull("record")) {
				JSONArray record = data.getJSONArray("record");

				for (int i = 0; i < record.length(); i++) {
					JSONObject jo = record.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();

					// A missing or null nickName, or one that T.isStrEmpty accepts, falls back to
					// this default name.
					String name = "小徒弟";
					if (!jo.isNull("nickName")) {
						name = jo.getString("nickName");

						if (T.isStrEmpty(name)) {
							name = "小徒弟";
						}
					}

					map.put("title", name);
					map.put("addmoney", jo.getInt("money") * 1.0 / 100 + "元");

					// getString also returns a numeric uid as text, so the stored value is a
					// String.
					map.put("uid", "" + jo.getString("uid"));

					map.put("time", jo.getString("invCreateTime"));
					lsitdatas.add(map);
				}
			}

		} catch (JSONException e) {

			e.printStackTrace();

		}

		return lsitdatas;
	}

}
