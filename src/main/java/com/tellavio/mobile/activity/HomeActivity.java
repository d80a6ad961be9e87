/*
 * Home screen that shows a paged, two-column grid of app tiles, six per page, with a trailing add
 * tile on the last page, and opens each tile as a local activity or as a web page. After a fresh
 * login, onResume rebuilds the role-dependent default tiles, lays out the pages and starts a
 * three-second timer that polls the server app list into loadedApps. The checklist dialog shows
 * allApps (defaults, then server apps) and tracks ticks in checkedStates by list position.
 * saveSelection turns the ticked entries into items, writes them to a private file and rebuilds
 * the pager. A relogin path clears the session state and routes to an old-user or login screen.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.AppEntry;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.pos.util.BindUtil;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.util.AsyncImageLoader;
import com.tellavio.mobile.util.DialogUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as click listener for the title icons and the dialog's add button. It is also the
 * item-click listener for both the page grids and the app checklist, and tells the two apart by
 * the adapter that raised the click.
 */
public class HomeActivity extends ParentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private LinearLayout pointLayout;
	private ViewPager viewPager;
	private PagePagerAdapter pagerAdapter;
	private LayoutInflater inflater;
	/**
	 * Screen size in pixels, read in initPages and reused by rebuildPages and GridAdapter to size
	 * grids, tiles and indicator dots.
	 */
	int screenWidth;
	int screenHeight;
	/**
	 * Height kept free below the pager: 160dp converted to pixels, for example 480px at density 3.
	 */
	int bottomPanelHeight;
	private ArrayList<View> pageViews;
	private ArrayList<GridView> gridViews;
	/**
	 * Number of pager pages, a ceiling division of itemCount by six, and returned by
	 * PagePagerAdapter.getCount.
	 */
	private int pageCount;
	/**
	 * items.size() plus one slot for the add tile.
	 */
	private int itemCount;
	private View progressView = null;
	/**
	 * Tiles currently on the grid, in display order. Page i shows indexes 6i to 6i+5.
	 */
	private List<AppEntry> items = new ArrayList<AppEntry>();
	private List<AppEntry> defaultItems = new ArrayList<AppEntry>();
	private List<String> selectedNames = new ArrayList<String>();
	/**
	 * Keys of every entry in allApps, filled only after a successful poll that returned apps.
	 * While it is empty, onItemClick falls back to defaultSelectedNames.
	 */
	private List<String> occupiedNames = new ArrayList<String>();
	/**
	 * Passed to ApiFacade.listApps on each poll, then read for its size. The poll stops and the
	 * add tile becomes usable once it holds entries.
	 */
	private List<AppEntry> loadedApps = new ArrayList<AppEntry>();
	/**
	 * Contents of the checklist dialog. Indexes into this list are the keys of checkedStates.
	 */
	private List<AppEntry> allApps = new ArrayList<AppEntry>();
	private List<String> defaultSelectedNames = new ArrayList<String>();
	private Dialog appDialog;
	private TimerTask refreshTask;
	private String selectFile = "HomeSelectApp.txt";
	private ImageView leftIcon, rightIcon;
	private TextView titleText;
	private AsyncImageLoader imageLoader;
	int resumeState = 1;
	/**
	 * True once a poll got a successful response, even if it returned no apps.
	 */
	Boolean appsLoaded = false;
	/**
	 * Latch for pollAppList. A timer run proceeds only while this is true, clears it for the
	 * duration of the server call, and sets it back afterwards.
	 */
	Boolean loading = true;
	AppListAdapter appListAdapter;
	/**
	 * 返回数据给主线程接收
	 */
	public Handler handler = new Handler() {
		// Message codes: 0 shows msg.obj as an error dialog and stops; 2 opens the app checklist;
		// 3 lays out the pages from scratch; 4 applies the checklist ticks. The handler is created
		// with the activity, so it runs on the main thread and may touch views.
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// Every message hides the progress indicator first, so code 1 needs nothing more.
			hideProgress();
			if (msg.what == 0) {
				DialogUtils.showErrorDialog(HomeActivity.this, msg.obj
						.toString());
				return;
			}
			if (msg.what == 1) {
				hideProgress();
			}
			if (msg.what == 2) {

				showAppListDialog();
			} else if (msg.what == 3) {
				initPages();
			} else if (msg.what == 4) {
				System.out.println("gridViewList==" + gridViews.size());
				saveSelection();
			}
		}
	};
	// 应用列表中各项的勾选状态
	Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		// Starts the push service with the api_key read from the app's manifest metadata.
		PushManager
				.startWork(getApplicationContext(),
						0,
						BindUtil.readMetaData(this, "api_key"));

		// Tags the push registration with the operator id, so pushes can target this operator.
		List<String> tags = new ArrayList<String>();
		tags.add(ApiFacade.operatorId);
		PushManager.setTags(this, tags);
		// Marks the app as logged in; onDestroy removes the flag again.
		PreferenceUtil.putValue("login_app", true);
		String page = getIntent().getStringExtra("login_to");
		// Reuses the launching intent so its extras reach OrderActivity. The home screen stays
		// underneath it.
		if ("login_to_order".equals(page)) {
			Intent intent = getIntent();
			intent.setClass(this, OrderActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (resumeState == 1) {
			resumeState = 2;
		}
		// alertDialog and bluetoothReady belong to the parent class. A pending dialog is closed
		// once the device is ready.
		if (bluetoothReady && alertDialog != null)
			alertDialog.dismiss();
		// Reload only right after a login or after the old-user screen. Both flags are reset, so
		// later resumes keep the current tiles.
		if (LoginActivity.loggedIn || OldUserActivity.homeOpened) {
			LoginActivity.loggedIn = false;
			OldUserActivity.homeOpened = false;
			// Every list is appended to while loading, so all of them must be emptied first or
			// tiles would repeat.
			items.clear();
			defaultItems.clear();
			selectedNames.clear();
			occupiedNames.clear();
			loadedApps.clear();
			appsLoaded = false;
			loading = true;
			allApps.clear();
			defaultSelectedNames.clear();
			// Order matters: loadHomeApps fills items before initPages sizes the pages from them,
			// and the poll starts last.
			loadHomeApps();
			initPages();
			pollAppList();
			// Creates the shared preferences lazily, before PreferenceUtil reads the saved
			// Bluetooth name from them.
			if (PosConstants.preferences == null)
				PosConstants.preferences = appContext.getSharedPreferences(
						PosConstants.prefFileName, Context.MODE_PRIVATE);
			String bluetoothName = PreferenceUtil
					.getString(PosConstants.bluetoothNameKey);
			// Reconnects the POS device automatically only when auto-login is on and a device name
			// was saved.
			if (ApiFacade.autoLogin && bluetoothName != null
					&& !bluetoothName.equals(""))
				startPosOperation();
		} else {
			// When no reload is due and both the operator id and the session id are empty, the
			// session is gone and the user must log in again.
			if ("".equals(ApiFacade.operatorId)
					&& "".equals(ApiFacade.sessionId)) {
				showReloginDialog();
			}
		}
	}

	/**
	 * The task runs on the timer's thread, first at once and then every 3000 ms. It ends when
	 * loadedApps has entries or the server call succeeds. A failed call leaves the latch reset, so
	 * the next tick retries.
	 */
	private void pollAppList() {
		exitTimer = new Timer();
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				if (loadedApps.size() > 0)
					exitTimer.cancel();
				else {
					if (loading) {
						loading = false;
					} else
						return;
					ApiResponse response = ApiFacade.listApps(loadedApps);
					if (response != null && response.isSuccess()) {
						loading = true;
						exitTimer.cancel();
						appsLoaded = true;
						if (loadedApps.size() != 0) {
							// Only when the server returned apps. For example, defaults
							// [dimensionalCode, Order] plus one server app X give allApps of three
							// entries, and occupiedNames gets those three keys.
							allApps.addAll(new ArrayList<AppEntry>(defaultItems));
							allApps.addAll(new ArrayList<AppEntry>(loadedApps));
							for (AppEntry app : allApps) {
								occupiedNames.add(app.getKey());
							}
						}
					}
					loading = true;
				}
			}
		};

		exitTimer.schedule(refreshTask, 0, 3000);
	}

	private void loadHomeApps() {
		// Registers this screen in the shared activities list that the relogin path finishes.
		activities.add(this);
		loadDefaultHomeApps();
		// The image loader must exist before any adapter's getView runs, since both adapters call
		// it for remote icons.
		imageLoader = new AsyncImageLoader(HomeActivity.this);
		loadDefaultApps();

	}

	/**
	 * Appends the role's default tiles to items and their keys to selectedNames. Managers get
	 * order, clerk and statistics tiles; code payment is added only if lastTradeType is "1",
	 * recharge only if lastBatchType is "1", and rules only if lastRefundType is "1". Other roles
	 * get code payment on the same condition, plus orders. selectedNames also receives keys whose
	 * tile was not added, such as "mainConsumption_tab".
	 */
	public void loadDefaultHomeApps() {
		if (ApiFacade.roleName.equals("manager")) {
			if (ApiFacade.lastTradeType.equals("1"))
				items.add(new AppEntry("",
						"com.tellavio.mobile.activity.DimensionalCodeActivity",
						"COMMON", "dimensionalCode", "二维码支付", "all",
						R.drawable.dimensionalcode));
			if (ApiFacade.lastBatchType.equals("1"))
				items.add(new AppEntry("",
						"com.tellavio.mobile.activity.RechargeActivity", "COMMON",
						"recharge", "预存管理", "manager",
						R.drawable.recharge));
			items.add(new AppEntry("",
					"com.tellavio.mobile.activity.OrderActivity", "COMMON",
					"Order", "订单管理", "all", R.drawable.order));
			items.add(new AppEntry("",
					"com.tellavio.mobile.activity.LeaderActivity", "COMMON",
					"manager", "店员管理", "manager", R.drawable.clerk));
			items.add(new AppEntry("",
					"com.tellavio.mobile.activity.OrderCountActivity", "COMMON",
					"orderCount", "数据统计", "manager",
					R.drawable.data_pocket));
			if (ApiFacade.lastRefundType.equals("1"))
				items.add(new AppEntry("",
						"com.tellavio.mobile.activity.RuleActivity", "COMMON",
						"red", "红包规则", "manager", R.drawable.rules));
			if (ApiFacade.lastTradeType.equals("1"))
				selectedNames.add("dimensionalCode");
			selectedNames.add("mainConsumption_tab");
			selectedNames.add("recharge");
			selectedNames.add("Order");
			selectedNames.add("orderCount");
			selectedNames.add("manager");
			selectedNames.add("red");
		} else {

			if (ApiFacade.lastTradeType.equals("1"))
				items.add(new AppEntry("",
						"com.tellavio.mobile.activity.DimensionalCodeActivity",
						"COMMON", "dimensionalCode", "二维码支付", "all",
						R.drawable.dimensionalcode));
			items.add(new AppEntry("",
					"com.tellavio.mobile.activity.OrderActivity", "COMMON",
					"Order", "订单管理", "all", R.drawable.order));
			if (ApiFacade.lastTradeType.equals("1"))
				selectedNames.add("dimensionalCode");

			selectedNames.add("mainConsumption_tab");
			selectedNames.add("Order");
		}
	}

	/**
	 * This builds the same role-dependent set as loadDefaultHomeApps into a fresh defaultItems list
	 * plus defaultSelectedNames. That set is the fallback used in onItemClick and
	 * showAppListDialog.
	 */
	public void loadDefaultApps() {
		// defaultItems is replaced by a new list here, while defaultSelectedNames is appended to
		// and relies on onResume having cleared it.
		defaultItems = new ArrayList<AppEntry>();
		if (ApiFacade.roleName.equals("manager")) {
			if (ApiFacade.lastTradeType.equals("1"))
				defaultItems.add(new AppEntry("",
						"com.tellavio.mobile.activity.DimensionalCodeActivity",
						"COMMON", "dimensionalCode", "二维码支付", "all",
						R.drawable.dimensionalcode));
			if (ApiFacade.lastBatchType.equals("1"))
				defaultItems.add(new AppEntry("",
						"com.tellavio.mobile.activity.RechargeActivity", "COMMON",
						"recharge", "预存管理", "manager",
						R.drawable.recharge));
			defaultItems.add(new AppEntry("",
					"com.tellavio.mobile.activity.OrderActivity", "COMMON",
					"Order", "订单管理", "all", R.drawable.order));
			defaultItems.add(new AppEntry("",
					"com.tellavio.mobile.activity.LeaderActivity", "COMMON",
					"manager", "店员管理", "manager", R.drawable.clerk));
			defaultItems.add(new AppEntry("",
					"com.tellavio.mobile.activity.OrderCountActivity", "COMMON",
					"orderCount", "数据统计", "manager",
					R.drawable.data_pocket));
			if (ApiFacade.lastRefundType.equals("1"))
				defaultItems.add(new AppEntry("",
						"com.tellavio.mobile.activity.RuleActivity", "COMMON",
						"red", "红包规则", "manager", R.drawable.rules));
			if (ApiFacade.lastTradeType.equals("1"))
				defaultSelectedNames.add("dimensionalCode");
			defaultSelectedNames.add("mainConsumption_tab");
			defaultSelectedNames.add("recharge");
			defaultSelectedNames.add("Order");
			defaultSelectedNames.add("orderCount");
			defaultSelectedNames.add("manager");
			defaultSelectedNames.add("red");
		} else {
			if (ApiFacade.lastTradeType.equals("1")) {
				defaultItems.add(new AppEntry("",
						"com.tellavio.mobile.activity.DimensionalCodeActivity",
						"COMMON", "dimensionalCode", "二维码支付", "all",
						R.drawable.dimensionalcode));
			}
			defaultItems.add(new AppEntry("",
					"com.tellavio.mobile.activity.OrderActivity", "COMMON",
					"Order", "订单管理", "all", R.drawable.order));
			if (ApiFacade.lastTradeType.equals("1")) {
				defaultSelectedNames.add("dimensionalCode");
			}
			defaultSelectedNames.add("mainConsumption_tab");
			defaultSelectedNames.add("Order");
		}
	}

	/**
	 * Finds the title and pager views, creates one inflated page per six slots with a matching
	 * indicator dot, gives each page's grid a GridAdapter, and fills the grids through
	 * updatePages. rebuildPages relies on the inflater, pager and dot layout set up here.
	 */
	private void initPages() {
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		bottomPanelHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 160, getResources()
						.getDisplayMetrics());
		leftIcon = (ImageView) findViewById(R.id.title_iv_left);
		leftIcon.setImageResource(R.drawable.settings);
		rightIcon = (ImageView) findViewById(R.id.title_iv_right);
		rightIcon.setImageResource(R.drawable.explanation_btn);
		rightIcon.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("掌上收银");
		leftIcon.setOnClickListener(this);
		rightIcon.setOnClickListener(this);
		pagerAdapter = new PagePagerAdapter();
		viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
		pointLayout = (LinearLayout) findViewById(R.id.farPoint);
		inflater = getLayoutInflater();
		itemCount = items.size() + 1;
		pageViews = new ArrayList<View>();
		gridViews = new ArrayList<GridView>();
		// Ceiling division. For example, 5 tiles give itemCount 6 and one page, while 6 tiles give
		// 7 and two pages, the second holding only the add tile.
		if (itemCount % 6 == 0)
			pageCount = itemCount / 6;
		else
			pageCount = itemCount / 6 + 1;
		pointLayout.removeAllViews();
		for (int i = 0; i < pageCount; i++) {
			View pageView = inflater.inflate(R.layout.homechildren, null);
			pageViews.add(pageView);
			ImageView imageView = new ImageView(this);
			// Dot side is (screenHeight - bottomPanelHeight) / 3 / 15. For example, (1920 - 480) /
			// 3 / 15 = 32px.
			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
					(screenHeight - bottomPanelHeight) / 3 / 15,
					(screenHeight - bottomPanelHeight) / 3 / 15);
			// The first dot starts active with no margin; later dots are inactive with an 18px
			// left gap.
			if (i == 0) {
				imageLayoutParams.setMargins(0, 0, 0, 0);
				imageView.setLayoutParams(imageLayoutParams);
				imageView.setBackgroundResource(R.drawable.home_active);
			} else {
				imageLayoutParams.setMargins(18, 0, 0, 0);
				imageView.setLayoutParams(imageLayoutParams);
				imageView.setBackgroundResource(R.drawable.home_unactive);
			}
			pointLayout.addView(imageView);
		}
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// Repaints every dot so that only the selected page's dot is active.
				for (int i = 0; i < pointLayout.getChildCount(); i++) {
					if (arg0 == i) {
						pointLayout.getChildAt(i).setBackgroundResource(
								R.drawable.home_active);
					} else {
						pointLayout.getChildAt(i).setBackgroundResource(
								R.drawable.home_unactive);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		pagerAdapter.notifyDataSetChanged();
		for (int i = 0; i < pageCount; i++) {
			GridView grid = (GridView) pageViews.get(i).findViewById(
					R.id.GridView);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight - bottomPanelHeight - 20);
			grid.setNumColumns(2);
			grid.setLayoutParams(params);
			// With width 1080 and grid height 1420 (1920 - 480 - 20), 1420 / 3.3 * 2 = 860.6
			// truncates to 860, and (1080 - 860) / 3 = 73px side padding. Vertical spacing becomes
			// 51px.
			int padding = (screenWidth - (int) ((screenHeight - bottomPanelHeight - 20) / 3.3 * 2)) / 3;
			// Top margin is a quarter of a third of the grid height, 1420 / 3 / 4 = 118px here. It
			// is set on the params object already attached to the grid, so it takes effect on the
			// next layout.
			params.setMargins(0, (screenHeight - bottomPanelHeight - 20) / 3
					/ 4, 0, 0);
			grid.setVerticalSpacing((int) (padding * 0.7));
			grid.setPadding(padding, 0, padding, 0);
			grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridViews.add(grid);
			grid.setAdapter(new GridAdapter(this, grid));
			grid.setOnItemClickListener(this);
		}
		updatePages();
	}

	/**
	 * Writes the list with Java serialization to an app-private file, replacing its content. Any
	 * exception, including an entry that is not serializable, is only printed, and the caller is
	 * not told.
	 */
	private void saveItems(String filename, List<AppEntry> items) {
		try {
			FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(items);
			oos.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recounts pages from items, inflates fresh page views and grids, recreates the dots with the
	 * first one active, and refills the grids. It uses the inflater, viewPager and pointLayout
	 * that initPages set up.
	 */
	private void rebuildPages() {
		itemCount = items.size() + 1;
		gridViews.clear();
		pageViews.clear();
		if (itemCount % 6 == 0)
			pageCount = itemCount / 6;
		else
			pageCount = itemCount / 6 + 1;
		Log.i("viewCount", pageCount + "");
		for (int i = 0; i < pageCount; i++) {
			View pageView = inflater.inflate(R.layout.homechildren, // 获取pageview的布局
					null);
			pageViews.add(pageView);
		}
		Log.i("viewCount", pageCount + "---" + gridViews.size() + "---"
				+ pageViews.size());

		// Setting the adapter again makes the pager drop its old pages and instantiate the new
		// pageViews.
		viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		Log.i("viewPager", viewPager.getChildCount() + "--2--");
		pointLayout.removeAllViews();
		for (int i = 0; i < pageCount; i++) {

			GridView grid = (GridView) pageViews.get(i).findViewById(
					R.id.GridView);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight - bottomPanelHeight - 20); // 每一页中GridView的宽高
			grid.setNumColumns(2);
			grid.setLayoutParams(params);
			int padding = (screenWidth - (int) ((screenHeight - bottomPanelHeight - 20) / 3.3 * 2)) / 3;
			int paddingTop = (screenHeight - bottomPanelHeight - 20) / 3 / 4;
			grid.setPadding(padding, 0, padding, 0);
			params.setMargins(0, paddingTop, 0, 0);
			grid.setVerticalSpacing((int) (padding * 0.7));
			grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridViews.add(grid);
			GridAdapter ga = new GridAdapter(this, grid);
			// A freshly inflated grid has no adapter yet, so each new grid gets its own
			// GridAdapter here.
			if (grid.getAdapter() == null) {
				Log.i("notifyDataSetChanged", i + "");
				grid.setAdapter(ga);
			}
			grid.setOnItemClickListener(this);
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
					(screenHeight - bottomPanelHeight) / 3 / 15,
					(screenHeight - bottomPanelHeight) / 3 / 15);
			if (i == 0) {
				imageLayoutParams.setMargins(0, 0, 0, 0);
				imageView.setLayoutParams(imageLayoutParams);
				imageView.setBackgroundResource(R.drawable.home_active);
			} else {
				imageLayoutParams.setMargins(18, 0, 0, 0);
				imageView.setLayoutParams(imageLayoutParams);
				imageView.setBackgroundResource(R.drawable.home_unactive);
			}
			pointLayout.addView(imageView);
		}
		updatePages();
	}

	/**
	 * Page i receives items 6i to 6i+5. Indexes past the end throw and are caught, so the last
	 * page simply gets fewer. With 8 tiles, page 1 gets indexes 0 to 5 and page 2 gets 6 and 7.
	 * pageIndex is passed 1-based so GridAdapter can spot the last page by comparing it with
	 * gridViews.size().
	 */
	private void updatePages() {
		for (int i = 0; i < gridViews.size(); i++) {
			List<AppEntry> gridList = new ArrayList<AppEntry>();
			for (int ii = 0 + i * 6; ii < 6 + i * 6; ii++) {
				try {
					gridList.add(items.get(ii));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			((GridAdapter) gridViews.get(i).getAdapter()).setItems(gridList,
					i + 1);
			((GridAdapter) gridViews.get(i).getAdapter()).notifyDataSetChanged();
		}
		// Each refill returns the pager to the first page, matching the first dot, which was drawn
		// active.
		viewPager.setCurrentItem(0);
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	protected void setStatusVisibility(final int visibility) {
		// Posts to the UI thread, since callers may run elsewhere. It does nothing while
		// progressView is null.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressView != null) {
					progressView.setVisibility(visibility);
				}
			}
		});
	}

	/**
	 * ViewPager自定义适配器
	 */
	private class PagePagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			Log.i("destroyItem", arg1 + "");
			// After a rebuild the page list may be shorter than the pager's old positions, so
			// positions beyond it are skipped.
			if (arg1 < pageViews.size()) {

				((ViewPager) arg0).removeView(pageViews.get(arg1 % 6));
			}
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews.get(arg1 % 6), 0);
			return pageViews.get(arg1 % 6);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * GridView自定义适配器
	 */
	public class GridAdapter extends BaseAdapter {
		/**
		 * Holds the tiles of one page, with a 1-based pageIndex assigned by setItems.
		 */
		private LayoutInflater inflater;
		private Context context;
		private List<AppEntry> items = new ArrayList<AppEntry>();
		private int pageIndex;
		GridViewHolder holder = null;
		private GridView gridView;

		public GridAdapter(Activity activity, GridView gridView) {
			inflater = LayoutInflater.from(activity);
			this.context = activity;
			this.gridView = gridView;

		}

		@Override
		public int getCount() {
			// The last page gets one extra slot for the add tile. For example, two tiles on page 2
			// of 2 give a count of 3. Before setItems runs, pageIndex is 0 and the count is just
			// the tile count.
			if (pageIndex == gridViews.size())
				return items.size() + 1;
			else
				return items.size();
		}

		public void setItems(List<AppEntry> items, int pageIndex) {
			this.items = items;
			this.pageIndex = pageIndex;
			this.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new GridViewHolder();
				convertView = inflater.inflate(R.layout.homegridview_item, null);
				holder.background = convertView.findViewById(R.id.itembg);
				// Tile background is a square of grid height / 3.5, for example 1420 / 3.5 =
				// 405px.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						(int) ((screenHeight - bottomPanelHeight - 20) / 3.5),
						(int) ((screenHeight - bottomPanelHeight - 20) / 3.5));
				holder.background.setLayoutParams(params);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				// Icon side is ((screenHeight - bottomPanelHeight) / 3.5 - 10) / 2, for example
				// (411.4 - 10) / 2 = 200px, with a top margin of 411.4 / 5.5 = 74px.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						(int) (((screenHeight - bottomPanelHeight) / 3.5 - 10) / 2),
						(int) (((screenHeight - bottomPanelHeight) / 3.5 - 10) / 2));
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.setMargins(
						0,
						(int) (((screenHeight - bottomPanelHeight) / 3.5) / 5.5),
						0, 0);
				holder.icon.setLayoutParams(layoutParams);
				holder.title = (TextView) convertView
						.findViewById(R.id.category);
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}
			// The slot after the last tile on the last page is the add tile. When
			// COLLECTMONEY_VALUE is "1", it shows only if at least one of the trade, refund and
			// batch types is not "0"; for example, all three "0" hide it. Otherwise it always
			// shows.
			if (pageIndex == gridViews.size() && position == items.size()) {
				if (ApiFacade.COLLECTMONEY_VALUE.equals("1")) {
					boolean tradeType = !ApiFacade.lastTradeType.equals("0");
					boolean refundType = !ApiFacade.lastRefundType.equals("0");
					boolean batchType = !ApiFacade.lastBatchType.equals("0");
					boolean isShow = tradeType | refundType | batchType;
					if (isShow) {
						holder.background.setVisibility(View.VISIBLE);
						holder.background
								.setBackgroundResource(R.drawable.home_itemadd);
					} else {
						holder.background.setVisibility(View.GONE);
					}
				} else {
					holder.background.setVisibility(View.VISIBLE);
					holder.background
							.setBackgroundResource(R.drawable.home_itemadd);
				}
				holder.icon.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
				return convertView;
			}
			// A recycled view may come from the add tile, which hid these parts, so their
			// visibility is restored.
			holder.title.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.background.setVisibility(View.VISIBLE);

			holder.icon.setBackgroundResource(R.drawable.defaultimage);

			holder.title.setText(items.get(position).getName());
			holder.background.setBackgroundResource(R.drawable.home_itembg);
			// An icon resource of 1 marks a remote icon. The image loader is keyed by the entry's
			// key and fetches its icon URL.
			if ((items.get(position).getIconRes()).intValue() == 1) {
				final String iconKey = items.get(position).getKey();
				// The tag lets the callback find the view still showing this key. A view recycled
				// to another key will not receive the late image.
				holder.icon.setTag(iconKey);
				Drawable cachedImage = imageLoader.loadImage(position, items
						.get(position).getKey(), items.get(position).getIconUrl(),
						"home.png", new AsyncImageLoader.Callback() {
							public void onImageLoaded(Drawable imageDrawable,
									int position) {
								ImageView img = (ImageView) gridView
										.findViewWithTag(iconKey);
								if (img != null) {
									img.setBackgroundDrawable(imageDrawable);
								}
								gridView.findViewWithTag(iconKey + "11");
							}
						}, true);
				// A cached drawable is returned at once. Otherwise the default image shows until
				// the callback sets the real one.
				if (cachedImage == null) {
					holder.icon.setBackgroundResource(R.drawable.defaultimage);
				} else
					holder.icon.setBackgroundDrawable(cachedImage);
			} else {
				Log.i("pathIcon", items.get(position).getName());
				// Local entries use a built-in drawable chosen by key, and any other key falls
				// back to its icon resource id.
				if (items.get(position).getKey().equals("mainConsumption_tab"))
					holder.icon.setBackgroundResource(R.drawable.red);
				else if (items.get(position).getKey().equals("Order"))
					holder.icon.setBackgroundResource(R.drawable.order);
				else if (items.get(position).getKey().equals("manager"))
					holder.icon.setBackgroundResource(R.drawable.clerk);
				else if (items.get(position).getKey().equals("statisticsPocket"))
					holder.icon.setBackgroundResource(R.drawable.data_pocket);
				else if (items.get(position).getKey().equals("red"))
					holder.icon.setBackgroundResource(R.drawable.rules);
				else if (items.get(position).getKey().equals("recharge"))
					holder.icon.setBackgroundResource(R.drawable.recharge);
				else if (items.get(position).getKey().equals("dimensionalCode"))
					holder.icon
							.setBackgroundResource(R.drawable.dimensionalcode);
				else
					holder.icon.setBackgroundResource(items.get(position).getIconRes());
			}
			return convertView;
		}

		public class GridViewHolder {
			private View background;
			private ImageView icon;
			private TextView title;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,
			long id) {
		// Clicks inside the checklist toggle that position's entry in checkedStates and sync the
		// checkbox. Its listener then writes back the same value.
		if (appListAdapter != null && appListAdapter.equals(parent.getAdapter())) {
			CheckBox appBox = (CheckBox) itemView
					.findViewById(R.id.appCheckBox);
			if (checkedStates.get(position)) {
				checkedStates.put(position, false);
			} else {
				checkedStates.put(position, true);
			}
			appBox.setChecked(checkedStates.get(position));
		} else {
			// Maps the grid position to an index in items. For example, page 2, position 1 gives 1
			// + (2 - 1) * 6 = 7.
			int pageIndex = ((GridAdapter) parent.getAdapter()).pageIndex;
			int itemCount = ((GridAdapter) parent.getAdapter()).getCount();
			int itemIndex = 0;
			if (pageIndex == 1) {
				itemIndex = position;
			} else {
				itemIndex = position + (pageIndex - 1) * 6;
			}
			// The last slot of the last page is the add tile. Until the server list has arrived,
			// it only shows a "loading, please wait" toast.
			if (pageIndex == gridViews.size() && position == itemCount - 1) {
				if (loadedApps.size() == 0)
					Toast.makeText(HomeActivity.this, "正在加载应用列表,请稍候!",
							Toast.LENGTH_LONG).show();
				else
					showAppListDialog();
			} else if (occupiedNames.size() > 0
					&& !occupiedNames.contains(items.get(itemIndex).getKey())) {
				showAppRemovedDialog(
						HomeActivity.this,
						items.get(itemIndex).getName());
				items.remove(items.get(itemIndex));
			} else if (appsLoaded && occupiedNames.size() == 0
					&& !defaultSelectedNames.contains(items.get(itemIndex).getKey())) {
				showAppRemovedDialog(
						HomeActivity.this,
						items.get(itemIndex).getName());
				items.remove(items.get(itemIndex));
				selectedNames.remove(selectedNames.get(itemIndex));
			} else if (items.get(itemIndex).getType().equals("COMMON")) {
				Log.i("selectApp", items.get(itemIndex).getPermission());
				// Manager-only entries open only for the manager role. Otherwise a login prompt
				// appears, worded as a permission notice when a role is set and as a login
				// question when it is empty.
				if ((items.get(itemIndex).getPermission()).equals("manager")) {
					if (ApiFacade.roleName.equals("manager")) {
						try {
							Intent intent = new Intent();
							// Builds an explicit component from a fixed package string and the
							// entry's class name. If the target cannot be started, the exception
							// leads to the "app does not exist" toast.
							intent.setComponent(new ComponentName(new String(
									"com.tellavio.mobile.activity"), new String(
									items.get(itemIndex).getClassName())));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(HomeActivity.this, "该应用不存在!",
									Toast.LENGTH_LONG).show();
						}
					} else {
						if (!ApiFacade.roleName.equals(""))
							showLoginDialog(1, "该操作需要店长权限!");
						else
							showLoginDialog(1, "该操作需要登录才能使用,是否登录?");
					}

				} else {
					try {
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(new String(
								"com.tellavio.mobile.activity"), new String(
								items.get(itemIndex).getClassName())));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(HomeActivity.this, "该应用不存在!",
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				try {
					Intent intent = new Intent(HomeActivity.this,
							WebsiteActivity.class);
					// Non-COMMON entries open in WebsiteActivity. The entry's URL gets shopNumber
					// set to the operator id and operator set to the UTF-8 URL-encoded cashier
					// number.
					intent.putExtra(
							"url",
							items.get(itemIndex).getUrl()
									+ "?shopNumber="
									+ ApiFacade.operatorId
									+ "&operator="
									+ URLEncoder.encode(
											ApiFacade.cashierNo,
											"UTF-8"));
					intent.putExtra("name", items.get(itemIndex)
							.getName());
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(HomeActivity.this, "该应用不存在!",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public void showAppRemovedDialog(final ParentActivity activity,
			final String msg) {
		// No dialog is shown on a finishing activity. The dialog cannot be cancelled, so the user
		// must press OK, which persists and rebuilds this screen's items.
		if (!activity.isFinishing()) {
			final Dialog dialog = new Dialog(activity, R.style.dialog);
			dialog.show();
			final Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_err);
			final TextView tvTitle = (TextView) window
					.findViewById(R.id.tv_title);
			final TextView tvContent = (TextView) window
					.findViewById(R.id.tv_content);
			tvTitle.setText("温馨提示");
			tvContent.setText(msg + ",已经被删除。");
			dialog.setCancelable(false);
			final Button btnOK = (Button) window.findViewById(R.id.btn_ok);
			btnOK.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveItems(selectFile, items);
					rebuildPages();
					dialog.dismiss();
				}
			});
		}
	}

	private void showLoginDialog(int i, String message) {
		View view = getLayoutInflater().inflate(R.layout.dialog_logining, null);
		TextView txt = (TextView) view.findViewById(R.id.tv_content);
		txt.setText(message);
		appDialog = new Dialog(HomeActivity.this, R.style.dialog);
		appDialog.setCanceledOnTouchOutside(false);
		appDialog.show();
		appDialog.setContentView(view);
		appDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		appDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((Button) view.findViewById(R.id.btn_ok))
				.setOnClickListener(new android.view.View.OnClickListener() {

					// Going to login also finishes the home screen; cancel only closes the prompt.
					@Override
					public void onClick(View v) {
						startActivity(new Intent(HomeActivity.this,
								LoginActivity.class));
						appDialog.dismiss();
						finish();
					}
				});
		((Button) view.findViewById(R.id.btn_cancel))
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						appDialog.cancel();
					}
				});
	}

	/**
	 * Fills allApps from the defaults and loadedApps if the poll has not already done so. It then
	 * marks each checklist position ticked when its key is in selectedNames. For example, allApps
	 * [dimensionalCode, Order, X] with selectedNames [dimensionalCode, mainConsumption_tab, Order]
	 * gives {0: true, 1: true, 2: false}.
	 */
	private void showAppListDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_applist, null);
		final ListView appList = (ListView) view.findViewById(R.id.appList);
		View button = view.findViewById(R.id.addAppBtn);
		// The add button is handled in onClick, which applies the ticks and closes this dialog.
		button.setOnClickListener(this);

		// Kept in a field so onItemClick can tell checklist clicks from grid clicks.
		appListAdapter = new AppListAdapter(HomeActivity.this,
				appList);

		if (allApps.size() == 0) {
			allApps.addAll(new ArrayList<AppEntry>(defaultItems));
			allApps.addAll(new ArrayList<AppEntry>(loadedApps));
		}
		for (int i = 0; i < allApps.size(); i++) {
			if (selectedNames.contains(allApps.get(i).getKey())) {
				checkedStates.put(i, true);
			} else {
				checkedStates.put(i, false);

			}

		}
		Log.i("onCheckedChanged", selectedNames.toString());
		appListAdapter.setItems(allApps);
		appList.setAdapter(appListAdapter);
		appDialog = new Dialog(HomeActivity.this, R.style.dialog);
		appDialog.setCanceledOnTouchOutside(false);
		appDialog.show();
		appDialog.setContentView(view);
		appDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 程序定义的各种点击事件
	 */
	@Override
	public void onClick(View view) {
		final Intent i = new Intent();
		switch (view.getId()) {
		case R.id.title_iv_left:
			i.setClass(HomeActivity.this, SettingActivity.class);
			startActivity(i);
			break;
		// Applies the checklist ticks to the grid, then closes the dialog that showAppListDialog
		// opened.
		case R.id.addAppBtn:
			saveSelection();
			appDialog.dismiss();
			break;
		case R.id.title_iv_right:
			i.setClass(HomeActivity.this, HelpActivity.class);
			startActivity(i);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed and shows the exit dialog instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class AppListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;
		private ListView listView;
		private List<AppEntry> items = new ArrayList<AppEntry>();

		AppViewHolder holder = null;

		public AppListAdapter(Activity activity, ListView listView) {
			inflater = LayoutInflater.from(activity);
			this.context = activity;
			this.listView = listView;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public void setItems(List<AppEntry> entries) {
			// Keeps a reference to the given list; showAppListDialog passes allApps itself.
			this.items = entries;
			this.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new AppViewHolder();
				convertView = inflater.inflate(R.layout.list_appitem, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.appicon);
				holder.title = (TextView) convertView
						.findViewById(R.id.apptext);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.appCheckBox);

				convertView.setTag(holder);
			} else {
				holder = (AppViewHolder) convertView.getTag();
			}

			holder.title.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
			holder.title.setText(items.get(position).getName());
			Log.i("pathIcon",
					(items.get(position).getIconRes() != 1)
							+ items.get(position).getName() + "-111-"
							+ items.get(position).getIconRes());
			// Remote icons here are fetched from the entry's icon path, while the grid uses its
			// icon URL. Both are keyed by the entry's key.
			if (items.get(position).getIconRes() == 1) {
				final String iconKey = items.get(position).getKey();
				holder.icon.setTag(iconKey);
				Log.i("getpath", position + "---1---"
						+ items.get(position).getIconUrl());
				Drawable cachedImage = imageLoader.loadImage(position, items
						.get(position).getKey(), items.get(position).getIconPath(),
						"home.png", new AsyncImageLoader.Callback() {
							public void onImageLoaded(Drawable imageDrawable,
									int position) {
								ImageView img = (ImageView) listView
										.findViewWithTag(iconKey);
								if (img != null) {
									img.setBackgroundDrawable(imageDrawable);
									Log.i("getpath", "---2---" + position);
								}
							}
						}, true);
				if (cachedImage == null) {
					holder.icon.setBackgroundResource(R.drawable.defaultimage);
				} else

					holder.icon.setBackgroundDrawable(cachedImage);
			} else {
				Log.i("pathIcon", items.get(position).getName());
				holder.icon.setBackgroundResource(items.get(position).getIconRes());
			}
			// The listener is swapped before setChecked. A recycled checkbox then writes this
			// position's own state back, instead of changing the position it showed before.
			holder.checkBox.setOnCheckedChangeListener(new AppCheckListener(
					items.get(position).getKey(), holder, position));
			// Unboxing requires an entry for this position, which showAppListDialog creates for
			// every index of allApps.
			holder.checkBox.setChecked(checkedStates.get(position));

			return convertView;
		}

		class AppCheckListener implements CompoundButton.OnCheckedChangeListener {
			String appName;
			AppViewHolder holder;
			int position;

			public AppCheckListener(String name, AppViewHolder holder,
					int position) {
				this.appName = name;
				this.holder = holder;
				this.position = position;

			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Mirrors the checkbox into checkedStates under the position captured when the row
				// was bound.
				if (isChecked) {
					checkedStates.put(position, true);
				} else if (!isChecked) {
					checkedStates.put(position, false);
				}
			}
		}

		public class AppViewHolder {
			private ImageView icon;
			private TextView title;
			private CheckBox checkBox;
		}
	}

	/**
	 * Rebuilds items and selectedNames in allApps order from the ticked positions. For example,
	 * {0: true, 1: false, 2: true} gives items [entry 0, entry 2]. It then persists the list and
	 * re-lays out the pages. It needs a checkedStates entry for every index of allApps.
	 */
	private void saveSelection() {

		items.clear();
		selectedNames.clear();
		for (int i = 0; i < allApps.size(); i++) {
			if (checkedStates.get(i)) {
				items.add(allApps.get(i));
				selectedNames.add(allApps.get(i).getKey());
			}
		}
		saveItems(selectFile, items);
		rebuildPages();
	}

	/**
	 * Saved earlier accounts read back by loadOldUsers. Whether the list is empty decides where
	 * the relogin path goes next.
	 */
	private List<ContactInfo> oldUsers;
	private String oldUserFile = "oldUser.txt";

	private void showReloginDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setCancelable(false);
		dialog.show();
		dialog.setContentView(R.layout.dialog_err);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
		final Window window = dialog.getWindow();
		TextView title = ((TextView) window.findViewById(R.id.tv_title));
		TextView text = ((TextView) window.findViewById(R.id.tv_content));
		title.setText("温馨提示");
		text.setText("请点击确定按钮,重新登录!");
		Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes every tracked screen and stops the app-list poll before any session
				// state is cleared.
				for (Activity activity : activities) {
					if (activity != null)
						activity.finish();
				}
				if (exitTimer != null) {
					exitTimer.cancel();
				}
				dialog.dismiss();
				// Falls back to the payment app's SDK manager when this screen holds no session.
				// The session is then reset, closed and unlinked from the payment app.
				if (posSession == null && paymentApp != null) {
					posSession = paymentApp.getSdkManager();
				}
				if (posSession != null) {
					posSession.reset();
					posSession.close();
					posSession = null;
					if (paymentApp != null) {
						paymentApp.setSdkManager(null);
					}
				}
				// Clears the shared login and connection state so the next screen starts logged
				// out.
				ApiFacade.isOnline = false;
				ApiFacade.cashierNo = "";
				ApiFacade.deviceNo = "";
				ApiFacade.roleName = "";
				bluetoothReady = false;
				connectRequested = false;
				signedIn = false;
				if (consumptionActivity != null)
					consumptionActivity.finish();
				if (rechargeActivity != null)
					rechargeActivity.finish();
				// Must run before the size check below, since oldUsers stays null until it is
				// loaded.
				loadOldUsers();
				if (consumptionActivity != null)
					consumptionActivity.finish();
				if (rechargeActivity != null)
					rechargeActivity.finish();
				if (oldUsers.size() > 0)
					startActivity(new Intent(HomeActivity.this,
							OldUserActivity.class));
				else
					startActivity(new Intent(HomeActivity.this,
							LoginActivity.class));
				finish();
			}
		});
	}

	/**
	 * Reads the saved account list back with Java deserialization. A missing file, a failed read
	 * or a null result leaves an empty list, so oldUsers is non-null after the call.
	 */
	private void loadOldUsers() {
		try {
			FileInputStream fis = openFileInput(oldUserFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			oldUsers = (List<ContactInfo>) ois.readObject();
			if (oldUsers == null) {
				oldUsers = new ArrayList<ContactInfo>();
			}
			ois.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (oldUsers == null) {
				oldUsers = new ArrayList<ContactInfo>();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the logged-in flag set in onCreate.
		PreferenceUtil.remove("login_app");
		super.onDestroy();
	}

}
