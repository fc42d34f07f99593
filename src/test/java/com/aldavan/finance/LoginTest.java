/*
 * Exercises the login screen through its buttons, reading each outcome from the toast and the
 * stored NetData fields, and checks that only a correct phone and password, or a third-party
 * sign-in once the device identity is set, logs in.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import com.aldavan.finance.util.net.NetData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The phone login and third-party login from the login screen. */
public class LoginTest extends AccountHarness {

    @Test
    public void phoneLoginRefusesBadInputAndStoresTheUser() {
        LoginActivity a = start(LoginActivity.class);
        // Checks come in order: empty phone, malformed number, empty password, then the server's
        // wrong-password answer; each tap stops at the first failure.
        assertEquals("电话号码为空", tap(a, R.id.login_botton_l));
        type(a, R.id.login_phone, "12800000001");
        assertEquals("手机号码输入错误", tap(a, R.id.login_botton_l));
        type(a, R.id.login_phone, "13800000001");
        assertEquals("登录密码为空", tap(a, R.id.login_botton_l));
        type(a, R.id.login_pwd, "000000");
        assertEquals("密码错误", tap(a, R.id.login_botton_l));
        // A refused login stores no uid.
        assertNull(NetData.getInstance().getUid(app));
        type(a, R.id.login_pwd, "123456");
        assertEquals("登录成功", tap(a, R.id.login_botton_l));
        assertEquals(MainActivity.class.getName(), started());
        NetData d = NetData.getInstance();
        assertEquals("10001", d.getUid(app));
        assertEquals("13800000001", d.getPhone(app));
        assertEquals("小明", d.getNicheng(app));
        assertEquals("xiaoming@example.com", d.getZhifubaoAccount(app));
        // The first back press only warns; the screen stays open.
        a.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void thirdPartySignInLogsInTheAccountBoundToItsUnionId() {
        int[] buttons = {R.id.login_qq_view, R.id.login_wechat_view, R.id.login_sina_view};
        for (int id : buttons) {
            // Before the device identity is set, each of the three buttons fails.
            assertEquals("登录失败", tap(start(LoginActivity.class), id));
        }
        // Once ANDROID_ID holds this value, each button logs in uid 10003 and opens the main
        // screen.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-10003");
        for (int id : buttons) {
            assertEquals("登录成功", tap(start(LoginActivity.class), id));
            assertEquals(MainActivity.class.getName(), started());
            assertEquals("10003", NetData.getInstance().getUid(app));
        }
        // The nickname from getWechat is stored with the account.
        assertEquals("阿强", NetData.getInstance().getWechat(app).getNickName());
    }
}
