/*
 * Opens ZcDetailsActivity for a project id and tab index and checks the fragments of its pager
 * adapter: project page, comments list and updates list, plus BannerActivity. The helpers are
 * shared: open selects a tab and idles the main looper, shown waits for a fragment's content root
 * to become visible, and pages checks paging of a pull-to-refresh list. Each project id gives a
 * different server answer: p99 is refused, p8 hides its banner, p4 has no updates. One test edits
 * BackendServer's static db by reflection to remove a required field and reach the empty state.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A project's details, updates and comments tabs and its banner viewer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectDetailsTest extends AppHarness {

    /**
     * Selecting the tab and then idling the main looper lets the pager create and attach the
     * chosen fragment before the adapter's fragment fields are read.
     */
    static ZcDetailsActivity.SampleFragmentPagerAdapter open(String id, int tab) {
        ZcDetailsActivity d = start(ZcDetailsActivity.class, new Intent().putExtra("PROJECT_ID", id));
        d.tabLayout.getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        return (ZcDetailsActivity.SampleFragmentPagerAdapter) d.viewPager.getAdapter();
    }

    static View shown(Fragment f) {
        View root = f.getView();
        // The inner R.id.root view becomes visible only when filled data is shown; fillData leaves
        // it GONE when a required field is missing.
        waitFor(() -> root.findViewById(R.id.root).getVisibility() == View.VISIBLE);
        return root;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Position 0 of the list is a header, so a list with count rows has count + 1 entries. Each
     * value in counts is the row total expected after one more load: with 5, 7 the list first
     * holds 5 rows, then 7 after one pullUp. The first row's title is checked each time because
     * pulling up adds rows after it. The pullUp after the last count is not checked.
     */
    static void pages(Fragment f, String first, int... counts) {
        PullToRefreshListView pull = (PullToRefreshListView) f.getView();
        ListView list = pull.getRefreshableView();
        for (int count : counts) {
            waitFor(() -> list.getCount() == count + 1);
            assertEquals(first, ((JsonObject) list.getItemAtPosition(1)).get("title").getAsString());
            pull.pullUp();
        }
    }

    @Test
    public void projectTabShowsTheProjectAndOpensWhatItNames() {
        ZcDetailsActivity.SampleFragmentPagerAdapter tabs = open("p1", 0);
        // The three page titles are joined in order, which fixes tab 0 as project, 1 as comments
        // and 2 as updates, as the later open calls use them.
        assertEquals("项目评论动态", "" + tabs.getPageTitle(0) + tabs.getPageTitle(1) + tabs.getPageTitle(2));
        View root = shown(tabs.projectFragment);
        // ids and texts are parallel arrays: the view with ids[i] must show texts[i].
        int[] ids = {R.id.name, R.id.tag, R.id.from, R.id.summary, R.id.dayLeft, R.id.supportMoney,
                R.id.progress_text, R.id.targetMoney, R.id.owner_name, R.id.owner_intro};
        String[] texts = {"智能台灯", "【科技】【智能硬件】", "来源: 众筹网", "会随环境光自动调节亮度的护眼台灯。", "12天",
                "￥43000", "86%", "目标筹资￥50000", "光影工作室", "专注照明设计十年"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], text(root, ids[i]));
        }
        assertEquals(86, ((ProgressBar) root.findViewById(R.id.progressBar1)).getProgress());
        ViewGroup banner = root.findViewById(R.id.convenientBanner);
        assertEquals(2, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        ViewGroup repays = root.findViewById(R.id.repays);
        assertEquals(2, repays.getChildCount());
        // The first repay row has no limit, so its limit view is GONE; the second shows its limit
        // text.
        assertEquals(View.GONE, repays.getChildAt(0).findViewById(R.id.limit).getVisibility());
        assertEquals("限制200份", text(repays.getChildAt(1), R.id.limit));
        ViewGroup youlike = root.findViewById(R.id.youlike);
        assertEquals(3, youlike.getChildCount());
        assertEquals("便携投影仪", text(youlike.getChildAt(0), R.id.title));
        // Clicking the first you-like row starts the details of its project, passed in the
        // PROJECT_ID extra.
        youlike.getChildAt(0).performClick();
        assertEquals("p2", nextStarted().getStringExtra("PROJECT_ID"));
        root.findViewById(R.id.more_info).performClick();
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("详情", web.getStringExtra("TITLE"));
        assertEquals("http://app.example:8006/client/desc/p1.html", web.getStringExtra("URL"));
        // The p8 page hides the banner and loads the owner head with Glide.
        View plain = shown(open("p8", 0).projectFragment);
        assertEquals(View.GONE, plain.findViewById(R.id.convenientBanner).getVisibility());
        ImageView head = plain.findViewById(R.id.owner_head);
        Drawable[] loaded = new Drawable[1];
        // While fading in, the head drawable is a TransitionDrawable, so its second layer is
        // unwrapped. The lambda keeps the drawable in a one-element array because it can only
        // capture effectively final locals.
        waitFor(() -> (loaded[0] = (head.getDrawable() instanceof TransitionDrawable
                ? ((TransitionDrawable) head.getDrawable()).getDrawable(1) : head.getDrawable()).getCurrent())
                instanceof GlideBitmapDrawable);
        Bitmap circle = ((GlideBitmapDrawable) loaded[0]).getBitmap();
        // The corner pixel is transparent and the centre is not, which shows the owner head is
        // cropped to a circle.
        assertEquals(0, circle.getPixel(0, 0));
        assertNotEquals(0, circle.getPixel(circle.getWidth() / 2, circle.getHeight() / 2));
    }

    @Test
    public void failedLoadToastsAndReloadAsksAgain() throws Exception {
        // The server refuses p99, so a failure toast is shown and the reload view appears.
        View root = open("p99", 0).projectFragment.getView();
        assertEquals("项目不存在", toast());
        View reload = root.findViewById(R.id.reload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        ShadowToast.reset();
        reload.performClick();
        // Right after the click, reload is invisible while the request runs; once the failure
        // toast arrives it is visible again and the content root stays GONE.
        assertEquals(View.INVISIBLE, reload.getVisibility());
        assertEquals("项目不存在", toast());
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.root).getVisibility());
        // The db field is static, so get(null) reads it; repays is removed from the first entry of
        // its projects array, the one opened next as p1.
        java.lang.reflect.Field db = backend.BackendServer.class.getDeclaredField("db");
        db.setAccessible(true);
        Object p1 = db.get(null);
        p1 = p1.getClass().getMethod("getAsJsonArray", String.class).invoke(p1, "projects");
        p1 = p1.getClass().getMethod("get", int.class).invoke(p1, 0);
        p1.getClass().getMethod("remove", String.class).invoke(p1, "repays");
        View unshown = open("p1", 0).projectFragment.getView();
        waitFor(() -> unshown.findViewById(R.id.reload).getVisibility() == View.VISIBLE);
        // Without repays, p1 is no longer shown; the reload and empty views are visible instead.
        assertEquals(View.VISIBLE, unshown.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void fillDataShowsThePageOnlyWhenEveryRequiredFieldIsThere() {
        // The p99 fragment has its content root hidden; its failure toast is read first so that it
        // does not stay pending.
        ProjectFragment project = open("p99", 0).projectFragment;
        toast();
        View root = project.getView().findViewById(R.id.root);
        // full is lenient JSON, with unquoted keys and single quotes, which Gson's JsonParser
        // accepts. Each pass removes one required key from a fresh copy, and fillData must leave
        // root GONE; the key is the assertion message, so a failure names it.
        String full = "{name:'n',category:'c',tag:'t',from:'f',summary:'s',dayLeft:1,supportMoney:2,descUrl:'u',"
                + "progress:3,targetMoney:4,owner:{headerUrl:'http://app.example:8006/client/img/o.png'},youlike:[],repays:[]}";
        for (String required : new String[] {"tag", "descUrl", "progress", "owner", "repays"}) {
            JsonObject data = new JsonParser().parse(full).getAsJsonObject();
            data.remove(required);
            project.fillData(data);
            assertEquals(required, View.GONE, root.getVisibility());
        }
        JsonObject data = new JsonParser().parse(full).getAsJsonObject();
        // summary is not required: without it the page is shown and the summary is empty. owner
        // has no name in full, so owner_name is empty too.
        data.remove("summary");
        project.fillData(data);
        assertEquals(View.VISIBLE, root.getVisibility());
        assertEquals("", text(root, R.id.summary));
        assertEquals("", text(root, R.id.owner_name));
    }

    @Test
    public void updatesTabPagesAndSaysWhenThereAreNone() {
        // p1's updates show 5 rows after the first load and 7 after one more, with the same first
        // title.
        pages(open("p1", 2).projectNewsFragment, "进度更新1", 5, 7);
        // Child 1 of the fragment's view is the empty view; for p4 its reload text becomes the
        // no-updates message and is shown.
        View empty = ((ViewGroup) open("p4", 2).projectNewsFragment.getView()).getChildAt(1);
        waitFor(() -> text(empty, R.id.reload).equals("暂无动态"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.reload).getVisibility());
        // For p99 the same reload view is shown once the request fails.
        View refused = ((ViewGroup) open("p99", 2).projectNewsFragment.getView()).getChildAt(1);
        waitFor(() -> refused.findViewById(R.id.reload).getVisibility() == View.VISIBLE);
    }

    @Test
    public void commentsTabPagesTheProjectsComments() {
        // p1's comments page like its updates, 5 then 7 rows, and the first row's title stays the
        // same.
        pages(open("p1", 1).commentFragment, "用户1", 5, 7);
    }

    @Test
    public void tappedBannerImageOpensTheViewerAtThatImage() {
        View root = shown(open("p1", 0).projectFragment);
        ViewPager banner = (ViewPager) ((ViewGroup) root.findViewById(R.id.convenientBanner)).getChildAt(0);
        // The second banner child is clicked; the viewer started with the resulting intent must
        // show 2 images and open on item 1.
        banner.getChildAt(1).performClick();
        Intent viewer = nextStarted();
        assertEquals(BannerActivity.class.getName(), viewer.getComponent().getClassName());
        ViewPager pager = start(BannerActivity.class, viewer).findViewById(R.id.banner_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
