/*
 * Opens each static page in turn and checks its title text, the hidden right-hand title-bar
 * button, and that the title-bar back button finishes the page.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The static pages with the shared title bar. */
public class StaticPagesTest extends AppHarness {

    @Test
    public void staticPagesShowTheirTitleAndTheTitleBarBackClosesThem() {
        List<Class<? extends Activity>> pages = Arrays.asList(MyShouCangActivity.class, MyTieActivity.class,
                MyMsgActivity.class, SettingsAboutActivity.class);
        String[] titles = {"我的收藏", "我的贴子", "我的消息", "关于我们"};
        // Index i pairs pages.get(i) with titles[i], so both lists must keep the same order and
        // length.
        for (int i = 0; i < titles.length; i++) {
            Activity page = start(pages.get(i));
            assertEquals(titles[i], MineTabTest.text(page, R.id.top_title));
            assertEquals(View.GONE, page.findViewById(R.id.top_rightbotton).getVisibility());
            page.findViewById(R.id.top_webpageback).performClick();
            assertTrue(page.isFinishing());
        }
    }
}
