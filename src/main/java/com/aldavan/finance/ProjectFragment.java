/*
 * Fetches one project's details from the server and renders them as an image banner, text and
 * progress fields, an owner card with a round avatar, and two inline lists built from the
 * "youlike" and "repays" arrays. onCreateView inflates the layout only once, and initView wires
 * the views and then calls loadData. loadData posts a getProjectDetail request through Ion. On
 * status 1 it passes the data object to setupBanner and then to fillData. fillData makes the
 * content root visible only when every required field parses, and the callback reads that
 * visibility to decide between hiding the empty view and offering reload.
 */
package com.aldavan.finance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldavan.finance.adapter.BeanAdapter;
import com.aldavan.finance.adapter.ViewHolder;
import com.aldavan.finance.util.JsonStr;
import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.view.GlideCircleTransform;
import com.aldavan.finance.view.NetworkImageHolderView;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.CBViewHolderCreator;
import com.bigkoo.convenientbanner.OnItemClickListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class ProjectFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Holds the latest request so loadData can cancel it if it is still running before it starts
     * another.
     */
    Future<JsonObject> future;

    /**
     * Read from ARG_PARAM1 in onCreate and sent as projectId; it stays null when the fragment has
     * no arguments.
     */
    private String projectID;
    private String mParam2;
    /**
     * Set to the host activity in onCreate and used for Ion, Glide, intents and toasts, so it is
     * null before onCreate runs.
     */
    Context context;

    /**
     * Kept across onCreateView calls, so the layout is inflated and the first load is started only
     * once per fragment instance.
     */
    private View rootView;
    ViewHolder holder;
    ConvenientBanner convenientBanner;
    View emptyView;
    int page = 1;

    /**
     * Puts both values into the arguments bundle rather than into fields, so onCreate can read
     * them back when the framework recreates the fragment through the empty constructor.
     */
    public static ProjectFragment newInstance(String projectID, String param2) {
        ProjectFragment fragment = new ProjectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, projectID);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ProjectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the constructor directly, and then
        // projectID and mParam2 stay null.
        if (getArguments() != null) {
            projectID = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // The cached view may still belong to the previous container, and returning a view
            // that already has a parent makes the framework throw IllegalStateException when it
            // adds it, so it is detached first.
            if (rootView != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeView(rootView);
                }
            } else {
                rootView = inflater.inflate(R.layout.fragment_project, null);
                initView(rootView);
            }

        } catch (Exception e) {
            // Any exception is only printed, and whatever rootView holds at that point is
            // returned.
            e.printStackTrace();
        }
        return rootView;
    }

    public void initView(View view) {
        Log.v("view", "onViewCreated fragment_project");

        // The holder looks up child views by id, and fillData and the load callback use it for
        // those lookups.
        holder = ViewHolder.getViewHolder(view);
        emptyView = view.findViewById(R.id.empty);
        // Reload runs loadData again, which cancels a request that is still pending before it
        // posts a new one.
        emptyView.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        convenientBanner = (ConvenientBanner) view.findViewById(R.id.convenientBanner);
        // The content root stays hidden until fillData completes without an exception, and the
        // load callback uses this visibility as its success signal.
        holder.get(R.id.root).setVisibility(View.GONE);
        // The URL comes from the tag that fillData sets from "descUrl".
        holder.get(R.id.more_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, WebViewActivity.class)
                        .putExtra("TITLE", "详情")
                        .putExtra("URL", v.getTag().toString()));
            }
        });

        loadData();


    }

    /**
     * Each array element is turned into a string URL. An empty array hides the banner. Otherwise
     * the banner gets pages with a two-drawable indicator, and a tap opens BannerActivity with the
     * tapped position and the whole array as JSON text.
     */
    final void setupBanner(final JsonArray array) {
        List<String> networkImages = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            // getAsString throws for an element that is an object or an array, and setupBanner
            // does not catch it, so one bad element stops the callback before fillData runs.
            networkImages.add(array.get(i).getAsString());
        }
        if (networkImages.isEmpty()) {

            convenientBanner.setVisibility(View.GONE);
        } else {
            convenientBanner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
                @Override
                public NetworkImageHolderView createHolder() {
                    return new NetworkImageHolderView();
                }
            }, networkImages)
                    //设置两个点图片作为翻页指示器，不设置则没有指示器，可以根据自己需求自行配合自己的指示器,不需要圆点指示器可用不设
                    .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            startActivity(new Intent(context, BannerActivity.class)
                                    .putExtra("POSITION", position)
                                    .putExtra("ARRAY", array.toString())
                            );
                        }
                    })
                    .startTurning(2000L);
        }
    }

    /**
     * A missing key makes data.get return null, and a JSON null makes getAsString throw. Both land
     * in the catch, which blanks the text, so these fields are optional.
     */
    private void fillText(int id, JsonObject data, String key) {
        try {
            holder.text(id, data.get(key).getAsString());
        } catch (Exception e) {
            holder.text(id, "");
        }
    }

    /**
     * Fields read directly with data.get are required. The first one that is missing or of the
     * wrong type throws into the catch at the end, so views filled before it keep their values,
     * the root stays hidden, and the callback offers reload.
     */
    final void fillData(final JsonObject data) {
        try {
            fillText(R.id.name, data, "name");
            // For example, category "A" and tag "B" give "【A】【B】".
            holder.text(R.id.tag, "【" + data.get("category").getAsString() + "】【" + data.get("tag").getAsString() + "】");
            holder.text(R.id.from, "来源: " + data.get("from").getAsString());
            fillText(R.id.summary, data, "summary");
            holder.text(R.id.dayLeft, data.get("dayLeft").getAsString() + "天");
            holder.text(R.id.supportMoney, "￥" + data.get("supportMoney").getAsString());
            holder.get(R.id.more_info).setTag(data.get("descUrl").getAsString());

            // The bar's maximum is fixed at 100, so the value is treated as a percentage. For
            // example, 45 fills the bar to 45/100 and both labels read "45%". setProgress clamps
            // values outside 0 to 100 to that range.
            int progress = data.get("progress").getAsInt();
            ProgressBar pro = (ProgressBar) holder.get(R.id.progressBar1);
            pro.setMax(100);
            pro.setProgress(progress);
            holder.text(R.id.progress_text, progress + "%");
            holder.text(R.id.progress_text2, progress + "%");
            holder.text(R.id.targetMoney, "目标筹资￥" + data.get("targetMoney").getAsString());
            // The owner must be a JSON object. Its name and intro are optional, but headerUrl is
            // required.
            JsonObject owner = data.get("owner").getAsJsonObject();
            fillText(R.id.owner_name, owner, "name");
            fillText(R.id.owner_intro, owner, "intro");
            com.bumptech.glide.Glide.with(context)
                    .load(owner.get("headerUrl").getAsString())
                    .placeholder(R.drawable.default_hd_avatar)
                    .transform(new GlideCircleTransform(context))
                    .into(holder.image(R.id.owner_head));

            LinearLayout youlikeContainer = (LinearLayout) holder.get(R.id.youlike);
            LinearLayout repaysContainer = (LinearLayout) holder.get(R.id.repays);

            BeanAdapter<JsonObject> youlikeAdapter = new BeanAdapter<JsonObject>(context, R.layout.zc_item_line) {
                @Override
                public void getView(int position, ViewHolder holder, JsonObject data) {
                    com.bumptech.glide.Glide.with(context)
                            .load(data.get("imageUrl").getAsString())
                            .placeholder(R.drawable.def_zc_show)
                            .into(holder.image(R.id.icon));
                    holder.text(R.id.title, data.get("name").getAsString());
                    // Html.fromHtml renders the number and its percent sign in red inside the
                    // label.
                    holder.text(R.id.progress).setText(Html.fromHtml("达成率 <font color='red' >" + data.get("progress").getAsString() + "%</font>"));
                    holder.text(R.id.dayLeft).setText(Html.fromHtml("距离结束 <font color='red' >" + data.get("dayLeft").getAsString() + "天</font>"));
                    holder.text(R.id.from, "来源: " + data.get("from").getAsString());
                    holder.text(R.id.tag, "【" + data.get("category").getAsString() + "】【" + data.get("tag").getAsString() + "】");
                }
            };

            // The image comes from the first entry of "imageUrls". If that array is missing or
            // empty, the catch hides the image view for this row.
            BeanAdapter<JsonObject> repaysAdapter = new BeanAdapter<JsonObject>(context, R.layout.repay_item) {
                @Override
                public void getView(int position, ViewHolder holder, JsonObject data) {
                    try {
                        holder.image(R.id.image).setVisibility(View.VISIBLE);
                        String url = data.get("imageUrls").getAsJsonArray().get(0).getAsString();
                        com.bumptech.glide.Glide.with(context)
                                .load(url)
                                .placeholder(R.drawable.def_zc_show)
                                .into(holder.image(R.id.image));

                    } catch (Exception e) {
                        holder.image(R.id.image).setVisibility(View.GONE);
                    }
                    holder.text(R.id.content, data.get("content").getAsString());
                    holder.text(R.id.money, "￥" + data.get("money").getAsString());
                    holder.text(R.id.supportCount, "已支持数:" + data.get("supportCount").getAsString());
                    // A limit of 0 hides the label. For example, a limit of 5 shows "限制5份".
                    int limit = data.get("limit").getAsInt();
                    TextView viewLimit = holder.text(R.id.limit);
                    viewLimit.setText("限制" + limit + "份");
                    viewLimit.setVisibility(limit != 0 ? View.VISIBLE : View.GONE);
                }
            };
            // "youlike" rows open the matching project when tapped, while "repays" rows get a null
            // listener and open nothing.
            fillAdapter(youlikeContainer, youlikeAdapter, data.get("youlike").getAsJsonArray(), youlikeClick);
            fillAdapter(repaysContainer, repaysAdapter, data.get("repays").getAsJsonArray(), null);
            holder.get(R.id.root).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the JSON object that fillAdapter stored as the row's tag and opens ZcDetailsActivity
     * with that object's "projectID".
     */
    View.OnClickListener youlikeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JsonObject tag = (JsonObject) v.getTag();
            context.startActivity(new Intent(context, ZcDetailsActivity.class)
                    .putExtra("PROJECT_ID", tag.get("projectID").getAsString()));
        }
    };

    /**
     * Appends every array element to adapter.list, then builds one row view per list entry with
     * the container as parent. Each row is tagged with the array element at the same index, gets
     * the click listener, and is added to the container in order.
     */
    private void fillAdapter(LinearLayout container, BeanAdapter<JsonObject> adapter, JsonArray array, View.OnClickListener click) {
        for (int i = 0; i < array.size(); i++) {
            adapter.list.add(array.get(i).getAsJsonObject());
        }
        for (int i = 0; i < adapter.list.size(); i++) {
            View view = adapter.getView(i, null, container);
            view.setTag(array.get(i).getAsJsonObject());
            view.setOnClickListener(click);
            container.addView(view);
        }
    }

    public void loadData() {
        // Cancels an unfinished earlier request so that only the latest one stays running.
        if (future != null) {
            if (!future.isDone()) {
                future.cancel(true);
            }
        }
        // While the request runs, the empty view shows the spinner and hides the reload button.
        emptyView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        emptyView.findViewById(R.id.reload).setVisibility(View.INVISIBLE);
        final NetData netData = NetData.getInstance();
        // Logs the same JSON body that is sent in the request.
        Log.v("view", JsonStr.on()
                .add("action", "getProjectDetail")
                .add("uid", netData.getUid(context))
                .add("projectId", projectID)
                .str());
        // The request is posted to NetData's URL with one form field, "req", that holds the JSON
        // body.
        future = Ion.with(context).load(netData.getUrl()).setBodyParameter("req",
                JsonStr.on()
                        .add("action", "getProjectDetail")
                        .add("uid", netData.getUid(context))
                        .add("projectId", projectID)
                        .str())
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {
                        // A network or parse failure shows the fixed error toast and brings back
                        // the reload button.
                        if (e != null) {
                            Toast.makeText(context, "出错了,在试一次吧!", Toast.LENGTH_SHORT).show();
                            emptyView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                            emptyView.findViewById(R.id.reload).setVisibility(View.VISIBLE);
                            return;
                        }
                        int status = json.get("status").getAsInt();

                        if (status == 1) {
                            // On status 1, "data" must be an object that holds a "projectImages"
                            // array. The banner is set up before fillData runs.
                            final JsonObject data = json.get("data").getAsJsonObject();

                            final JsonArray array = data.get("projectImages").getAsJsonArray();
                            setupBanner(array);
                            fillData(data);
                            // The empty view is hidden only after a successful fill; otherwise
                            // it offers reload.
                            if (holder.get(R.id.root).getVisibility() == View.VISIBLE) {
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                                emptyView.findViewById(R.id.reload).setVisibility(View.VISIBLE);
                            }
                        } else {
                            // On any other status, the server's "msg" is shown if it can be read;
                            // otherwise the fixed error toast is shown.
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
