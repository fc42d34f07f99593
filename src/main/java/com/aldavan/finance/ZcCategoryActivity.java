/*
 * Shows a filterable list for one category, driven by three spinners (category, progress, sort)
 * whose options come from the GRID_DATA JSON passed in the launching intent. onCreate reads the
 * intent, builds the spinner adapters in initSpinnerData, preselects the category whose name
 * matches NAME, then starts the CategoryHolder. Each spinner listener updates one of the shared
 * fields category, progress or status, then calls clear and loadData on the holder. The holder
 * reads those fields through its overridden getters.
 */
package com.aldavan.finance;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.aldavan.finance.adapter.BeanAdapter;
import com.aldavan.finance.adapter.ViewHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.angmarch.views.NiceSpinner;

public class ZcCategoryActivity extends Activity implements View.OnClickListener {

    NiceSpinner spinner_category;
    NiceSpinner spinner_progress;
    NiceSpinner spinner_status;
    /**
     * Start values only: onCreate replaces category with the CATEGORY extra, and initSpinnerData
     * replaces progress and status with the first pid and sid from the JSON.
     */
    String category = "全部";
    String progress = "默认";
    String status = "全部";
    TextView title;
    /**
     * Expected shape is {"data":{"catagory":[...],"process":[...],"sort":[...]}}, where each entry
     * is an object with a name plus categoryId, pid or sid.
     */
    private JsonObject gridJson;
    SpinnerAdapter cateGoryAdapter;
    SpinnerAdapter cateGoryProgress;
    SpinnerAdapter cateGoryStatus;
    CategoryHolder categoryHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zc_category);
        title = (TextView) findViewById(R.id.top_title);
        findViewById(R.id.top_webpageback).setOnClickListener(this);
        categoryHolder = new CategoryHolder(this);
        // NAME sets the title and is later used to find the matching spinner entry, while CATEGORY
        // supplies the filter id.
        String categoryName = getIntent().getStringExtra("NAME");
        title.setText(categoryName);
        category = getIntent().getStringExtra("CATEGORY");
        spinner_category = (NiceSpinner) findViewById(R.id.spinner_category);
        spinner_progress = (NiceSpinner) findViewById(R.id.spinner_progress);
        spinner_status = (NiceSpinner) findViewById(R.id.spinner_status);
        // Parsed before initSpinnerData, which reads the data arrays from it.
        gridJson = new JsonParser().parse(getIntent().getStringExtra("GRID_DATA")).getAsJsonObject();
        initSpinnerData();
        // Matches on display name because SpinnerAdapter.getItem returns the entry's name. If no
        // entry matches, setSelectedIndex is never called.
        for (int i = 0; i < cateGoryAdapter.getCount(); i++) {
            if (cateGoryAdapter.getItem(i).equals(categoryName)) {
                spinner_category.setSelectedIndex(i);
                break;
            }
        }
        // Runs last, so the holder starts with category, progress and status already set.
        categoryHolder.onCreate();
    }

    /**
     * Appends without clearing, so calling it twice on one adapter would duplicate entries. Each
     * array element must be a JSON object or getAsJsonObject throws.
     */
    private void fillSpinner(SpinnerAdapter adapter, JsonArray items) {
        for (int i = 0; i < items.size(); i++) {
            adapter.list.add(items.get(i).getAsJsonObject());
        }
    }

    private void initSpinnerData() {

        cateGoryAdapter = new SpinnerAdapter(this);
        cateGoryProgress = new SpinnerAdapter(this);
        cateGoryStatus = new SpinnerAdapter(this);

        JsonObject spinner = gridJson.get("data").getAsJsonObject();

        JsonArray catagory = spinner.get("catagory").getAsJsonArray();
        fillSpinner(cateGoryAdapter, catagory);
        JsonArray process = spinner.get("process").getAsJsonArray();
        fillSpinner(cateGoryProgress, process);
        JsonArray sort = spinner.get("sort").getAsJsonArray();
        fillSpinner(cateGoryStatus, sort);

        // Needs non-empty process and sort arrays, because get(0) fails on an empty list. For
        // example, a first process entry with pid "1" makes "1" the starting progress.
        progress = cateGoryProgress.list.get(0).get("pid").getAsString();
        status = cateGoryStatus.list.get(0).get("sid").getAsString();

        spinner_category.setAdapter(cateGoryAdapter);
        spinner_progress.setAdapter(cateGoryProgress);
        spinner_status.setAdapter(cateGoryStatus);

        spinner_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final android.view.View view, int position, final long id) {
                // position indexes list, which keeps the order of the JSON array.
                JsonObject item = cateGoryAdapter.list.get(position);
                title.setText(item.get("name").getAsString());
                // Replaces the intent's category id with the chosen entry's categoryId, then
                // clears and reloads the holder.
                category = item.get("categoryId").getAsString();
                categoryHolder.clear();
                categoryHolder.loadData();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        spinner_progress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final android.view.View view, int position, final long id) {
                JsonObject item = cateGoryProgress.list.get(position);
                // Same pattern as the category listener, but it only changes progress.
                progress = item.get("pid").getAsString();
                categoryHolder.clear();
                categoryHolder.loadData();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        spinner_status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final android.view.View view, int position, final long id) {
                JsonObject item = cateGoryStatus.list.get(position);
                // Stores the chosen sort entry's sid in status.
                status = item.get("sid").getAsString();
                categoryHolder.clear();
                categoryHolder.loadData();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_webpageback:
                finish();
                break;
        }
    }

    /**
     * Passes the activity's current filter fields to ZcViewHolder through getters, and leaves
     * addHeader empty.
     */
    class CategoryHolder extends ZcViewHolder {

        public CategoryHolder(Activity context) {
            super(context);
        }

        @Override
        protected void addHeader() {
        }

        @Override
        protected String getCategory() {
            return category;
        }

        @Override
        protected String getProgress() {
            return progress;
        }

        @Override
        protected String getStatus() {
            return status;
        }
    }

    /**
     * Wraps the JsonObject entries of one spinner and shows each entry's name in
     * tv_tinted_spinner.
     */
    class SpinnerAdapter extends BeanAdapter<JsonObject> {

        public SpinnerAdapter(Context context) {
            super(context, R.layout.spinner_list_item);
        }

        @Override
        public Object getItem(int position) {
            // Returns the name string rather than the JsonObject; onCreate's equals check against
            // NAME depends on this.
            return list.get(position).get("name").getAsString();
        }

        @Override
        public void getView(int position, ViewHolder holder, JsonObject bean) {
            holder.text(R.id.tv_tinted_spinner, bean.get("name").getAsString());
        }
    }
}
