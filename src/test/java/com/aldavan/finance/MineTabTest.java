/*
 * Checks the mine tab of MainActivity against the app and backend that AppHarness provides. Each
 * test first sets the account state, either by logging in with a known phone and password or by
 * registering through NetData without a nickname. It then starts MainActivity and reads TextViews
 * by id through the shared text helper. The second test also stores a task through TaskMgr before
 * the activity starts. It reads that task back through a private method by reflection, and clicks
 * each header and bottom row in turn to check which activity each one starts.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.TextView;

import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.util.task.TaskMgr;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The mine tab of MainActivity. */
public class MineTabTest extends AppHarness {

    @Test
    public void refreshReportsOnlyTheServersAnswer() {
        loginAs("13800000001", "123456");
        List<Object> got = new ArrayList<>();
        // onRefreshApp hands its answer to a callback, so the answers are collected in a list; the
        // test waits until at least one has arrived and checks only that the first is not null.
        NetData.getInstance().onRefreshApp(app, got::add);
        waitFor(() -> !got.isEmpty());
        assertNotNull(got.get(0));
    }

    @Test
    public void mineTabShowsTheServersCountsStoresTaskStatesAndOpensItsRows() throws Exception {
        loginAs("13800000001", "123456");
        TaskMgr mgr = TaskMgr.getInstance(app);
        // The task is stored with taskState 1 before MainActivity starts; once the tab has loaded,
        // the same task is expected to read back with taskState 5, and the four line counters to
        // read 0 0 1 0 with only this task stored.
        mgr.addOneTask(app, "t2", "2025-03-01", "{\"data\":{\"tid\":\"t2\",\"title\":\"试玩·拼图乐\",\"taskState\":1,\"subtasks\":[]}}");
        MainActivity main = start(MainActivity.class);
        // Only the cash text is waited for; the header assertions after it run at once, so they
        // expect to be filled by the same update.
        waitFor(() -> "现金￥25.8".equals(text(main, R.id.we_head_money_cnt)));
        assertEquals("小明", text(main, R.id.we_top_uid_txt));
        assertEquals("积分1500", text(main, R.id.we_head_integral_cnt));
        assertEquals("邀请3人", text(main, R.id.we_head_apprentice_cnt));
        // The four counters are joined with spaces so one assertion covers all of them and a
        // failure shows them side by side.
        assertEquals("0 0 1 0", text(main, R.id.we_line_1_txt) + " " + text(main, R.id.we_line_2_txt) + " "
                + text(main, R.id.we_line_3_txt) + " " + text(main, R.id.we_line_4_txt));
        // getTaskByTid is not public, so it is looked up by its exact parameter types and made
        // accessible before being invoked with null as the third argument.
        Method row = TaskMgr.class.getDeclaredMethod("getTaskByTid", Context.class, String.class, String.class);
        row.setAccessible(true);
        assertEquals(5, ((JSONObject) row.invoke(mgr, app, "t2", null)).getInt("taskState"));

        // ids and opened are parallel arrays: clicking ids[i] must start opened[i], so a new row
        // needs an entry in both at the same index.
        int[] ids = {R.id.we_head_mycash, R.id.we_head_myintegral, R.id.we_head_myapprentice, R.id.we_middle,
                R.id.we_bottom_title1, R.id.we_bottom_title2, R.id.we_bottom_title3, R.id.we_bottom_title4};
        Class<?>[] opened = {MyCashActivity.class, MyINtegralActivity.class, MyTudiActivity.class,
                SecondActivity.class, MyShouCangActivity.class, MyTieActivity.class, MyMsgActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            // The started intent is read right after each click, so the two arrays must follow the
            // order of the clicks.
            assertEquals(opened[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void headerShowsTheIdWhenTheAccountHasNoNickname() {
        // Registers with a null second argument and waits until NetData reports a uid; with no
        // nickname, the header is expected to show "ID:" followed by that uid.
        NetData.getInstance().tryRegister(app, null);
        waitFor(() -> NetData.getInstance().getUid(app) != null);
        MainActivity main = start(MainActivity.class);
        assertEquals("ID:" + NetData.getInstance().getUid(app), text(main, R.id.we_top_uid_txt));
    }

    /**
     * Casts the found view to TextView, so a wrong id or a view of another type fails with an
     * exception rather than an assertion error.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
