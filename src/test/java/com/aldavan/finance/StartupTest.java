package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.aldavan.finance.util.net.NetData;

import org.junit.Test;

public class StartupTest extends AppHarness {

    @Test
    public void newDeviceIsRegisteredAndReachesTheMainScreenOnTheWelfarePage() {
        start(WelcomeActivity.class);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(MainActivity.HOME[0], main.getStringExtra("cominUrl"));
        assertNotNull(NetData.getInstance().getUid(app));
    }
}
