/*
 * Logs in as backend accounts with known balances, then opens the cash, points and invitees
 * screens. Each test waits for their asynchronous loads to fill the views and clicks their
 * buttons. The row helper renders one list row so a record can be compared as a single string.
 * Withdrawals and point conversions are checked through toasts and by reopening a screen to see
 * the server's new state.
 */
package com.aldavan.finance;

import static com.aldavan.finance.MineTabTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The cash, points and invitees screens. */
public class WalletTest extends AppHarness {

    @Test
    public void cashShowsBalanceAndRankAndWithdrawsTheWholeBalance() {
        // This account holds 1004 cents, shown as "￥ 10.04".
        loginAs("13800000006", "100400");
        MyCashActivity cash = start(MyCashActivity.class);
        waitFor(() -> "￥ 10.04".equals(text(cash, R.id.mycash_money)));
        assertEquals("4名", text(cash, R.id.mycash_rank));
        // The right-hand title button withdraws the whole balance. The reopened screen shows a
        // zero balance and a -10.04 withdrawal record at row 0.
        cash.findViewById(R.id.top_rightbotton).performClick();
        assertEquals("已经提交，请等待客服联系您", toast());
        MyCashActivity after = start(MyCashActivity.class);
        waitFor(() -> "￥ 0.0".equals(text(after, R.id.mycash_money)));
        assertEquals("提现到支付宝 -10.04元 余额 0.0元", row(after, 0, R.id.cash_item_title,
                R.id.cash_item_addmoney, R.id.cash_item_timemoney));
    }

    @Test
    public void withdrawalWithoutTheServersYesIsNotReportedAsSubmitted() {
        loginAs("13800000006", "100400");
        MyCashActivity cash = start(MyCashActivity.class);
        waitFor(() -> "￥ 10.04".equals(text(cash, R.id.mycash_money)));
        // The backend stops only after the balance has loaded, so the failure comes from the
        // withdrawal request itself and must not be reported as submitted.
        backend.BackendServer.stop();
        cash.findViewById(R.id.top_rightbotton).performClick();
        assertEquals("提交失败", toast());
    }

    @Test
    public void withdrawalUnderTenYuanIsRefusedBeforeAnyRequest() {
        // A balance of 8.0 is under the ten-yuan minimum. The refusal toast is read without
        // waiting because it is shown before any request is made.
        loginAs("13800000002", "654321");
        MyCashActivity cash = start(MyCashActivity.class);
        waitFor(() -> "￥ 8.0".equals(text(cash, R.id.mycash_money)));
        cash.findViewById(R.id.top_rightbotton).performClick();
        assertEquals("提现金额不足，继续努力吧!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pointsConvertToCashOnTheServerAndARepeatShowsTheServersRefusal() {
        loginAs("13800000001", "123456");
        MyINtegralActivity points = start(MyINtegralActivity.class);
        waitFor(() -> "1500".equals(text(points, R.id.myintegral_integral)));
        // All 1500 points are converted. The new record is at row 0, and a second click gets the
        // server's refusal, since no points are left.
        points.findViewById(R.id.myintegral_tomoney).performClick();
        waitFor(() -> "积分兑换成功".equals(ShadowToast.getTextOfLatestToast())
                && "0".equals(text(points, R.id.myintegral_integral)));
        assertEquals("积分兑换现金 -1500积分 余额 0积分", row(points, 0, R.id.cash_item_title,
                R.id.cash_item_addmoney, R.id.cash_item_timemoney));
        points.findViewById(R.id.myintegral_tomoney).performClick();
        waitFor(() -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
        MyCashActivity cash = start(MyCashActivity.class);
        // The conversion shows up on the cash screen as a higher cash balance.
        waitFor(() -> "￥ 40.8".equals(text(cash, R.id.mycash_money)));
    }

    @Test
    public void inviteesShowCountAndRowsAndTheInviteButtonOpensTheInvitationPage() {
        loginAs("13800000001", "123456");
        MyTudiActivity tudi = start(MyTudiActivity.class);
        waitFor(() -> "3".equals(text(tudi, R.id.mytudi_tudi)));
        // Row 1 is an invitee without a nickname, so it shows the default title.
        assertEquals("小徒弟 ID:10004 1.0元 2025-03-05 09:30:00", row(tudi, 1, R.id.tudi_item_title,
                R.id.tudi_item_uid, R.id.tudi_item_addmoney, R.id.tudi_item_time));
        // The invite button opens SecondActivity on the invitation page.
        tudi.findViewById(R.id.mytudi_toinvate).performClick();
        Intent page = nextStarted();
        assertEquals(SecondActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://app.finance-host.example:8006/jifen/invitation.html", page.getStringExtra("cominUrl"));
    }

    /**
     * Builds the view for the row at position from the adapter of the list with id list, with no
     * view to reuse. It joins the texts of the given ids with single spaces; each id must be a
     * TextView in that row.
     */
    private static String row(Activity a, int position, int... ids) {
        ListView list = a.findViewById(R.id.list);
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
        }
        return s.toString();
    }
}
