/*
 * Shows the user's cash balance, rank and money history, and lets them ask for a withdrawal. On
 * creation it requests the list once, and the reply fills summoney, the balance and rank labels,
 * and the list through getData and CashAdapter. The top-right button reads summoney. It refuses
 * anything under 10 yuan and otherwise sends the amount back as cents through tryGetMoney, showing
 * the reply as a toast. Since summoney starts at 0, a tap before the list reply arrives is
 * refused.
 */
package com.aldavan.finance;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class MyCashActivity extends BaseActivity {
    ListView listView = null;

    TextView mycash_money, mycash_rank;
    /**
     * Balance in yuan, written only by the list reply and read by the withdraw button.
     */
    double summoney = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycash);
        common(this, "现金", "提现");
        listView = (ListView) findViewById(R.id.list);

        mycash_money = (TextView) findViewById(R.id.mycash_money);
        mycash_rank = (TextView) findViewById(R.id.mycash_rank);

        top_rightbotton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The threshold is in yuan, so a balance of 9.99 is refused and 10.00 goes out as
                // 1000 cents.
                if (summoney < 10) {
                    Toast.makeText(MyCashActivity.this, "提现金额不足，继续努力吧!",
                            Toast.LENGTH_LONG).show();

                } else {

                    // Converts yuan back to cents, rounded, so 10.04 becomes 1004.
                    NetData.getInstance().tryGetMoney(MyCashActivity.this, (int)Math.round(summoney*100),new OnNetRetListener() {
                        @Override
                        public void onNetEnd(Object result) {
                            // No reply, or one that can't be read, fails; else the server's error
                            // is shown when it gives one.
                            String err = "提交失败";
                            try {
                                err = new JSONObject((String) result).getString("error");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A readable reply that has no error key also ends on the failure
                            // text. The submitted message appears only when T.isStrEmpty accepts
                            // the returned error value.
                            Toast.makeText(MyCashActivity.this, T.isStrEmpty(err) ? "已经提交，请等待客服联系您" : err, Toast.LENGTH_LONG).show();

                        }
                    });
                }
            }
        });

        NetData.getInstance().tryGetMoneyList(this, 1,new OnNetRetListener() {
            @Override
            public void onNetEnd(Object result) {
                String str = (String) result;
                LOG.v("" + str);

                // A null reply leaves the labels and the list untouched.
                if (str != null) {

                    try {
                        JSONObject jb = new JSONObject(str);

                        JSONObject data = jb.getJSONObject("data");

                        // Multiplying by 1.0 first makes the division floating point: sumMoney
                        // 1004 gives 10.04, where int division would give 10.
                        summoney = data.getInt("sumMoney")*1.0 / 100;

                        mycash_money.setText("￥ " + summoney);

                        int rank = data.getInt("rank");

                        mycash_rank.setText("" + rank + "名");

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                    // This runs even if the header parse failed, because getData parses the string
                    // again and keeps whatever records it read.
                    List<Map<String, Object>> lsitdatas = getData(str);

                    listView.setAdapter(new CashAdapter(MyCashActivity.this, lsitdatas));

                }

            }
        });


    }

    /**
     * Turns the reply's data.record array into rows keyed title, addmoney, timemoney and time for
     * CashAdapter, with amounts converted from cents to yuan. Type 0 gets a minus sign and any
     * other type a plus, so type 0 with money 250 gives "-2.5元". A parse error stops the loop and
     * returns the rows built so far, so a reply without data.record gives an empty list.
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
                int type = jo.getInt("type");
                if (type == 0) {
                    map.put("addmoney", "-" + jo.getInt("money")*1.0 / 100 + "元");

                } else {
                    map.put("addmoney", "+" + jo.getInt("money")*1.0 / 100 + "元");
                }
                // Balance is converted from cents the same way as money.
                map.put("timemoney", jo.getInt("balance")*1.0 / 100 + "元");
                map.put("time", jo.getString("createTime"));
                lsitdatas.add(map);
            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

        return lsitdatas;
    }

}
