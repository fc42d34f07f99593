/*
 * Shows the user's points total and history and converts points into money. update requests the
 * list, and from the reply it sets sumIntegral, the total label and a CashAdapter built by
 * getData. Tapping the convert icon sends the whole current sumIntegral to tryIntegralToMoney. It
 * then calls update at once, and again when the status equals GetIntegralForMoneyRes.RET_OK; any
 * other status shows the returned message.
 */
package com.aldavan.finance;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldavan.finance.util.BaseActivity;
import com.aldavan.finance.util.common.LOG;
import com.aldavan.finance.util.net.GetIntegralForMoneyRes;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.util.net.OnNetRetListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyINtegralActivity extends BaseActivity {
	ListView listView = null;
	TextView myintegral_integral;

	private ImageView myintegral_tomoney;
	/**
	 * Points total from the last list reply. It is 0 before any reply arrives, so a tap that early
	 * sends 0.
	 */
	int sumIntegral = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myintegral);
		common(this, "积分", null);
		listView = (ListView) findViewById(R.id.list);

		myintegral_integral = (TextView) findViewById(R.id.myintegral_integral);
		myintegral_tomoney = (ImageView) findViewById(R.id.myintegral_tomoney);
		myintegral_tomoney.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				NetData.getInstance().tryIntegralToMoney(MyINtegralActivity.this,
						sumIntegral, new NetAsyncTask.OnNetResultListener() {

							@Override
							public void onResult(int status, String response,
									String message) {
								if(status==GetIntegralForMoneyRes.RET_OK){
									update();
									Toast.makeText(MyINtegralActivity.this, "积分兑换成功", 
											Toast.LENGTH_LONG).show();
								}else
									Toast.makeText(MyINtegralActivity.this, message, 
											Toast.LENGTH_LONG).show();
								
							}
						});
				// Runs straight after the request is issued, without waiting for its result.
				update();
			}
		});

		update();

	}

	/**
	 * Each call replaces the list's adapter with a new one built from the latest reply; a null
	 * reply changes nothing.
	 */
	public void update() {

		// 获取积分列表
		NetData.getInstance().tryGetIntegralList(MyINtegralActivity.this, 1,
				new OnNetRetListener() {
					@Override
					public void onNetEnd(Object result) {
						String str = (String) result;
						LOG.v("" + str);

						if (str != null) {

							try {
								JSONObject jb = new JSONObject(str);

								JSONObject data = jb.getJSONObject("data");

								sumIntegral = data.getInt("sumIntegral");

								myintegral_integral.setText("" + sumIntegral);

							} catch (JSONException e) {

								e.printStackTrace();

							}

							List<Map<String, Object>> lsitdatas = getData(str);

							listView.setAdapter(new CashAdapter(
									MyINtegralActivity.this, lsitdatas));

						}

					}
				});
	}

	/**
	 * Builds the same row keys as the cash list (title, addmoney, timemoney and time) so
	 * CashAdapter can show points. The sign comes from money, not type: money 100 with integral
	 * 500 gives "-500积分", and money 0 with integral 20 gives "+20积分". A parse error returns the
	 * rows read before it.
	 */
	public static List<Map<String, Object>> getData(String content) {
		List<Map<String, Object>> lsitdatas = new ArrayList<Map<String, Object>>();

		try {
			JSONObject jb = new JSONObject(content);

			JSONObject data = jb.getJSONObject("data");
			JSONArray record = data.getJSONArray("record");

			for (int i = 0; i < record.length(); i++) {
				JSONObject jo = record.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", jo.getString("remark"));

				if (jo.getInt("money") > 0) {
					map.put("addmoney", "-" + jo.getInt("integral") + "积分");

				} else {
					map.put("addmoney", "+" + jo.getInt("integral") + "积分");
				}
				// Balance stays a plain point count, with no cents conversion.
				map.put("timemoney", jo.getInt("balance") + "积分");
				map.put("time", jo.getString("createTime"));
				lsitdatas.add(map);
			}

		} catch (JSONException e) {

			e.printStackTrace();

		}

		return lsitdatas;
	}

}
