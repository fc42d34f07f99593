/*
 * Tests SettingsActivity's rows and the feedback form of SettingsYjActivity against the backend.
 * Rows are clicked by id and checked by the activity started or the toast shown. The share row
 * opens an AlertDialog; the test checks its items and clicks one. The feedback test fetches
 * FEEDBACK with NetUtils.httpGetter to check that the server kept the submission exactly once.
 */
package com.aldavan.finance;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.aldavan.finance.util.common.Sto;
import com.aldavan.finance.util.net.NetUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings rows, the feedback form and sharing the app. */
public class SettingsTest extends AppHarness {
    /**
     * The server address from which the stored feedback is read back after submitting.
     */
    static final String FEEDBACK = "http://app.example:8006/client/feedback";

    @Test
    public void rowsOpenAboutAndFeedbackClearTheCacheAndShare() {
        SettingsActivity s = start(SettingsActivity.class);
        s.findViewById(R.id.settings_title1).performClick();
        assertEquals(SettingsAboutActivity.class.getName(), nextStarted().getComponent().getClassName());
        TextView about = start(SettingsAboutActivity.class).findViewById(R.id.top_title);
        assertEquals("关于我们", about.getText().toString());
        s.findViewById(R.id.settings_title7).performClick();
        assertEquals(SettingsYjActivity.class.getName(), nextStarted().getComponent().getClassName());
        s.findViewById(R.id.settings_title9).performClick();
        assertEquals("清除缓存成功", toast());
        // The toasts are reset after the cache check, so the share check sees only toasts shown
        // after this point.
        ShadowToast.reset();
        s.findViewById(R.id.settings_title3).performClick();
        // The share dialog appears after the click rather than during it, so the test waits until
        // the latest AlertDialog is set.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new String[] {"微信", "朋友圈", "QQ", "QQ空间", "新浪微博"}, shadowOf(d).getItems());
        // Once the dialog is open, the share text is already stored in Sto under SHARESS, before
        // any item is chosen.
        assertTrue(Sto.getInstance(app).getString("SHARESS", "").contains("一起来赚零花钱"));
        // Item 2 is the third entry of the five listed above.
        shadowOf(d).clickOnItem(2);
        assertEquals("分享成功", toast());
    }

    @Test
    public void feedbackRefusesEmptyContentThenIsKeptByTheServer() {
        SettingsYjActivity yj = start(SettingsYjActivity.class);
        yj.findViewById(R.id.settings_yj_submit).performClick();
        // Empty content is refused with a toast, and the activity stays open.
        assertEquals("请输入反馈内容", toast());
        ((EditText) yj.findViewById(R.id.settings_yj_contact)).setText("qq 12345");
        ((EditText) yj.findViewById(R.id.settings_yj_content)).setText("希望增加夜间模式");
        yj.findViewById(R.id.settings_yj_submit).performClick();
        // Submission answers asynchronously, so the test waits for this exact toast before
        // checking that the activity finishes.
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(yj.isFinishing());
        String kept = new String(NetUtils.httpGetter(FEEDBACK), UTF_8);
        assertTrue(kept, kept.contains("希望增加夜间模式") && kept.contains("qq 12345"));
        // split on "content" gives one more piece than there are occurrences, so subtracting one
        // counts them; "a content b" gives 2 pieces, which is 1 occurrence. Exactly one means the
        // refused empty submission was not stored.
        assertEquals(1, kept.split("content").length - 1);
    }
}
