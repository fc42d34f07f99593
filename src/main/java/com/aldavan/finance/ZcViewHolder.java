/*
 * Drives a paged, pull-to-refresh project list whose first two rows are a category grid and a
 * section title, followed by project rows from the server. onCreate must run first: it wires the
 * list, the empty view and the adapter, then calls loadData. loadData requests the page held in
 * field page and replaces or appends rows, while loadGridData fills the grid and falls back to the
 * embedded gridData JSON. The page counter, the pending future and both adapters are shared state
 * changed by the pull listeners, the reload button and the network callbacks.
 */
package com.aldavan.finance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.aldavan.finance.adapter.BeanAdapter;
import com.aldavan.finance.adapter.ViewHolder;
import com.aldavan.finance.util.JsonStr;
import com.aldavan.finance.util.net.NetData;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.HashMap;

public class ZcViewHolder {
	Activity context;
	Future<JsonObject> future;
	PullToRefreshListView mPullRefreshListView;
	View emptyView;
	/**
	 * Next page to request; at 1 the next non-empty success clears the list first, and each
	 * non-empty success increments it.
	 */
	int page;
	BeanAdapter<JsonObject> adapter;
	BeanAdapter<JsonObject> gridAdapter;
	private HashMap<String, Integer> iconMap = new HashMap<String, Integer>();
	
	public ZcViewHolder(Activity aty) {
		// Keys are the same category names that appear as "name" in gridData, so getIconByName can
		// map each grid entry to a drawable.
		iconMap.put("全部", R.drawable.zc_sort_all);
		iconMap.put("科技", R.drawable.zc_sort_science);
		iconMap.put("农业", R.drawable.zc_sort_agriculture);
		iconMap.put("公益", R.drawable.zc_sort_health);
		iconMap.put("艺术", R.drawable.zc_sort_design);
		iconMap.put("出版", R.drawable.zc_sort_recreation);
		iconMap.put("娱乐", R.drawable.zc_sort_flim);
		iconMap.put("其他", R.drawable.zc_sort_other);
		this.page = 1;
		this.context = aty;
	}
	/**
	 * The unchecked cast lets callers assign the result to any View subtype; a mismatched type
	 * fails with ClassCastException at the assignment.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T findViewById(int id) {
		return (T) context.findViewById(id);
	}
	public void onCreate() {
		mPullRefreshListView = findViewById(R.id.list);
		// Inflated without a parent; its reload button reruns loadData, and loadData toggles its
		// progress bar and reload button.
		emptyView = LayoutInflater.from(context).inflate(R.layout.empty_view, null);
		emptyView.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		mPullRefreshListView.setEmptyView(emptyView);
		mPullRefreshListView.getLoadingLayoutProxy().setPullLabel("下拉可以刷新");
		mPullRefreshListView.getLoadingLayoutProxy().setReleaseLabel("松开立即刷新");
		mPullRefreshListView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新数据中...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉可以加载更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开立即加载更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载更多的数据...");
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.v("view", "onPullDownToRefresh");
                // Pull-down resets to the first page, so the next successful reply clears the list
                // before appending.
                page = 1;
				loadData();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up keeps page, which the previous non-empty success already advanced, so it
				// fetches the following page.
				loadData();
				Log.v("view", "onPullUpToRefresh");
			}
		});
		adapter = new BeanAdapter<JsonObject>(context, R.layout.no_scorll_grid, R.layout.zc_mid_title, R.layout.zc_item) {
			int TYPE_GRID = 0;
			int TYPE_ITEM = 2;
			@Override
			public int getItemViewType(int position) {
				JsonObject b = list.get(position);
				// Rows from addHeader carry type 0 (grid) or 1 (title); server rows have no "type"
				// key and count as TYPE_ITEM, which is 2.
				return b.has("type") ? b.get("type").getAsInt() : TYPE_ITEM;
			}
			@Override
			public void initView(int position, View convertView, JsonObject bean) {
				// For the grid row this builds a fresh gridAdapter and starts loadGridData each
				// time it runs; fillGrid fills whichever adapter is in the shared field when the
				// reply arrives.
				if (getItemViewType(position) == TYPE_GRID) {
					final GridView grid = (GridView) convertView.findViewById(R.id.gridview);
					gridAdapter = new BeanAdapter<JsonObject>(ZcViewHolder.this.context, R.layout.icon_item) {
						public void getView(int position, ViewHolder holder, JsonObject bean) {
							String Name = bean.get("name").getAsString();
							holder.image(R.id.icon).setImageResource(getIconByName(Name));
							holder.text(R.id.text, Name);
						}
					};
					grid.setSelector(new ColorDrawable());
					grid.setAdapter(gridAdapter);
					grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							JsonObject bean = (JsonObject) parent.getItemAtPosition(position);
							context.startActivity(new Intent(context, ZcCategoryActivity.class)
								.putExtra("GRID_DATA", gridData)
								.putExtra("CATEGORY", bean.get("categoryId").getAsString())
								.putExtra("NAME", bean.get("name").getAsString()));
						}
					});
					loadGridData();
				}
			}
			@Override
			public boolean isEnabled(int position) {
				// Only project rows are clickable; the grid and title rows are disabled in the
				// list.
				return getItemViewType(position) == TYPE_ITEM;
			}
			@Override
			public void getView(int position, ViewHolder holder, JsonObject bean) {
				if (getItemViewType(position) == TYPE_ITEM) {
					Glide.with(context)
					.load(bean.get("imageUrl").getAsString())
					.placeholder(R.drawable.def_zc_show)
					.into(holder.image(R.id.icon));
					holder.text(R.id.title, bean.get("name").getAsString());
					// progress and dayLeft are wrapped in HTML so Html.fromHtml renders them in
					// red; each field read here must be present, because Gson's get returns null
					// for a missing key and getAsString then throws.
					holder.text(R.id.progress).setText(Html.fromHtml("达成率 <font color='red' >" + bean.get("progress").getAsString() + "%</font>"));
					holder.text(R.id.dayLeft).setText(Html.fromHtml("距离结束 <font color='red' >" +bean.get("dayLeft").getAsString() + "天</font>"));
					holder.text(R.id.from, "来源: " + bean.get("from").getAsString());
					holder.text(R.id.tag, "【" + bean.get("category").getAsString() + "】【" + bean.get("tag").getAsString() + "】");
				}
			}
		};
		mPullRefreshListView.setAdapter(adapter);
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Subtracts one from the click position to index adapter.list; an out-of-range
				// index or a missing projectID is caught and only printed.
				try {
					context.startActivity(new Intent(context, ZcDetailsActivity.class)
						.putExtra("PROJECT_ID", adapter.list.get(position - 1).get("projectID").getAsString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		loadData();
	}
	final int getIconByName(String name) {
		// Unknown names fall back to the "other" icon, so a category the map lacks still shows an
		// image.
		return iconMap.containsKey(name) ? iconMap.get(name) : R.drawable.zc_sort_other;
	}
	class IconItem {
		int res;
		String name;
		public IconItem(int res, String name) {
			this.res = res;
			this.name = name;
		}
	}
	/**
	 * These return empty strings, so the request sends empty category, process and sort values
	 * unless a subclass overrides them.
	 */
	protected String getCategory() { return ""; }
	protected String getProgress() { return ""; }
	protected String getStatus() { return ""; }
	/**
	 * Adds the grid-marker and title-marker rows; loadData calls it only when the list is empty,
	 * so the pair sits at the top of the list.
	 */
	protected void addHeader() {
		adapter.list.add(new JsonParser().parse("{\"type\": 0}").getAsJsonObject());
		adapter.list.add(new JsonParser().parse("{\"type\": 1}").getAsJsonObject());
	}

	/**
	 * Resets to page 1 and empties the rows; the next non-empty reply adds the header pair back
	 * because the list is empty.
	 */
	public void clear() {
		page = 1;
		adapter.list.clear();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Built-in copy of the getCondition reply: fillGrid reads data.catagory from it, each status-1
	 * server reply replaces it, and the whole string is passed to ZcCategoryActivity.
	 */
	String gridData = "{\"msg\":\"\",\"data\":{\"catagory\":[{\"categoryId\":\"797484e981d914c7d7c9e72f\",\"launchShow\":1,\"name\":\"全部\",\"order\":1},{\"categoryId\":\"1caaa00704ea0af53adad706\",\"launchShow\":1,\"name\":\"科技\",\"order\":2},{\"categoryId\":\"48b2c9e842298511940adb2f\",\"launchShow\":1,\"name\":\"农业\",\"order\":3},{\"categoryId\":\"fb9650095e7657e96c79de2f\",\"launchShow\":1,\"name\":\"公益\",\"order\":4},{\"categoryId\":\"653b96c77508497657e9d12f\",\"launchShow\":1,\"name\":\"艺术\",\"order\":5},{\"categoryId\":\"1caaa00704cd0af53adad72f\",\"launchShow\":1,\"name\":\"出版\",\"order\":6},{\"categoryId\":\"cd5627cc1bd23adaf6f7d406\",\"launchShow\":1,\"name\":\"娱乐\",\"order\":7},{\"categoryId\":\"4a9d39f428daf6f73b6bd52f\",\"launchShow\":1,\"name\":\"其他\",\"order\":8}],\"process\":[{\"name\":\"全部\",\"pid\":\"1\",\"value\":\"all\"},{\"name\":\"众筹中\",\"pid\":\"2\",\"value\":\"ing\"},{\"name\":\"已成功\",\"pid\":\"3\",\"value\":\"success\"},{\"name\":\"即将开始\",\"pid\":\"4\",\"value\":\"will_begin\"}],\"sort\":[{\"name\":\"默认\",\"sid\":\"1\",\"value\":\"default\"},{\"name\":\"最新上线\",\"sid\":\"2\",\"value\":\"begin_time\"},{\"name\":\"目标金额\",\"sid\":\"3\",\"value\":\"target_fund\"},{\"name\":\"支持人数\",\"sid\":\"4\",\"value\":\"support_count\"},{\"name\":\"筹资额\",\"sid\":\"5\",\"value\":\"support_amount\"}]},\"totalPage\":1,\"status\":1}";
	public void loadGridData() {
		NetData d = NetData.getInstance();
		Ion.with(context).load(d.getUrl()).
				setBodyParameter("req", JsonStr.on()
						.add("action", "getCondition")
						.add("uid", d.getUid(context))
						.str())
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				// On a network error the last stored gridData is used, so the grid still gets
				// entries.
				if (e != null) {
					fillGrid(gridData);
				} else {
					// Only a status of 1 replaces the stored JSON; any other status keeps the
					// previous copy for the grid and for later category screens.
					if (result.get("status").getAsInt() == 1) {
						gridData = result.toString();
					}
					fillGrid(gridData);
				}
			}
			// Replaces the grid's list, so a reply that lands on an adapter another reply already
			// filled does not duplicate the entries.
			private void fillGrid(String data) {
				gridAdapter.list.clear();
				com.google.gson.JsonArray gridArray = new JsonParser().parse(data).getAsJsonObject().get("data").getAsJsonObject().get("catagory").getAsJsonArray();
                for (int g = 0; g < gridArray.size(); g++) {
                	gridAdapter.list.add(gridArray.get(g).getAsJsonObject());
                }
				gridAdapter.notifyDataSetChanged();
			}
		});
	}
	
	public void loadData() {
		// Cancels a still-running list request before starting another, so only one is pending at
		// a time.
		if (future != null && !future.isDone())
			future.cancel(true);
		// Shows the spinner and hides reload in the empty view while the request runs.
		emptyView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		emptyView.findViewById(R.id.reload).setVisibility(View.INVISIBLE);
		NetData d = NetData.getInstance();
		String json = JsonStr.on()
				.add("action", "getProjectList")
				.add("uid", d.getUid(context))
				.add("pageNo", page)
				.add("category", getCategory())
				.add("process", getProgress())
				.add("sort", getStatus())
				.str();
		Log.v("view", json);
		future = Ion.with(context)
				.load(d.getUrl())
				.setBodyParameter("req", 
						JsonStr.on()
						.add("action", "getProjectList")
						.add("uid", d.getUid(context))
						.add("pageNo", page)
						.add("category", getCategory())
						.add("process", getProgress())
						.add("sort", getStatus())
						.str())
				.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				// Ends the pull animation first, so it stops on error, empty and successful
				// replies alike.
				mPullRefreshListView.onRefreshComplete();
				if (e != null) {
					Toast.makeText(context, "出错了,在试一次吧!", Toast.LENGTH_SHORT).show();
					emptyView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					emptyView.findViewById(R.id.reload).setVisibility(View.VISIBLE);
				} else {
					Log.v("view", result.toString());
					if (result.get("status").getAsInt() == 1) {
						com.google.gson.JsonArray jsonArry = result.get("data").getAsJsonArray();
		                if (jsonArry.size() > 0) {
		            		// Example: with page 1 and 10 rows, the list is cleared, page becomes
		            		// 2, the two header rows are added and the 10 appended, leaving 12; a
		            		// pull-up then requests page 2 and appends without clearing.
		            		if (page == 1) {
		                		adapter.list.clear();
		            		}
		            		page ++;
	                		if (adapter.list.isEmpty()) {
	                			addHeader();
	                		}
		                    for (int i = 0; i < jsonArry.size(); i++) {
		                		adapter.list.add(jsonArry.get(i).getAsJsonObject());
		                    }
		                } else {
		                	// An empty array leaves page and the rows unchanged and shows reload,
		                	// so a further pull-up asks for the same page again.
		                	Toast.makeText(context, "没有更多数据了!", Toast.LENGTH_SHORT).show();
							emptyView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
							emptyView.findViewById(R.id.reload).setVisibility(View.VISIBLE);
						}
		            	adapter.notifyDataSetChanged();
					} else {
						try {
							// A status other than 1 shows the server's msg; if msg is missing or
							// not a string, the generic error toast is shown instead.
							Toast.makeText(context, result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
						} catch (Exception ex) {
							Toast.makeText(context, "出错了,在试一次吧!", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}
}
