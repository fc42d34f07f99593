/*
 * MainActivity runs a swipeable multi-page screen with a tab strip, two web pages and an account
 * page whose header shows the user's name, avatar and counters from NetData. Tab clicks (onClick)
 * and swipes (OnViewChange) both go through setCurPoint. It keeps mCurSel, the disabled tab, the
 * tab icons and the title in step, then loads a web page's home URL or refreshes account data.
 * Each MyWebView gets this activity as a WebviewListener, and onNewUrl either switches to the
 * matching page or opens SecondActivity. onCreate must bind every view before the first updateData
 * call, because that call and its callback write into them.
 */
package com.aldavan.finance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldavan.finance.library.Umeng;
import com.aldavan.finance.util.common.T;
import com.aldavan.finance.util.net.NetData;
import com.aldavan.finance.util.net.OnNetRetListener;
import com.aldavan.finance.util.task.TaskMgr;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import de.hdodenhof.circleimageview.CircleImageView;

public class MainActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, OnViewChangeListener, WebviewListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Index 0 is the home URL of page 1 (myWebView[0]) and index 1 that of page 2 (myWebView[1]);
	 * isMainUrl and onNewUrl compare whole strings exactly, so a trailing slash or other query
	 * makes a URL count as foreign.
	 */
	public static final String[] HOME = new String[] {
			"http://app.portal.example:8006/jifen/index.html",
		 	"http://new.portal.example/zixun/"
	};

	/**
	 * mTabViews holds one tab per page, taken by index from the children of lllayout; mCurSel is
	 * the page shown and starts at 0.
	 */
	private MyScrollLayout mScrollLayout;
	private LinearLayout[] mTabViews;
	private int mViewCount;
	private int mCurSel;

	private ImageView app01Img;
	private ImageView app02Img;
	private ImageView app03Img;
	private ImageView app04Img;
	private TextView top_title;

	/**
	 * myWebView[i] backs page i + 1, which is why setCurPoint indexes it with index - 1.
	 */
	private MyWebView myWebView[] = new MyWebView[2];
	private PullToRefreshWebView myPullToRefreshWebView[] = new PullToRefreshWebView[4];


	private SwipeRefreshLayout mRefeshLayout;

	private Activity act;

	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show it.
	 */
	private long mPressedTime = 0;

	private CircleImageView we_top_login;

	private TextView we_top_uid_txt;

	TextView we_head_money_cnt;
	TextView we_head_integral_cnt;
	TextView we_head_apprentice_cnt;

	TextView we_line_1_txt;
	TextView we_line_2_txt;
	TextView we_line_3_txt;
	TextView we_line_4_txt;

	/**
	 * The avatar currently on we_top_login; it is recycled only when a newer bitmap replaces it.
	 */
	private Bitmap headimgbitmap;

	/**
	 * Refreshes the user header and the account counters.
	 */
	public void updateData(final boolean force) {
		// The network callback below writes into views, so nothing is started once the activity is
		// closing.
		if (isFinishing()) {
			return;
		}

		// With force false the refresh runs only when T.checkTime allows the "onRefreshApp" key
		// with 2000; otherwise the method returns before touching any view.
		if (T.checkTime(act, "onRefreshApp", 2000) || force) {

		} else {
			return;
		}

		try {

			String str = "";
			// Label fallback order: nickname, then "ID:" plus the uid (uid 123 gives "ID:123"),
			// then a connection-failure text when both are empty.
			if (!T.isStrEmpty(NetData.getInstance().getNicheng(this))) {
				str = NetData.getInstance().getNicheng(this);
			} else {
				if (!T.isStrEmpty(NetData.getInstance().getUid(this))) {
					str = "ID:" + NetData.getInstance().getUid(this);
				} else {
					str = "联网失败";
				}
			}
			we_top_uid_txt.setText(str);

			Bitmap tempbitmap = NetData.getInstance().getHeadImg(act);
			// A null bitmap keeps the avatar already shown instead of clearing it.
			if (tempbitmap != null) {
				if (headimgbitmap != null) {
					headimgbitmap.recycle();
					headimgbitmap = null;
				}
				headimgbitmap = tempbitmap;
				we_top_login.setImageBitmap(headimgbitmap);
			}
		} catch (Exception e) {
			// A failure here skips the label or avatar, but the network refresh below still runs.
			e.printStackTrace();
		}

		NetData.getInstance().onRefreshApp(act, new OnNetRetListener() {

			@Override
			public void onNetEnd(Object o) {
				// The counters are read back from NetData after the refresh ends, not from the
				// callback argument.
				String we_head_money_cnt_s = "";
				String we_head_apprentice_cnt_s = "";
				String we_head_integral_cnt_s = "";
				// Money is kept in hundredths and shown as a double, so 1234 displays as 12.34 and
				// 1200 as 12.0.
				we_head_money_cnt_s = "现金￥"
						+ NetData.getInstance().getMoney(MainActivity.this) * 1.0 / 100.0;
				we_head_apprentice_cnt_s = "邀请" + NetData.getInstance().getApprentice(MainActivity.this)
						+ "人";
				we_head_integral_cnt_s = "积分" + NetData.getInstance().getIntegral(MainActivity.this);

				we_head_apprentice_cnt.setText(we_head_apprentice_cnt_s);

				we_head_integral_cnt.setText(we_head_integral_cnt_s);
				we_head_money_cnt.setText(we_head_money_cnt_s);

				// Task states 3 to 6 fill the four lines in order; the + "" turns each value into
				// text for setText.
				we_line_1_txt.setText(NetData.getInstance().getTaskState(
						MainActivity.this, 3) + "");
				we_line_2_txt.setText(NetData.getInstance().getTaskState(
						MainActivity.this, 4) + "");
				we_line_3_txt.setText(NetData.getInstance().getTaskState(
						MainActivity.this, 5) + "");
				we_line_4_txt.setText(NetData.getInstance().getTaskState(
						MainActivity.this, 6) + "");
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		try {
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		TaskMgr.getInstance(this);
		new ZcViewHolder(this).onCreate();

		// act must be set before updateData(true) below, since updateData passes it to
		// T.checkTime, getHeadImg and onRefreshApp.
		act = this;

        getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		we_top_uid_txt = (TextView) findViewById(R.id.we_top_uid_txt);

		we_head_money_cnt = (TextView) findViewById(R.id.we_head_money_cnt);
		we_head_integral_cnt = (TextView) findViewById(R.id.we_head_integral_cnt);
		we_head_apprentice_cnt = (TextView) findViewById(R.id.we_head_apprentice_cnt);

		we_line_1_txt = (TextView) findViewById(R.id.we_line_1_txt);
		we_line_2_txt = (TextView) findViewById(R.id.we_line_2_txt);
		we_line_3_txt = (TextView) findViewById(R.id.we_line_3_txt);
		we_line_4_txt = (TextView) findViewById(R.id.we_line_4_txt);

		we_top_login = (CircleImageView) findViewById(R.id.we_top_login);
		we_top_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, PersonActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.we_head_mycash).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, MyCashActivity.class);
						startActivity(intent);
					}
				});
		findViewById(R.id.we_head_myintegral).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this,
								MyINtegralActivity.class);
						startActivity(intent);
					}
				});
		findViewById(R.id.we_head_myapprentice).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(MainActivity.this, MyTudiActivity.class);
						startActivity(intent);
					}
				});
		findViewById(R.id.we_middle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This task URL matches neither HOME entry, so onNewUrl opens it in
						// SecondActivity.
						onNewUrl("http://app.portal.example:8006/person/tasks.html");
					}
				});

		View linebutton1 = findViewById(R.id.we_bottom_title1);
		View linebutton2 = findViewById(R.id.we_bottom_title2);
		View linebutton3 = findViewById(R.id.we_bottom_title3);
		View linebutton4 = findViewById(R.id.we_bottom_title4);
		linebutton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MyShouCangActivity.class);
				startActivity(intent);
			}
		});

		linebutton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MyTieActivity.class);
				startActivity(intent);
			}
		});

		linebutton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MyMsgActivity.class);
				startActivity(intent);
			}
		});

		linebutton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});

		// button
		app01Img = (ImageView) findViewById(R.id.app01Img);
		app02Img = (ImageView) findViewById(R.id.app02Img);
		app03Img = (ImageView) findViewById(R.id.app03Img);
		app04Img = (ImageView) findViewById(R.id.app04Img);
		top_title = (TextView) findViewById(R.id.top_title);

		// slide
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.lllayout);
		// The page count comes from the scroll layout, so lllayout needs at least that many
		// children and each must be a LinearLayout or the cast fails.
		mViewCount = mScrollLayout.getChildCount();
		mTabViews = new LinearLayout[mViewCount];
		for (int i = 0; i < mViewCount; i++) {
			mTabViews[i] = (LinearLayout) linearLayout.getChildAt(i);
			mTabViews[i].setEnabled(true);
			mTabViews[i].setOnClickListener(this);
			// The tag is the page index that onClick later reads back and passes to setCurPoint.
			mTabViews[i].setTag(i);
		}

		mScrollLayout.SetOnViewChangeListener(this);
		// Matches the title that setCurPoint gives page 0, which it cannot set itself at start
		// because it returns when the index equals mCurSel.
		top_title.setText("众筹");

		// ---------------------------------------
		myPullToRefreshWebView[0] = (PullToRefreshWebView) findViewById(R.id.webView1);
		myWebView[0] = new MyWebView();
		// Each MyWebView gets its home URL, the WebView inside the pull-to-refresh wrapper, its
		// progress bar and two listeners: this activity and the wrapper.
		myWebView[0].onCreate(MainActivity.this, HOME[0],
					myPullToRefreshWebView[0].getRefreshableView(),
					(ProgressBar) findViewById(R.id.progress1),
					new WebviewListener[] {this, myPullToRefreshWebView[0]});

		myPullToRefreshWebView[1] = (PullToRefreshWebView) findViewById(R.id.webView2);
		myWebView[1] = new MyWebView();
		myWebView[1].onCreate(MainActivity.this, HOME[1],
					myPullToRefreshWebView[1].getRefreshableView(),
					(ProgressBar) findViewById(R.id.progress2),
					new WebviewListener[] {this, myPullToRefreshWebView[1]});

		// Forced so the throttle cannot skip the first fill; onResume forces it again right after,
		// so a fresh start refreshes twice.
		updateData(true);

		// setCurPoint ignores the index already in mCurSel (0 here), so the first tab is disabled
		// and the first page snapped to directly.
		mTabViews[mCurSel].setEnabled(false);
		mScrollLayout.snapToScreen(mCurSel);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Log.v(TAG, "bundle!=null");
			// cominUrl
			String comURL = bundle.getString("cominUrl");
			// Any other URL passed in the "cominUrl" extra opens SecondActivity instead of
			// switching pages. Other extras without it leave the first page as it is.
			if (comURL != null) {
				// A HOME URL here switches to page 1 or 2 rather than opening a new screen.
				onNewUrl(comURL);
			}
		} else {
			Log.v(TAG, "bundle==null");
		}

		Umeng.getInstance().update(this);
		Umeng.getInstance().onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateData(true);
		Umeng.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Umeng.getInstance().onPause(this);
	}

	/**
	 * Exact string match against every HOME entry; null or any other URL gives false.
	 */
	public static boolean isMainUrl(String url) {
		boolean isMainPage = false;
		for(int i = 0; i < HOME.length; ++i) {
			if(HOME[i].equals(url)) {
				isMainPage = true;
				break;
			}
		}
		return isMainPage;
	}

	/**
	 * SecondActivity receives the URL under the same "cominUrl" key that onCreate reads.
	 */
	public static void startSecond(Context context, String url) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("cominUrl", url);
		intent.setClass(context, SecondActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	public void onProgressChanged(WebView webView, int newProgress) {
	}

	@Override
	public void onTitleChange(String title) {
	}

	@Override
	public boolean onNewUrl(String url) {
		// Returns false when the URL only switched pages and true when it was handed to
		// SecondActivity; for example HOME[1] selects page 2, which loads myWebView[1]'s home URL.
		if (url.equals(HOME[0])) {
			setCurPoint(1);
			return false;
		} else if (url.equals(HOME[1])) {
			setCurPoint(2);
			return false;
		} else {
			startSecond(this, url);
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no other effect.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	private void setCurPoint(int index) {
		Log.i(TAG, "Sets current interface is: "
				+ index + ", cur sel: " + mCurSel);
		// Out-of-range indexes and the page already shown are ignored, so repeated clicks or
		// swipes do not reload a web page.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}

		// The old tab is re-enabled before the new one is disabled, so exactly one tab stays
		// disabled, even when moving back to the start.
		mTabViews[mCurSel].setEnabled(true);
		mTabViews[index].setEnabled(false);
		mCurSel = index;
		// mCurSel is set before snapToScreen, so any OnViewChange that follows for the same index
		// returns at the guard above.
		mScrollLayout.snapToScreen(mCurSel);

		switch (mCurSel) {
		case 0:
			app01Img.setImageResource(R.drawable.app_cate_01_1);
			app02Img.setImageResource(R.drawable.app_cate_02_0);
			app03Img.setImageResource(R.drawable.app_cate_03_0);
			app04Img.setImageResource(R.drawable.app_cate_04_0);
			top_title.setText("众筹");
			break;
		case 1:
			app01Img.setImageResource(R.drawable.app_cate_01_0);
			app02Img.setImageResource(R.drawable.app_cate_02_1);
			app03Img.setImageResource(R.drawable.app_cate_03_0);
			app04Img.setImageResource(R.drawable.app_cate_04_0);
			top_title.setText("福利");
			myWebView[index - 1].loadHomeUrl();
			break;
		case 2:
			app01Img.setImageResource(R.drawable.app_cate_01_0);
			app02Img.setImageResource(R.drawable.app_cate_02_0);
			app03Img.setImageResource(R.drawable.app_cate_03_1);
			app04Img.setImageResource(R.drawable.app_cate_04_0);
			top_title.setText("资讯");
			myWebView[index - 1].loadHomeUrl();
			break;
		case 3:

			app01Img.setImageResource(R.drawable.app_cate_01_0);
			app02Img.setImageResource(R.drawable.app_cate_02_0);
			app03Img.setImageResource(R.drawable.app_cate_03_0);
			app04Img.setImageResource(R.drawable.app_cate_04_1);

			top_title.setText("我的");
			// Not forced, so switching to this page often is held back by the updateData throttle.
			updateData(false);
			break;
		// Reached only if the layout has more than four pages.
		default:

			app01Img.setImageResource(R.drawable.app_cate_01_0);
			app02Img.setImageResource(R.drawable.app_cate_02_1);
			app03Img.setImageResource(R.drawable.app_cate_03_0);
			app04Img.setImageResource(R.drawable.app_cate_04_0);

			top_title.setText("大家赚钱");
			break;
		}
	}

	@Override
	public void OnViewChange(int viewIndex) {
		setCurPoint(viewIndex);
	}

	@Override
	public void onClick(View v) {
		// The tag is the Integer page index set in onCreate; a view without it would fail this
		// cast.
		int tag = (Integer) v.getTag();
		Log.i(TAG, "click-" + tag);
		setCurPoint(tag);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// The menu key is swallowed by returning true; back is handled by onBackPressed and
		// reported as not consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			flag = false;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onBackPressed() {
		long time = System.currentTimeMillis();
		// Two presses within 2000 ms exit; for example a second press 1500 ms later exits, while
		// one 2500 ms later shows the hint again and restarts the window.
		if (time - mPressedTime > 2000) {
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mPressedTime = time;
		} else {
			finish();
			// finish alone would only close the activity; System.exit then ends the whole process.
			System.exit(0);
		}
	}

	@Override
	public void onRefresh() {
	}
}
