/*
 * Shows the about layout and passes the title "关于我们" to the BaseActivity common setup, with null
 * as its third argument.
 */
package com.aldavan.finance;

import android.os.Bundle;

import com.aldavan.finance.util.BaseActivity;

public class SettingsAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_about);

        common(this, "关于我们", null);
    }

}
