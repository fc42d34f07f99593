/*
 * Shows a paged, pull-to-refresh list of entries for one project, fetched from the server with the
 * request action held in the action field. Pulling down resets page to 1 and reloads, and pulling
 * up requests the page held in page. loadData posts action, uid, pageNo and projectId. A non-empty
 * result clears the list when page is 1, appends the rows and advances page. An empty result
 * relabels the reload button. A separately inflated empty view acts as the list's spinner and
 * reload button while the list has no rows.
 */
package com.aldavan.finance;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldavan.finance.adapter.BeanAdapter;
import com.aldavan.finance.adapter.ViewHolder;
import com.aldavan.finance.util.JsonStr;
import com.aldavan.finance.util.net.NetData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class ProjectNewsFragment extends Fragment {
    static final String ARG_PARAM1 = "param1";
    static final String ARG_PARAM2 = "param2";

    /**
     * Holds the latest request so loadData can cancel it if it is still running.
     */
    Future<JsonObject> future;
    PullToRefreshListView mPullRefreshListView;


    private String projectID;
    private String mParam2;
    Context context;
    /**
     * Its list holds the rows from every page loaded since the last reset to page 1.
     */
    BeanAdapter<JsonObject> adapter;
    private View rootView;

    View emptyView;
    /**
     * The next page to request. It starts at 1 and grows only after a non-empty page arrives. For
     * example, after pages 1 and 2 have loaded it is 3, and a pull-down sets it back to 1.
     */
    int page = 1;
    /**
     * The action this list asks the server for; CommentFragment asks for comments instead.
     */
    String action = "getProjectDynamic";


    public static ProjectNewsFragment newInstance(String param1, String param2) {
        ProjectNewsFragment fragment = new ProjectNewsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ProjectNewsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            projectID = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view still attached to an earlier container is detached so it can be returned
        // again; otherwise adding it fails because it already has a parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_project_news, null);
            initView(rootView);
        }
        return rootView;
    }

    public void initView(View view) {
        Log.v("view", "onViewCreated fragment_project_news");
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Inflated apart from the layout and set as the list's empty view, so its spinner and
        // reload button show only while the adapter has no rows.
        emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
        emptyView.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        mPullRefreshListView.setEmptyView(emptyView);
        // These three labels set the header shown when pulling down.
        mPullRefreshListView.getLoadingLayoutProxy().setPullLabel("下拉可以刷新");
        mPullRefreshListView.getLoadingLayoutProxy().setReleaseLabel("松开立即刷新");
        mPullRefreshListView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新数据中...");
        // getLoadingLayoutProxy(false, true) targets only the footer, so these labels apply to
        // pulling up.
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉可以加载更多");
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开立即加载更多");
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载更多的数据...");
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting page makes the callback clear the old rows before it adds the new
                // ones.
                page = 1;
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // page is left as it is, so this requests the next page and appends the rows.
                loadData();
            }
        });
        adapter = new BeanAdapter<JsonObject>(getActivity(), R.layout.news_item) {
            @Override
            public void getView(int position, ViewHolder holder, JsonObject data) {
                holder.text(R.id.name, data.get("title").getAsString());
                holder.text(R.id.time, data.get("time").getAsString());
                holder.text(R.id.content, data.get("content").getAsString());
                // Hides the timeline connector above the first row and below the last row. With
                // three rows, row 0 hides its top line, row 2 hides its bottom line, and row 1
                // shows both; a single row hides both.
                holder.get(R.id.line_top).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                holder.get(R.id.line_bottom).setVisibility(position == list.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            }
        };
        mPullRefreshListView.setAdapter(adapter);
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        loadData();
    }

    /**
     * Builds the request from the current action, page and projectID, so callers set page before
     * they call it.
     */
    public void loadData() {
        if (future != null) {
            if (!future.isDone()) {
                future.cancel(true);
            }
        }
        emptyView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        emptyView.findViewById(R.id.reload).setVisibility(View.INVISIBLE);
        final NetData netData = NetData.getInstance();
        Log.v("view", JsonStr.on()
                .add("action", action)
                .add("uid", netData.getUid(context))
                .add("pageNo", page)
                .add("projectId", projectID)
                .str());
        future = Ion.with(context).load(netData.getUrl()).setBodyParameter("req",
                JsonStr.on()
                        .add("action", action)
                        .add("uid", netData.getUid(context))
                        .add("pageNo", page)
                        .add("projectId", projectID)
                        .str())
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {
                        // Called before any check so the pull indicator stops on every outcome,
                        // including errors.
                        mPullRefreshListView.onRefreshComplete();
                        if (e != null) {
                            Toast.makeText(context, "出错了,在试一次吧!", Toast.LENGTH_SHORT).show();
                            emptyView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                            emptyView.findViewById(R.id.reload).setVisibility(View.VISIBLE);
                            return;
                        }
                        int status = json.get("status").getAsInt();

                        if (status == 1) {
                            // On status 1, "data" must be a JSON array of row objects.
                            final JsonArray array = json.get("data").getAsJsonArray();
                            if (array.size() > 0) {
                                // The list is cleared only for page 1, so a refresh replaces the
                                // rows and a pull-up adds to them.
                                if (page == 1) {
                                    adapter.list.clear();
                                }
                                page++;
                                for (int i = 0; i < array.size(); i++) {
                                    adapter.list.add(array.get(i).getAsJsonObject());
                                }
                            } else {
                                // An empty page leaves page and the list unchanged and relabels
                                // the reload button.
                                emptyView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                                emptyView.findViewById(R.id.reload).setVisibility(View.VISIBLE);
                                ((TextView) emptyView.findViewById(R.id.reload)).setText("暂无动态");
                            }
                            // Runs for both empty and non-empty results so the list redraws from
                            // adapter.list.
                            adapter.notifyDataSetChanged();
                        } else {
                            // On any other status, the server's "msg" is shown if it can be read;
                            // otherwise the fixed error toast is shown, and reload comes back.
                            try {
                                final String msg = json.get("msg").getAsString();
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                Toast.makeText(context, "出错了,在试一次吧!", Toast.LENGTH_SHORT).show();
                            }
                            emptyView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                            emptyView.findViewById(R.id.reload).setVisibility(View.VISIBLE);
                        }
                    }


                });
    }

}
