/*
 * Builds the settings screen and wires each row to its action: two rows open the about and
 * SettingsYj screens, one shows a cache message, and one shares the app. Sharing is a two-step
 * chain: NetData fetches the share content asynchronously, its callback parses the JSON and loads
 * the four fields into the UmengShare singleton, and only then is the direct share started. All
 * four actions use the act reference from BaseActivity for toasts and intents.
 */
package com.aldavan.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.aldavan.finance.library.UmengShare;
import com.aldavan.finance.util.BaseActivity;
import com.aldavan.finance.util.net.NetAsyncTask;
import com.aldavan.finance.util.net.NetData;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        common(this, "设置", null);

        // Opens the static about screen.
        findViewById(R.id.settings_title1).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(act, SettingsAboutActivity.class);
                startActivity(it);
            }
        });

        findViewById(R.id.settings_title7).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(act, SettingsYjActivity.class);
                startActivity(it);
            }
        });

        // Only a long toast is shown for this row.
        findViewById(R.id.settings_title9).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(act, "清除缓存成功", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.settings_title3).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // resultCode and errmsg are ignored; success is judged only by whether the result
                // parses.
                NetData.getInstance().getShare(act, new NetAsyncTask.OnNetResultListener() {
                    @Override
                    public void onResult(int resultCode, String result, String errmsg) {
                        // A null or unparsable result, or a missing title, content, iconUrl or
                        // targetUrl key, lands in the catch and shows the failure toast instead of
                        // sharing.
                        try{
                            JSONObject obj = new JSONObject(result);

                            UmengShare.getInstance(act).
                                    set(
                                            obj.getString("title"),
                                            obj.getString("content"),
                                            obj.getString("iconUrl"),
                                            obj.getString("targetUrl"));
                        } catch(Exception e) {
                            e.printStackTrace();
                            Toast.makeText(act, "分享失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Runs only once the share content is set.
                        UmengShare.getInstance(act).shareDirect(act);
                    }
                });
            }
        });
    }
}
