/*
 * Drives BingPhoneOrModifypwdActivity and ModifyPwdActivity through their messages in order; tap
 * from AccountHarness clicks a view and returns the message shown. SMS codes are read with
 * BackendServer.outbox for the phone, so a test types the code the server issued. Each flow ends
 * by checking that the activity is finishing and that login with the new credentials returns 1. A
 * wrong password is expected to give anything other than 1.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldavan.finance.util.net.NetData;

import org.junit.Test;

import backend.BackendServer;

/** The forgotten password, phone binding and password change. */
public class PasswordTest extends AccountHarness {

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        BingPhoneOrModifypwdActivity a = open(start(LoginActivity.class), R.id.login_forgetpwd);
        assertEquals("忘记密码", text(a, R.id.top_title));
        // Validation order: an empty phone is reported when a code is requested, and a 10-digit
        // number is refused as malformed on submit.
        assertEquals("电话号码为空", tap(a, R.id.bing_getyzm));
        type(a, R.id.bing_phone, "1380000000");
        assertEquals("手机号码输入错误", tap(a, R.id.bing_submit));
        type(a, R.id.bing_phone, "13800000002");
        assertEquals("验证码已发送", tap(a, R.id.bing_getyzm));
        assertEquals("验证码为空", tap(a, R.id.bing_submit));
        // outbox returns the code sent to this phone by the getyzm tap above, so the code must be
        // requested before it is read.
        type(a, R.id.bing_yzm, BackendServer.outbox("13800000002"));
        assertEquals("密码为空", tap(a, R.id.bing_submit));
        type(a, R.id.bing_pwd, "abcdef");
        assertEquals("密码重置成功", tap(a, R.id.bing_submit));
        assertTrue(a.isFinishing());
        assertEquals(1, login("13800000002", "abcdef"));
        // The password used by loginAs for this phone in the last test no longer works after the
        // reset.
        assertTrue(login("13800000002", "654321") != 1);
    }

    @Test
    public void personalPageBindsAPhoneAndPassword() {
        register();
        BingPhoneOrModifypwdActivity a = open(start(PersonActivity.class), R.id.person_phone_layout);
        assertEquals("绑定手机", text(a, R.id.top_title));
        type(a, R.id.bing_phone, "13800000001");
        // The number used for login in other tests is already bound, so the code request is
        // refused before anything is sent.
        assertEquals("该手机号已被绑定", tap(a, R.id.bing_getyzm));
        type(a, R.id.bing_phone, "13900000009");
        assertEquals("验证码已发送", tap(a, R.id.bing_getyzm));
        // A wrong code with the other fields filled must be refused by the server; the issued code
        // is then typed over it.
        type(a, R.id.bing_yzm, "000000");
        type(a, R.id.bing_pwd, "pw1234");
        assertEquals("验证码错误", tap(a, R.id.bing_submit));
        type(a, R.id.bing_yzm, BackendServer.outbox("13900000009"));
        assertEquals("绑定成功", tap(a, R.id.bing_submit));
        assertTrue(a.isFinishing());
        assertEquals("13900000009", NetData.getInstance().getPhone(app));
        assertEquals(1, login("13900000009", "pw1234"));
    }

    @Test
    public void passwordChangeNeedsAllFieldsAMatchAndTheOldPassword() {
        loginAs("13800000002", "654321");
        ModifyPwdActivity a = open(start(PersonActivity.class), R.id.person_pwd_layout);
        // With all three fields empty, the generic input error comes before the match check.
        assertEquals("输入错误", tap(a, R.id.modifypwd_button));
        type(a, R.id.modifypwd_oldpwd_edittext, "111111");
        type(a, R.id.modifypwd_newpwd_edittext, "abcdef");
        type(a, R.id.modifypwd_newpwd2_edittext, "abcdeF");
        assertEquals("新密码不一致", tap(a, R.id.modifypwd_button));
        type(a, R.id.modifypwd_newpwd2_edittext, "abcdef");
        // The new passwords match but the old one is wrong, so the change is refused.
        assertEquals("密码修改失败", tap(a, R.id.modifypwd_button));
        type(a, R.id.modifypwd_oldpwd_edittext, "654321");
        assertEquals("密码修改成功", tap(a, R.id.modifypwd_button));
        assertTrue(a.isFinishing());
        assertEquals(1, login("13800000002", "abcdef"));
    }
}
