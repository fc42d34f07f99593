/*
 * Tests the first tab's project list built by ZcViewHolder in MainActivity, and
 * ZcCategoryActivity. List rows are Gson JsonObjects read through names, which skips the header at
 * position 0. Each row maps to its name, or to "type" plus its type field when it has no name, as
 * with the two type rows at the top. Paging is checked through pullUp and pullDown, the holder's
 * page field and the toast shown when a page has no data. The category screen reloads its list
 * when one of its three NiceSpinners changes.
 */
package com.aldavan.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.angmarch.views.NiceSpinner;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The project list of the first tab, its paging rules and the category screen. */
public class ProjectListTest extends AppHarness {

    static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 1; i < list.getCount(); i++) {
            JsonObject row = (JsonObject) list.getItemAtPosition(i);
            // row.get("type") is a JsonElement, so the concatenation uses its JSON text: a type of
            // 0 gives "type0".
            names.add(row.has("name") ? row.get("name").getAsString() : "type" + row.get("type"));
        }
        return names;
    }

    /**
     * Changes one spinner and waits until the row names equal rows, in that order.
     */
    static void pick(ZcCategoryActivity cat, NiceSpinner spinner, int index, String... rows) {
        spinner.setSelection(index);
        waitFor(() -> names(list(cat)).equals(Arrays.asList(rows)));
    }

    @Test
    public void firstTabShowsCategoriesAndProjectsPageByPageAndOpensThem() {
        MainActivity main = start(MainActivity.class);
        PullToRefreshListView pull = main.findViewById(R.id.list);
        ListView list = pull.getRefreshableView();
        // More than two children means the header and some rows are laid out; child 1 holds the
        // category grid, which must reach 8 entries.
        waitFor(() -> list.getChildCount() > 2);
        GridView grid = list.getChildAt(1).findViewById(R.id.gridview);
        waitFor(() -> grid.getCount() == 8);
        // The first load gives 7 rows, two type rows and five projects, so the list count
        // including the header is 8.
        assertEquals(Arrays.asList("type0", "type1", "智能台灯", "便携投影仪", "有机大米", "山区果园", "乡村图书角"), names(list));
        pull.pullUp();
        // Paging grows the list from 8 to 13 and then to 15 entries; the third pullUp returns
        // nothing and gives the no-more-data toast.
        waitFor(() -> list.getCount() == 13);
        pull.pullUp();
        waitFor(() -> list.getCount() == 15);
        pull.pullUp();
        assertEquals("没有更多数据了!", toast());
        // Position 4 is names index 3, the fourth row, so the started details carry that project's
        // id, p2.
        list.performItemClick(null, 4, 0);
        Intent details = nextStarted();
        assertEquals(ZcDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("p2", details.getStringExtra("PROJECT_ID"));
        // Grid item 2 opens the category screen with its name, id and the grid data as JSON text,
        // which must contain a status of 1.
        grid.performItemClick(null, 2, 0);
        Intent category = nextStarted();
        assertEquals(ZcCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("农业", category.getStringExtra("NAME"));
        assertEquals("48b2c9e842298511940adb2f", category.getStringExtra("CATEGORY"));
        assertTrue(category.getStringExtra("GRID_DATA").contains("\"status\":1"));
    }

    @Test
    public void pageMovesOnlyAfterAPageWithDataAndPageOneReplacesTheRowsUnderTheHeaders() {
        MainActivity main = start(MainActivity.class);
        waitFor(() -> list(main).getCount() == 8);
        // A second holder is built on the same activity so that its adapter, grid data and page
        // can be read directly; onCreate loads both its lists.
        ZcViewHolder holder = new ZcViewHolder(main);
        holder.onCreate();
        waitFor(() -> holder.adapter.list.size() == 7);
        waitFor(() -> holder.gridAdapter != null && holder.gridAdapter.list.size() == 8);
        // With gridData cleared, loadGridData fetches the categories again; the grid adapter still
        // holds 8 entries afterwards.
        holder.gridData = null;
        holder.loadGridData();
        waitFor(() -> holder.gridData != null);
        assertEquals(8, holder.gridAdapter.list.size());
        // page is the next page to ask for: after page 1 has loaded with data, it is 2.
        assertEquals(2, holder.page);
        holder.mPullRefreshListView.pullUp();
        waitFor(() -> holder.adapter.list.size() == 12);
        holder.mPullRefreshListView.pullUp();
        waitFor(() -> holder.adapter.list.size() == 14);
        holder.mPullRefreshListView.pullUp();
        assertEquals("没有更多数据了!", toast());
        // Pages 2 and 3 returned rows and moved page to 4; the empty answer for page 4 leaves it
        // at 4.
        assertEquals(4, holder.page);
        // pullDown loads page one again and replaces the rows under the headers, so the adapter is
        // back to 7 rows and page to 2.
        holder.mPullRefreshListView.pullDown();
        waitFor(() -> holder.adapter.list.size() == 7);
        assertEquals(2, holder.page);
        // clear resets page to 1; loadData then brings MainActivity's list back to 8 entries,
        // starting with the two type rows.
        holder.clear();
        assertEquals(1, holder.page);
        holder.loadData();
        waitFor(() -> list(main).getCount() == 8);
        assertEquals(Arrays.asList("type0", "type1", "智能台灯"), names(list(main)).subList(0, 3));
    }

    @Test
    public void unknownCategoryNamesGetTheOtherIcon() {
        // A holder with a null context can still map category names to icons; a name it does not
        // know gets the other icon.
        ZcViewHolder holder = new ZcViewHolder(null);
        assertEquals(R.drawable.zc_sort_science, holder.getIconByName("科技"));
        assertEquals(R.drawable.zc_sort_other, holder.getIconByName("旅游"));
    }

    @Test
    public void categoryScreenReloadsTheListForEachFilter() {
        // gridData is read from a holder built with a null context, so the constructor sets it
        // without a context.
        ZcCategoryActivity cat = start(ZcCategoryActivity.class, new Intent(app, ZcCategoryActivity.class)
                .putExtra("GRID_DATA", new ZcViewHolder(null).gridData)
                .putExtra("CATEGORY", "1caaa00704ea0af53adad706").putExtra("NAME", "科技"));
        TextView title = cat.findViewById(R.id.top_title);
        assertEquals("科技", title.getText().toString());
        // The category passed in the extras is preselected at spinner position 1.
        assertEquals(1, cat.spinner_category.getSelectedItemPosition());
        waitFor(() -> names(list(cat)).equals(Arrays.asList("智能台灯", "便携投影仪")));
        // Status index 2 gives the same two projects in reverse order, progress index 2 leaves
        // one, and category index 2 switches to another category and retitles the screen.
        pick(cat, cat.spinner_status, 2, "便携投影仪", "智能台灯");
        pick(cat, cat.spinner_progress, 2, "便携投影仪");
        pick(cat, cat.spinner_category, 2, "山区果园");
        assertEquals("农业", title.getText().toString());
        cat.findViewById(R.id.top_webpageback).performClick();
        assertTrue(cat.isFinishing());
    }
}
