/*
 * Covers PersonActivity, the binding rows on it, and the Alipay form it opens. Each test sets the
 * account with loginAs or register, then starts PersonActivity directly or through MainActivity.
 * It reads fields with text and clicks rows with tap, which returns the message shown. One test
 * stops BackendServer before binding to check that a failed request leaves the row unbound, both
 * on the open page and on a later one.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Build;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldavan.finance.util.net.NetData;

import org.junit.Test;

/** The personal page, third-party binding and Alipay account. */
public class PersonTest extends AccountHarness {

    @Test
    public void personalPageShowsTheAccountRenamesAndOpensItsScreens() {
        loginAs("13800000001", "123456");
        // The head image is set before the page opens; the ImageView's 8-pixel intrinsic width
        // shows the page displays that bitmap.
        NetData.getInstance().setHeadImg(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        PersonActivity p = open(start(MainActivity.class), R.id.we_top_login);
        assertEquals(8, ((ImageView) p.findViewById(R.id.person_head)).getDrawable().getIntrinsicWidth());
        assertEquals("小明", text(p, R.id.person_nicheng));
        assertEquals("13800000001", text(p, R.id.person_phone));
        assertEquals("xiaoming@example.com", text(p, R.id.person_zhifubao));
        type(p, R.id.person_nicheng, "大明");
        assertEquals("修改成功", tap(p, R.id.person_nicheng_save));
        // Logs in again before starting MainActivity, so its header is checked against the account
        // after the rename.
        loginAs("13800000001", "123456");
        assertEquals("大明", text(start(MainActivity.class), R.id.we_top_uid_txt));
        // Each row pairs a layout id with the activity its click must start; started() gives that
        // activity's class name.
        Object[][] rows = {{R.id.person_phone_layout, BingPhoneOrModifypwdActivity.class},
                {R.id.person_pwd_layout, ModifyPwdActivity.class}, {R.id.person_zhifubao_layout, ZhiFuBaoActivity.class}};
        for (Object[] row : rows) {
            p.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), started());
        }
    }

    @Test
    public void personalPageBindsThirdPartyAccounts() {
        String uid = register();
        PersonActivity p = start(PersonActivity.class);
        // Without a nickname, the nickname field's hint is "ID:" followed by the uid that register
        // returned.
        assertEquals("ID:" + uid, ((EditText) p.findViewById(R.id.person_nicheng)).getHint().toString());
        int[][] rows = {{R.id.person_wechat_layout, R.id.person_wechat}, {R.id.person_qq_layout, R.id.person_qq},
                {R.id.person_sina_layout, R.id.person_sina}};
        for (int[] row : rows) {
            assertEquals("未绑定", text(p, row[1]));
            assertEquals("绑定成功", tap(p, row[0]));
            // After a successful bind, the row shows Build.MODEL in place of the unbound text.
            assertEquals(Build.MODEL, text(p, row[1]));
        }
    }

    @Test
    public void aFailedBindingLeavesTheRowUnbound() {
        register();
        // With the backend stopped, the bind request fails; the row reads unbound on this page and
        // on a newly started one, so the failure is not recorded as a binding.
        backend.BackendServer.stop();
        PersonActivity p = start(PersonActivity.class);
        assertEquals("绑定失败", tap(p, R.id.person_wechat_layout));
        assertEquals("未绑定", text(p, R.id.person_wechat));
        assertEquals("未绑定", text(start(PersonActivity.class), R.id.person_wechat));
    }

    @Test
    public void alipayNeedsBothFieldsAndShowsOnThePersonalPage() {
        loginAs("13800000002", "654321");
        PersonActivity p = start(PersonActivity.class);
        assertEquals("未绑定", text(p, R.id.person_zhifubao));
        ZhiFuBaoActivity z = open(p, R.id.person_zhifubao_layout);
        type(z, R.id.zhifubao_name_edittext, "小红");
        // Only the name is filled, so the form refuses to submit.
        assertEquals("请检查输入！", tap(z, R.id.top_rightbotton));
        type(z, R.id.zhifubao_account_edittext, "xh@example.com");
        assertEquals("提交成功，请等待客户审核", tap(z, R.id.top_rightbotton));
        assertTrue(z.isFinishing());
        // A newly started PersonActivity shows the submitted account; p, started earlier, is used
        // next only as the dialog's context.
        assertEquals("xh@example.com", text(start(PersonActivity.class), R.id.person_zhifubao));
        // ZhiFuBaoDialog is shown on its own to check its title and that its layout contains the
        // account field.
        ZhiFuBaoDialog dialog = new ZhiFuBaoDialog(p);
        dialog.show();
        assertEquals("完善支付宝", shadowOf(dialog).getTitle());
        assertNotNull(dialog.findViewById(R.id.zhifubao_account_edittext));
    }
}
