/*
 * Builds a paged home screen of app tiles, six per page in a two-column grid, with one extra add
 * tile at the end that opens a checkbox dialog for choosing which apps appear. When onResume sees
 * a login flag, it rebuilds the home list from role- and feature-dependent defaults or from a
 * serialized private file, lays out the pages with initPages, and starts a 3-second timer that
 * fetches the remote app list. A tile either launches a local activity by class name, behind a
 * manager-role check, or opens a web page, and tiles whose key is missing from the loaded list are
 * removed after a notice. Saved choices are written back to the file, and rebuildPages and
 * bindGridAdapters redraw the pager. A relogin dialog tears the session down and routes to the
 * old-user list or to the login screen.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CopyOfHomeActivity extends ParentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds one dot ImageView per page. initPages and rebuildPages empty it and fill it again, and
     * the page-change listener recolors the dot whose index equals the selected page.
     */
    private LinearLayout pageIndicator;
    private ViewPager viewPager;
    private Dialog currentDialog;
    private LayoutInflater inflater;
    /**
     * Filled only by loadOldUsers, which leaves it non-null even when reading fails, so the
     * relogin handler can call size() on it.
     */
    private List<ContactInfo> oldUsers;
    private TimerTask pollTask;
    /**
     * Root view of each inflated page. Index i is page i, and the pager adapter hands these views
     * to the ViewPager.
     */
    private ArrayList<View> pageViews;
    /**
     * Ceiling of itemCount divided by 6. The pager adapter's getCount returns it directly.
     */
    private int pageCount;
    /**
     * Always homeApps.size() + 1, the extra slot being the add tile on the last page.
     */
    private int itemCount;

    /**
     * Created in loadHomeApps and used by both grid and list adapters to load icons whose resource
     * value is 1.
     */
    private AsyncImageLoader imageLoader;

    private TextView titleText;

    private ImageView titleLeftIcon;

    private ImageView titleRightIcon;

    private HomePagerAdapter pageAdapter;

    /**
     * One GridView per page, in page order. HomeGridAdapter treats a page as the last one when its
     * 1-based pageNumber equals this list's size, so the list must be complete before any adapter
     * renders.
     */
    private ArrayList<GridView> gridViews;

    private View progressView = null;

    /**
     * Apps currently shown on the home grid, in display order. Entry 6*p+k is slot k of page p,
     * counted from 0.
     */
    private List<AppEntry> homeApps = new ArrayList<AppEntry>();

    /**
     * Built-in apps the selection dialog offers. loadDefaultApps replaces this list on each call.
     */
    private List<AppEntry> defaultApps = new ArrayList<AppEntry>();

    /**
     * Keys used to pre-check boxes in the selection dialog. saveSelectedApps rebuilds it from the
     * checked entries.
     */
    private List<String> homeAppKeys = new ArrayList<String>();
    
    /**
     * Keys of allApps, filled only after a successful fetch that returned at least one remote app.
     * While it is empty, onItemClick falls back to the defaultKeys check.
     */
    private List<String> loadedKeys = new ArrayList<String>();

    /**
     * Passed to ApiFacade.listApps on the timer thread. The timer and the add tile use its size to
     * tell whether remote apps have arrived.
     */
    private List<AppEntry> fetchedApps = new ArrayList<AppEntry>();

    /**
     * Built-in apps followed by remote ones. The selection dialog lists it, and checkedStates is
     * indexed by position in this list.
     */
    private List<AppEntry> allApps = new ArrayList<AppEntry>();
    
    /**
     * Keys of the built-in apps. After a fetch that succeeded with no remote apps, a tile whose
     * key is not here counts as deleted.
     */
    private List<String> defaultKeys = new ArrayList<String>();

    /**
     * Name of the private file that holds the serialized homeApps list between sessions.
     */
    private String homeSelectFile = "HomeSelectApp.txt";

    /**
     * Starts at 1 and is set to 2 on the first onResume.
     */
    int resumeState = 1;

    /**
     * Set true by the timer thread once listApps reports success, whether or not any apps came
     * back.
     */
    Boolean fetchDone = false;

    /**
     * Gate for the timer task. It is false while a listApps call is running and true otherwise, so
     * a tick only calls the API while it is true.
     */
    Boolean fetchBusy = true;

    /**
     * Recreated each time the selection dialog opens. onItemClick compares a click's adapter
     * against it to tell dialog rows from home tiles.
     */
    AppListAdapter appListAdapter;

    int screenWidth;

    int screenHeight;

    /**
     * 160 dp converted to pixels and subtracted from the screen height in every size calculation
     * below.
     */
    int reservedHeight;

    /**
     * Dispatches on msg.what. 0 shows msg.obj as an error, 1 only hides progress, 2 opens the app
     * selection dialog, 3 lays out the pages and 4 saves the checked apps. Every code hides
     * progress first.
     */
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();

            if (msg.what == 0) {
                DialogUtils.showErrorDialog(CopyOfHomeActivity.this, msg.obj.toString());
            } else if (msg.what == 1) {
                hideProgress();

            } else if (msg.what == 2) {
                showAppSelectDialog();
            } else if (msg.what == 3) {
                Log.i("init", "init-------------");
                initPages();

            } else if (msg.what == 4) {
                System.out.println("gridViewList==" + gridViews.size());
                saveSelectedApps();
            }
        }

    };

    /**
     * Checked state per row of the selection dialog, keyed by index in allApps.
     * showAppSelectDialog fills an entry for every index before the list renders, because the
     * adapter and saveSelectedApps unbox these values.
     */
    Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

    private String oldUserFile = "oldUser.txt";

    /**
     * Registers for push messages, marks the app as logged in, and can forward straight to orders.
     * The home pages themselves are built later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // Starts the push service with the api_key read from the app's metadata, then tags this
        // device with the operator id so pushes can be aimed at that operator.
        PushManager.startWork(getApplicationContext(), 0,
                BindUtil.readMetaData(this, "api_key"));
        List<String> tags = new ArrayList<String>();
        tags.add(ApiFacade.operatorId);
        PushManager.setTags(this, tags);
        // Set true here and removed again in onDestroy, so the flag is present exactly while this
        // screen exists.
        PreferenceUtil.putValue("login_app", true);
        // Reuses the launching intent and changes only its target class, so every extra that came
        // with the login is passed on to OrderActivity.
        if ("login_to_order".equals(getIntent().getStringExtra("login_to"))) {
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
        // Moves from 1 to 2 on the first resume only. Later resumes leave it at 2.
        if (resumeState == 1) {
            resumeState = 2;
        }

        // Closes the pending alert once the Bluetooth-ready flag is set.
        if (bluetoothReady && alertDialog != null) {
            alertDialog.dismiss();
        }
        // 从登录页或旧用户列表进入时，重新初始化首页
        if (LoginActivity.loggedIn || OldUserActivity.homeOpened) {
            // Both flags are reset at once, so returning from a sub-screen later does not rebuild
            // the pages or restart polling.
            LoginActivity.loggedIn = false;
            OldUserActivity.homeOpened = false;
            // The load methods below only append to these lists, so they must be emptied first, or
            // a second login would show duplicates.
            homeApps.clear();
            defaultApps.clear();
            homeAppKeys.clear();
            loadedKeys.clear();
            fetchedApps.clear();
            fetchDone = false;
            // True lets the first timer tick call listApps right away.
            fetchBusy = true;
            allApps.clear();
            defaultKeys.clear();
            // Order matters. loadHomeApps fills homeApps and defaultApps and creates imageLoader.
            // initPages sizes the pages from homeApps and builds adapters that use
            // imageLoader. Only then does polling for remote apps start.
            loadHomeApps();
            initPages();
            pollAppList();
            // The shared preferences object is created on first use, before the saved Bluetooth
            // device name is read.
            if (PosConstants.preferences == null) {
                PosConstants.preferences = appContext.getSharedPreferences(PosConstants.prefFileName, Context.MODE_PRIVATE);
            }
            String savedName = PreferenceUtil.getString(PosConstants.bluetoothNameKey);

            // 如果设置为自动登陆，自动登陆蓝牙
            if (ApiFacade.autoLogin && savedName != null && !savedName.equals("")) {
                startPosOperation();
            }
        } else if ("".equals(ApiFacade.operatorId) && "".equals(ApiFacade.sessionId)) {
            // Reached when neither login flag is set and both operator id and session id are empty
            // strings, which means no session is left.
            showReloginDialog();
        }

    }

    /*
     * 每3秒拉取一次应用列表，成功后停止
     */
    private void pollAppList() {
        // The Timer runs its task on its own background thread, so the network call in listApps
        // does not block the UI. The fields it writes are also read by UI code.
        exitTimer = new Timer();
        pollTask = new TimerTask() {

            @Override
            public void run() {
                // Once listApps has put entries into fetchedApps, every later tick just stops
                // the timer.
                if (fetchedApps.size() > 0) {
                    exitTimer.cancel();
                    return;
                }
                // The flag is cleared during the call and set again afterwards, so a tick that
                // finds it false skips the API call.
                if (fetchBusy) {
                    fetchBusy = false;
                    ApiResponse response = ApiFacade.listApps(fetchedApps);
                    
                    // On success polling stops even if the list is empty. fetchDone then tells
                    // onItemClick to check tiles against defaultKeys.
                    if (response != null && response.isSuccess()) {
                        fetchBusy = true;
                        exitTimer.cancel();
                        fetchDone = true;
                        
                        // Built-ins come first and remote apps second, and the same order is used
                        // in showAppSelectDialog, so checkedStates indices line up with this list.
                        if (fetchedApps.size() != 0) {
                            allApps.addAll(new ArrayList<AppEntry>(defaultApps));
                            allApps.addAll(new ArrayList<AppEntry>(fetchedApps));
                            for (AppEntry appEntry : allApps) {
                                loadedKeys.add(appEntry.getKey());
                            }
                        }
                    }
                    // Also reached after a failed or null response. The next tick, 3000 ms later,
                    // tries again.
                    fetchBusy = true;
                }
            }
        };
        // First run at once, then every 3000 ms until one of the cancel calls above stops the
        // timer.
        exitTimer.schedule(pollTask, 0, 3000);
    }

    /*
     * 加载首页显示的应用列表
     */
    private void loadHomeApps() {
        // Adds this screen to the shared activity list that the relogin handler finishes one by
        // one.
        activities.add(CopyOfHomeActivity.this);
        SharedPreferences sp = getSharedPreferences(ApiFacade.prefsName, Context.MODE_PRIVATE);
        // initHome默认为true
        if (sp.getBoolean("initHome", true)) {
            // First launch, because the initHome key is missing and defaults to true. Defaults are
            // loaded and saved, and the flag is stored as false so later launches read the file.
            SharedPreferences.Editor editor = sp.edit();
            loadDefaultHomeApps();
            editor.putBoolean("initHome", false).commit();
            saveAppList(homeSelectFile, homeApps);
        } else if (ApiFacade.isRemembered) {
            // With remembered login the defaults are rebuilt and overwrite the saved file, so
            // earlier selections are discarded.
            loadDefaultHomeApps();
            saveAppList(homeSelectFile, homeApps);
        } else {
            // Reads the saved list. A missing or unreadable file gives null, and the defaults
            // below are used instead.
            if (readAppList(homeSelectFile) != null) {
                homeApps = readAppList(homeSelectFile);
                Iterator<AppEntry> iterator = homeApps.iterator();
                while (iterator.hasNext()) {
                    AppEntry appEntry = iterator.next();
                    // A saved entry is dropped when its feature switch is no longer "1". For
                    // example, a saved "recharge" entry disappears once lastBatchType is "0". Only
                    // the kept entries add their keys.
                    if (appEntry.getKey().equals("dimensionalCode") && !ApiFacade.lastTradeType.equals("1")) {
                        iterator.remove();
                    } else if (appEntry.getKey().equals("recharge") && !ApiFacade.lastBatchType.equals("1")) {
                        iterator.remove();
                    } else if (appEntry.getKey().equals("red") && !ApiFacade.lastRefundType.equals("1")) {
                        iterator.remove();
                    } else {
                        homeAppKeys.add(appEntry.getKey());
                    }
                }
            } else {
                // The fallback defaults are not written to the file here. The file is next written
                // when the user saves a selection or a removal is confirmed.
                loadDefaultHomeApps();
            }
        }

        // Must exist before initPages, whose grid adapters use it for remote icons.
        imageLoader = new AsyncImageLoader(CopyOfHomeActivity.this);
        // Fills defaultApps and defaultKeys for the selection dialog with the same role rules as
        // the home defaults.
        loadDefaultApps();

    }

    /*
     * 加载默认的首页应用
     */
    public void loadDefaultHomeApps() {
        // Managers get up to six apps. Other roles get at most the QR payment and order apps. Each
        // call appends to homeApps and homeAppKeys.
        if (ApiFacade.roleName.equals("manager")) {
            if (ApiFacade.lastTradeType.equals("1")) {
                // 二维码扫描收银
                homeApps.add(new AppEntry("", "com.tellavio.mobile.activity.DimensionalCodeActivity", "COMMON",
                        "dimensionalCode", "二维码支付", "all",
                        R.drawable.dimensionalcode));
            }
            if (ApiFacade.lastBatchType.equals("1")) {
                homeApps.add(new AppEntry("", "com.tellavio.mobile.activity.RechargeActivity", "COMMON", "recharge",
                        "预存管理", "manager", R.drawable.recharge));
            }
            // Order, staff and statistics are added for every manager, whatever the switches say.
            // Type "COMMON" makes onItemClick launch the class name as a local activity, and
            // permission "manager" restricts it to the manager role.
            homeApps.add(new AppEntry("", "com.tellavio.mobile.activity.OrderActivity", "COMMON", "Order", "订单管理",
                    "all", R.drawable.order));
            homeApps.add(new AppEntry("", "com.tellavio.mobile.activity.LeaderActivity", "COMMON", "manager", "店员管理",
                    "manager", R.drawable.clerk));
            homeApps.add(new AppEntry("", "com.tellavio.mobile.activity.OrderCountActivity", "COMMON", "orderCount", "数据统计",
                    "manager", R.drawable.data_pocket));
            if (ApiFacade.lastRefundType.equals("1")) {
                homeApps.add(new AppEntry("", "com.tellavio.mobile.activity.RuleActivity", "COMMON", "red", "红包规则",
                        "manager", R.drawable.rules));
            }
            // The keys list also gets "mainConsumption_tab", which has no entry here. For managers
            // it also gets "recharge" and "red" whatever the switches say, so it can hold more
            // keys than homeApps has entries.
            if (ApiFacade.lastTradeType.equals("1")) {
                homeAppKeys.add("dimensionalCode");
            }
            homeAppKeys.add("mainConsumption_tab");
            homeAppKeys.add("recharge");
            homeAppKeys.add("Order");
            homeAppKeys.add("orderCount");
            homeAppKeys.add("manager");
            homeAppKeys.add("red");
        } else {
            // Non-manager roles follow the same switch for the QR payment app. Order is always
            // added.
            if (ApiFacade.lastTradeType.equals("1")) {
                homeApps.add(new AppEntry("", "com.tellavio.mobile.activity.DimensionalCodeActivity", "COMMON",
                        "dimensionalCode", "二维码支付", "all",
                        R.drawable.dimensionalcode));
            }
            homeApps.add(new AppEntry("", "com.tellavio.mobile.activity.OrderActivity", "COMMON", "Order", "订单管理",
                    "all", R.drawable.order));
            if (ApiFacade.lastTradeType.equals("1")) {
                homeAppKeys.add("dimensionalCode");
            }
            homeAppKeys.add("mainConsumption_tab");
            homeAppKeys.add("Order");
        }
    }

    // 可供添加的默认应用列表
    public void loadDefaultApps() {
        // defaultApps is replaced, but defaultKeys is only appended to and depends on the caller
        // clearing it. The content matches loadDefaultHomeApps.
        defaultApps = new ArrayList<AppEntry>();
        if (ApiFacade.roleName.equals("manager")) {
            if (ApiFacade.lastTradeType.equals("1")) {
                // 二维码扫描收银
                defaultApps.add(new AppEntry("", "com.tellavio.mobile.activity.DimensionalCodeActivity", "COMMON",
                        "dimensionalCode", "二维码支付", "all",
                        R.drawable.dimensionalcode));
            }
            if (ApiFacade.lastBatchType.equals("1")) {
                defaultApps.add(new AppEntry("", "com.tellavio.mobile.activity.RechargeActivity", "COMMON", "recharge",
                        "预存管理", "manager", R.drawable.recharge));
            }
            defaultApps.add(new AppEntry("", "com.tellavio.mobile.activity.OrderActivity", "COMMON", "Order", "订单管理",
                    "all", R.drawable.order));
            defaultApps.add(new AppEntry("", "com.tellavio.mobile.activity.LeaderActivity", "COMMON", "manager", "店员管理",
                    "manager", R.drawable.clerk));
            defaultApps.add(new AppEntry("", "com.tellavio.mobile.activity.OrderCountActivity", "COMMON", "orderCount", "数据统计",
                    "manager", R.drawable.data_pocket));
            if (ApiFacade.lastRefundType.equals("1")) {
                defaultApps.add(new AppEntry("", "com.tellavio.mobile.activity.RuleActivity", "COMMON", "red", "红包规则",
                        "manager", R.drawable.rules));
            }
            if (ApiFacade.lastTradeType.equals("1")) {
                defaultKeys.add("dimensionalCode");
            }
            defaultKeys.add("mainConsumption_tab");
            defaultKeys.add("recharge");
            defaultKeys.add("Order");
            defaultKeys.add("orderCount");
            defaultKeys.add("manager");
            defaultKeys.add("red");
        } else {
            if (ApiFacade.lastTradeType.equals("1")) {
                defaultApps.add(new AppEntry("", "com.tellavio.mobile.activity.DimensionalCodeActivity", "COMMON",
                        "dimensionalCode", "二维码支付", "all",
                        R.drawable.dimensionalcode));
            }
            defaultApps.add(new AppEntry("", "com.tellavio.mobile.activity.OrderActivity", "COMMON", "Order", "订单管理",
                    "all", R.drawable.order));
            if (ApiFacade.lastTradeType.equals("1")) {
                defaultKeys.add("dimensionalCode");
            }
            defaultKeys.add("mainConsumption_tab");
            defaultKeys.add("Order");
        }
    }

    private void initPages() {
        // All tile, spacing and dot sizes below are derived from these raw pixel dimensions and
        // from reservedHeight.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // For example, at a density of 3 this is 160 × 3 = 480 px.
        reservedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160,
                getResources().getDisplayMetrics());
        titleLeftIcon = (ImageView) findViewById(R.id.title_iv_left);
        titleLeftIcon.setImageResource(R.drawable.settings);
        titleRightIcon = (ImageView) findViewById(R.id.title_iv_right);
        titleRightIcon.setImageResource(R.drawable.explanation_btn);
        titleRightIcon.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text_center);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText("云掌柜");
        titleLeftIcon.setOnClickListener(this);
        titleRightIcon.setOnClickListener(this);
        // The title views and their click listeners are set here, so the title bar works only
        // after initPages has run.
        pageAdapter = new HomePagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.viewpagerLayout);
        pageIndicator = (LinearLayout) findViewById(R.id.farPoint);
        inflater = getLayoutInflater();
        // The +1 is the add tile. For example, 6 home apps give itemCount 7.
        itemCount = homeApps.size() + 1;
        pageViews = new ArrayList<View>();
        gridViews = new ArrayList<GridView>();
        // Ceiling division by 6. 6 items give 1 page, and 7 items give 7/6 + 1 = 2 pages.
        if (itemCount % 6 == 0) {
            pageCount = itemCount / 6;
        } else {
            pageCount = (itemCount / 6) + 1;
        }
        // Removes the dots of any earlier layout before one dot per page is added.
        pageIndicator.removeAllViews();

        for (int i = 0; i < pageCount; i++) {
            View v = inflater.inflate(R.layout.homechildren, null);
            pageViews.add(v);
            ImageView iv = new ImageView(this);
            // The dot is a square one fifteenth of a third of the usable height. For example,
            // (1920 − 480) / 3 / 15 = 32 px.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    (screenHeight - reservedHeight) / 3 / 15, (screenHeight - reservedHeight) / 3 / 15);
            if (i == 0) {
                llParams.setMargins(0, 0, 0, 0);
                iv.setLayoutParams(llParams);
                // The first dot starts active with no left margin. Every other dot starts
                // inactive, 18 px to the right of the one before.
                iv.setBackgroundResource(R.drawable.home_active);
            } else {
                llParams.setMargins(18, 0, 0, 0);
                iv.setLayoutParams(llParams);
                iv.setBackgroundResource(R.drawable.home_unactive);
            }
            pageIndicator.addView(iv);
        }
        // Each page is given by the adapter from pageViews.
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // 为了球变色
                for (int i = 0; i < pageIndicator.getChildCount(); i++) {
                    // Only the dot whose index equals the selected page uses the active drawable.
                    if (arg0 == i) {
                        pageIndicator.getChildAt(i).setBackgroundResource(R.drawable.home_active);
                    } else {
                        pageIndicator.getChildAt(i).setBackgroundResource(R.drawable.home_unactive);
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
        pageAdapter.notifyDataSetChanged();
        for (int i = 0; i < pageCount; i++) {
            View v = pageViews.get(i);
            GridView gridView = (GridView) v.findViewById(R.id.GridView);

            // The grid fills the screen width and the usable height minus 20 px.
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight
                    - reservedHeight - 20);
            gridView.setNumColumns(2);
            gridView.setLayoutParams(rParams);

            // With a 1080×1920 screen and reservedHeight 480: itemWidth = (1420 / 3.3) × 2 = 860,
            // horizontalSpace = (1080 − 860) / 3 = 73, and verticalSpace = 1420 / 3 / 4 = 118.
            int itemWidth = (int) ((screenHeight - reservedHeight - 20) / 3.3 * 2);
            int horizontalSpace = (screenWidth - itemWidth) / 3;
            int verticalSpace = (screenHeight - reservedHeight - 20) / 3 / 4;
            rParams.setMargins(0, verticalSpace, 0, 0);

            // Rows sit 70% of the side padding apart. For example, 73 × 0.7 gives 51 px.
            gridView.setVerticalSpacing((int) (horizontalSpace * 0.7));
            gridView.setPadding(horizontalSpace, 0, horizontalSpace, 0);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridViews.add(gridView);

            // Each page gets its own adapter bound to its own GridView, so icon callbacks look up
            // tagged views only within that page.
            HomeGridAdapter adapter = new HomeGridAdapter(CopyOfHomeActivity.this, gridView);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(this);
        }
        // The grids are still empty here. bindGridAdapters hands each one its slice of homeApps.
        bindGridAdapters();
    }

    // 把文件存起来
    private void saveAppList(String fileName, List<AppEntry> obj) {
        // Writes the list with Java serialization to a private file, replacing the previous
        // contents. Entries must be serializable for the write to succeed.
        try {

            FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(obj);
            oos.close();
            fos.close();

        } catch (Exception e) {
            // Errors are printed and not rethrown, so callers get no signal that the save did not
            // happen.
            e.printStackTrace();
        }
    }

    // 取出存起的文件
    /*
     * 失败就返回 null
     */
    @SuppressWarnings("unchecked")
    private List<AppEntry> readAppList(String fileName) {
        // Stays null unless the whole read and cast succeed. A missing file, a read error or a
        // class mismatch all return null.
        List<AppEntry> obj = null;
        try {
            FileInputStream fis = openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            obj = (List<AppEntry>) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    // 重新计算页数和点的数量，重建各页的应用
    private void rebuildPages() {
        // 初始化
        itemCount = homeApps.size() + 1;
        // Reuses the screen sizes and inflater set by initPages, so that method must have
        // run first. The page-change listener set there stays in place.
        gridViews.clear();
        pageViews.clear();
        // Same ceiling rule as initPages. 12 apps give itemCount 13 and 3 pages.
        if (itemCount % 6 == 0) {
            pageCount = itemCount / 6;
        } else {
            pageCount = (itemCount / 6) + 1;
        }
        Log.i("viewCount", pageCount + "");
        // Fresh page views are inflated, so no GridView from the old layout is reused.
        for (int i = 0; i < pageCount; i++) {
            View v = inflater.inflate(R.layout.homechildren, null);
            pageViews.add(v);
        }
        Log.i("viewCount", pageCount + "---" + gridViews.size() + "---" + pageViews.size());
        // Setting the adapter again makes the ViewPager drop its old page views and ask for the
        // new ones.
        viewPager.setAdapter(pageAdapter);
        pageAdapter.notifyDataSetChanged();
        Log.i("viewPager", viewPager.getChildCount() + "--2--");
        // Dots are rebuilt inside the loop below, one per page.
        pageIndicator.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            View v = pageViews.get(i);
            GridView gridView = (GridView) v.findViewById(R.id.GridView);

            // 初始化
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(screenWidth, screenHeight
                    - reservedHeight - 20);
            gridView.setNumColumns(2);
            gridView.setLayoutParams(rParams);

            int itemWidth = (int) ((screenHeight - reservedHeight - 20) / 3.3 * 2);
            int horizontalSpace = (screenWidth - itemWidth) / 3;
            int verticalSpace = (screenHeight - reservedHeight - 20) / 3 / 4;

            gridView.setPadding(horizontalSpace, 0, horizontalSpace, 0);

            rParams.setMargins(0, verticalSpace, 0, 0);

            gridView.setVerticalSpacing((int) (horizontalSpace * 0.7));
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridViews.add(gridView);

            HomeGridAdapter adapter = new HomeGridAdapter(CopyOfHomeActivity.this, gridView);
            // A freshly inflated GridView has no adapter yet, so every new page gets one here.
            if (gridView.getAdapter() == null) {
                Log.i("notifyDataSetChanged", i + "");
                gridView.setAdapter(adapter);
            }

            gridView.setOnItemClickListener(this);
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    (screenHeight - reservedHeight) / 3 / 15, (screenHeight - reservedHeight) / 3 / 15);
            if (i == 0) {
                llParams.setMargins(0, 0, 0, 0);
                iv.setLayoutParams(llParams);
                iv.setBackgroundResource(R.drawable.home_active);
            } else {
                llParams.setMargins(18, 0, 0, 0);
                iv.setLayoutParams(llParams);
                iv.setBackgroundResource(R.drawable.home_unactive);
            }
            pageIndicator.addView(iv);
        }
        // 绑定适配器和子页
        bindGridAdapters();

    }

    // 每页最多6个应用，分配到各页的适配器
    private void bindGridAdapters() {
        // Page i takes homeApps indices 6i up to 6i + 5.
        for (int i = 0; i < gridViews.size(); i++) {
            List<AppEntry> apps = new ArrayList<AppEntry>();
            Log.i("App", "----two----" + (i * 6) + "---" + ((i + 1) * 6));
            // For example, with 8 apps page 0 takes indices 0–5, and page 1 takes 6 and 7 plus the
            // add tile.
            for (int j = i * 6; j < (i + 1) * 6; j++) {
                try {
                    Log.i("App", "--------" + j);
                    // An index past the end of homeApps throws and is caught, so the last page
                    // just gets fewer entries.
                    apps.add(homeApps.get(j));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Pages are numbered from 1 in the adapters, so the last page's number equals
            // gridViews.size(), which is what turns on its add tile.
            Log.i("App", "----App----" + homeApps.size());
            ((HomeGridAdapter) gridViews.get(i).getAdapter()).setPage(apps, i + 1);
            ((HomeGridAdapter) gridViews.get(i).getAdapter()).notifyDataSetChanged();
        }
        // After any rebuild the pager goes back to the first page.
        viewPager.setCurrentItem(0);
        pageAdapter.notifyDataSetChanged();
    }

    /**
     * 
     * PagerAdapter
     */
    private class HomePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            Log.i("destroyItem", position + "");
            if (position < pageViews.size()) {
                ((ViewPager) container).removeView(pageViews.get(position % 6));
            }
        }

        @Override
        public int getCount() {

            // The page count comes from the last initPages or rebuildPages call.
            return pageCount;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position % 6), 0);
            // The page view itself is the key object, which matches the identity test in
            // isViewFromObject.
            return pageViews.get(position % 6);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    @Override
    protected void setStatusVisibility(final int visibility) {
        // Posts to the UI thread so it can be called from any thread. Nothing changes while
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves both the dialog list and every home grid. Clicks are told apart by
        // comparing the clicked adapter with the current appListAdapter.
        if (appListAdapter != null && appListAdapter.equals(parent.getAdapter())) {
            CheckBox tempCB = (CheckBox) view.findViewById(R.id.appCheckBox);
            // Flips the stored state for the row and then shows it on the checkbox.
            if (checkedStates.get(position)) {
                checkedStates.put(position, false);
            } else {
                checkedStates.put(position, true);
            }
            // setChecked also fires the row's AppCheckListener, which writes the same value into
            // checkedStates again.
            tempCB.setChecked(checkedStates.get(position));
        } else {
            // Positions are local to a page, so they are turned into an index into homeApps using
            // the adapter's 1-based page number.
            int page = ((HomeGridAdapter) parent.getAdapter()).pageNumber;
            int itemNumber = ((HomeGridAdapter) parent.getAdapter()).getCount();
            int pos;
            if (page == 1) {
                pos = position;
            } else {
                // For example, page 2 at position 3 gives (2 − 1) × 6 + 3 = 9.
                pos = (page - 1) * 6 + position;
            }
            // The last slot of the last page is the add tile. Its count includes the extra slot,
            // so it is position itemNumber − 1.
            if (page == gridViews.size() && position == itemNumber - 1) {
                // Until the timer has put remote apps into fetchedApps, the add tile only shows a
                // wait message.
                if (fetchedApps.size() == 0) {
                    Toast.makeText(CopyOfHomeActivity.this, "正在加载应用列表,请稍候!", Toast.LENGTH_LONG).show();
                } else {
                    showAppSelectDialog();
                }
            } else if (loadedKeys.size() > 0 && !loadedKeys.contains(homeApps.get(pos).getKey())) {
                // Once remote keys are known, a tile whose key is not among them is dropped from
                // homeApps. The saved file and the pages change only when the notice's OK is
                // pressed.
                showAppRemovedDialog(CopyOfHomeActivity.this, homeApps.get(pos).getName());
                homeApps.remove(homeApps.get(pos));
            } else if (fetchDone && loadedKeys.size() == 0 && !defaultKeys.contains(homeApps.get(pos).getKey())) {
                // If the fetch succeeded with no remote apps, tiles are checked against the
                // built-in keys instead.
                showAppRemovedDialog(CopyOfHomeActivity.this, homeApps.get(pos).getName());
                homeApps.remove(homeApps.get(pos));
                homeAppKeys.remove(homeAppKeys.get(pos));
            } else if (homeApps.get(pos).getType().equals("COMMON")) {
                // A "COMMON" entry is launched as a local activity, and any other type opens its
                // URL in WebsiteActivity.
                Log.i("selectApp", homeApps.get(pos).getPermission());
                // Manager-only apps open only for the manager role. Other users get a dialog whose
                // OK goes to login.
                if (homeApps.get(pos).getPermission().equals("manager")) {
                    if (ApiFacade.roleName.equals("manager")) {
                        try {
                            Intent totalIntent = new Intent();
                            // Builds the target from a fixed package and the entry's class name.
                            // If no such activity exists, startActivity throws and a "does not
                            // exist" toast is shown.
                            totalIntent.setComponent(new ComponentName(new String("com.tellavio.mobile.activity"),
                                    new String(homeApps.get(pos).getClassName())));
                            startActivity(totalIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(CopyOfHomeActivity.this, "该应用不存在!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // An empty role name means nobody is logged in, so the login prompt is
                        // shown. Any other role gets the manager-permission message.
                        if (!ApiFacade.roleName.equals("")) {
                            showLoginHintDialog(1, "该操作需要店长权限!");
                        } else {
                            showLoginHintDialog(1, "该操作需要登录才能使用,是否登录?");
                        }
                    }
                } else {
                    try {
                        Intent totalIntent = new Intent();
                        totalIntent.setComponent(new ComponentName(new String("com.tellavio.mobile.activity"),
                                new String(homeApps.get(pos).getClassName())));
                        startActivity(totalIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(CopyOfHomeActivity.this, "该应用不存在!", Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                try {
                    // Passes the shop number and the URL-encoded cashier number as query
                    // parameters. For example, url "U", operator "S1" and cashier "a b" give
                    // "U?shopNumber=S1&operator=a+b".
                    Intent intent = new Intent(CopyOfHomeActivity.this, WebsiteActivity.class);
                    intent.putExtra("url", homeApps.get(pos).getUrl() + "?shopNumber=" + ApiFacade.operatorId + "&operator="
                            + URLEncoder.encode(ApiFacade.cashierNo, "UTF-8"));
                    intent.putExtra("name", homeApps.get(pos).getName());
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CopyOfHomeActivity.this, "该应用不存在!", Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * 
     * GridViewAdapter
     */
    public class HomeGridAdapter extends BaseAdapter {
        /**
         * One page's entries, at most six, replaced by setPage.
         */
        private List<AppEntry> items = new ArrayList<AppEntry>();
        private LayoutInflater inflater;
        private Context context;
        private GridView gridView;
        /**
         * 1-based page number. It stays 0 until setPage is called.
         */
        private int pageNumber;
        /**
         * Reassigned on every getView call. It points to the holder of the cell being bound at
         * that moment.
         */
        GridItemHolder holder = null;

        public HomeGridAdapter(Activity c, GridView grid) {
            this.inflater = LayoutInflater.from(c);
            this.context = c;
            this.gridView = grid;
        }

        @Override
        public int getCount() {
            // The last page reports one extra cell for the add tile. For example, 2 apps on the
            // last page give a count of 3.
            if (pageNumber == gridViews.size()) {
                return items.size() + 1;
            } else {

                return items.size();
            }
        }

        // 子页面初始化
        public void setPage(List<AppEntry> items, int pageNumber) {
            // Replaces the list reference rather than copying it, so callers pass in a fresh list
            // each time.
            this.items = items;
            this.pageNumber = pageNumber;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is inflated and sized only when no recycled view is given. Recycled cells
            // keep their sizes and holder through the tag.
            if (convertView == null) {
                holder = new GridItemHolder();
                convertView = inflater.inflate(R.layout.homegridview_item, null);
                holder.background = convertView.findViewById(R.id.itembg);
                // The cell background is a square of usable height / 3.5. For example, 1420 / 3.5
                // gives 405 px.
                holder.background.setLayoutParams(new RelativeLayout.LayoutParams((int) ((screenHeight - reservedHeight - 20) / 3.5),
                        (int) ((screenHeight - reservedHeight - 20) / 3.5)));
                holder.icon = ((ImageView) convertView.findViewById(R.id.icon));
                // The icon is half of the cell size minus 10, centered, with a top margin of cell
                // / 5.5. For example, (1440 / 3.5 − 10) / 2 = 200 px and 411 / 5.5 = 74 px.
                RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(
                        (int) (((screenHeight - reservedHeight) / 3.5 - 10) / 2),
                        (int) (((screenHeight - reservedHeight) / 3.5 - 10) / 2));
                imageLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imageLayout.setMargins(0, (int) ((screenHeight - reservedHeight) / 3.5 / 5.5), 0, 0);
                holder.icon.setLayoutParams(imageLayout);
                holder.label = ((TextView) convertView.findViewById(R.id.category));
                convertView.setTag(holder);

            } else {
                holder = (GridItemHolder) convertView.getTag();
            }
            // The cell just after the last entry on the last page is the add tile. It shows only
            // the add background, with icon and label hidden.
            if (pageNumber == gridViews.size() && position == items.size()) {

                // In finance mode the add tile is shown only when at least one of the trade,
                // refund or batch switches is not "0". For example, "0", "0", "1" still shows it.
                if (ApiFacade.financeModel.equals("1")) {
                    boolean hasFinance = false;
                    hasFinance |= ApiFacade.lastTradeType.equals("0") ? false : true;
                    hasFinance |= ApiFacade.lastRefundType.equals("0") ? false : true;
                    hasFinance |= ApiFacade.lastBatchType.equals("0") ? false : true;
                    if (hasFinance) {
                        holder.background.setVisibility(View.VISIBLE);
                        holder.background.setBackgroundResource(R.drawable.home_itemadd);
                    } else {
                        holder.background.setVisibility(View.GONE);
                    }
                } else {
                    holder.background.setVisibility(View.VISIBLE);
                    holder.background.setBackgroundResource(R.drawable.home_itemadd);
                }
                holder.icon.setVisibility(View.GONE);
                holder.label.setVisibility(View.GONE);
            } else {
                // A recycled add-tile cell may have hidden views, so all three are made visible
                // again before a normal entry is bound.
                holder.label.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.background.setVisibility(View.VISIBLE);
                holder.icon.setBackgroundResource(R.drawable.defaultimage);
                holder.label.setText(items.get(position).getName());
                holder.background.setBackgroundResource(R.drawable.home_itembg);

                // 图标值为1时从网络加载图标
                if (items.get(position).getIconRes() == 1) {
                    Drawable cachedImage = null;
                    final String iconKey = items.get(position).getKey();
                    // The icon is tagged with the entry key so the callback can find the right
                    // ImageView, even if the cell was recycled for another entry meanwhile.
                    holder.icon.setTag(iconKey);
                    // Uses the entry's icon URL. A non-null return is shown at once. Otherwise the
                    // default image stays until the callback arrives.
                    cachedImage = imageLoader.loadImage(position, items.get(position).getKey(), items.get(position).getIconUrl(),
                            "home.png", new AsyncImageLoader.Callback() {

                                @Override
                                public void onImageLoaded(Drawable imageDrawable, int position) {
                                    // Looks up the tag inside this page's grid only. If no view
                                    // carries the key any more, the image is not applied.
                                    ImageView imageViewByTag = (ImageView) gridView.findViewWithTag(iconKey);
                                    if (imageViewByTag != null) {
                                        imageViewByTag.setBackgroundDrawable(imageDrawable);
                                    }
                                    gridView.findViewWithTag(iconKey + "11");
                                }
                            }, true);

                    if (cachedImage == null) {
                        holder.icon.setBackgroundResource(R.drawable.defaultimage);
                    } else {
                        holder.icon.setBackgroundDrawable(cachedImage);
                    }
                } else {
                    Log.i("pathIcon", items.get(position).getName());
                    // Built-in keys map to fixed drawables. Any other key uses its stored icon
                    // value as a resource id.
                    if (items.get(position).getKey().equals("mainConsumption_tab")) {
                        holder.icon.setBackgroundResource(R.drawable.red);
                    } else if (items.get(position).getKey().equals("Order")) {
                        holder.icon.setBackgroundResource(R.drawable.order);
                    } else if (items.get(position).getKey().equals("manager")) {
                        holder.icon.setBackgroundResource(R.drawable.clerk);
                    } else if (items.get(position).getKey().equals("statisticsPocket")) {
                        holder.icon.setBackgroundResource(R.drawable.data_pocket);
                    } else if (items.get(position).getKey().equals("red")) {
                        holder.icon.setBackgroundResource(R.drawable.rules);
                    } else if (items.get(position).getKey().equals("recharge")) {
                        holder.icon.setBackgroundResource(R.drawable.recharge);
                    } else if (items.get(position).getKey().equals("dimensionalCode")) {
                        holder.icon.setBackgroundResource(R.drawable.dimensionalcode);
                    } else {
                        holder.icon.setBackgroundResource(items.get(position).getIconRes());
                    }
                }
            }

            return convertView;
        }

        public class GridItemHolder {
            private ImageView icon;
            private TextView label;
            private View background;
        }
    }

    public class AppListAdapter extends BaseAdapter {

        /**
         * Rows of the selection dialog. A row's position is its index in allApps, which is also
         * its key in checkedStates.
         */
        private List<AppEntry> items = new ArrayList<AppEntry>();
        private LayoutInflater inflater;
        private Context context;
        private ListView listView;
        AppItemHolder holder = null;

        public AppListAdapter(Activity c, ListView lv) {
            this.inflater = LayoutInflater.from(c);
            this.context = c;
            this.listView = lv;
        }

        @Override
        public int getCount() {
            // Zero rows while no list has been set.
            return items.size();
        }

        /**
         * Keeps the given list itself, here allApps, so rows follow changes made to that list.
         */
        public void setItems(List<AppEntry> items) {
            this.items = items;
            notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new AppItemHolder();

                convertView = inflater.inflate(R.layout.list_appitem, null);

                holder.icon = (ImageView) convertView.findViewById(R.id.appicon);

                holder.title = (TextView) convertView.findViewById(R.id.apptext);

                holder.check = (CheckBox) convertView.findViewById(R.id.appCheckBox);

                convertView.setTag(holder);

            } else {
                holder = (AppItemHolder) convertView.getTag();
            }
            holder.title.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.title.setText(items.get(position).getName());
            Log.i(
                    "pathIcon",
                    (items.get(position).getIconRes().intValue() != 1) + items.get(position).getName()
                            + "-111-"
                            + items.get(position).getIconRes());

            // Remote icons are loaded with the entry's icon path, keyed and tagged by the entry
            // key as in the grid adapter.
            if (items.get(position).getIconRes() == 1) {
                Drawable cachedImage = null;
                final String iconKey = items.get(position).getKey();
                holder.icon.setTag(iconKey);
                Log.i("getpath", position + "---1---" + items.get(position).getIconUrl());
                cachedImage = imageLoader.loadImage(position, items.get(position).getKey(), items.get(position).getIconPath(),
                        "home.png", new AsyncImageLoader.Callback() {

                            @Override
                            public void onImageLoaded(Drawable imageDrawable, int position) {
                                ImageView imageViewByTag = (ImageView) listView.findViewWithTag(iconKey);
                                if (imageViewByTag != null) {
                                    imageViewByTag.setBackgroundDrawable(imageDrawable);
                                    Log.i("getpath", "---2---" + position);
                                }
                            }
                        }, true);

                if (cachedImage == null) {
                    holder.icon.setBackgroundResource(R.drawable.defaultimage);
                } else {
                    holder.icon.setBackgroundDrawable(cachedImage);
                }
            } else {
                Log.i("pathIcon", items.get(position).getName());
                holder.icon.setBackgroundResource(items.get(position).getIconRes());
            }
            // The new listener is attached before setChecked. Otherwise, on a recycled row,
            // setChecked would fire the previous row's listener and write this row's state under
            // the old position.
            holder.check.setOnCheckedChangeListener(new AppCheckListener(items.get(position).getKey(), holder, position));
            holder.check.setChecked(checkedStates.get(position));
            return convertView;
        }

        class AppCheckListener implements CompoundButton.OnCheckedChangeListener {

            String iconKey;
            AppItemHolder holder;
            int position;

            public AppCheckListener(String iconKey, AppItemHolder holder, int position) {
                this.iconKey = iconKey;
                this.holder = holder;
                this.position = position;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Records the checkbox state under the row position it was created for.
                // saveSelectedApps later reads these states by allApps index.
                if (isChecked) {
                    checkedStates.put(position, true);
                } else if (!isChecked) {
                    checkedStates.put(position, false);
                }
            }
        }

        public class AppItemHolder {
            private ImageView icon;
            private TextView title;
            private CheckBox check;
        }
    }

    /**
     * Shows a two-button prompt with the given text. The first argument is not read.
     */
    private void showLoginHintDialog(int showType, String hint) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_logining, null);
        ((TextView) dialogView.findViewById(R.id.tv_content)).setText(hint);
        currentDialog = new Dialog(CopyOfHomeActivity.this, R.style.dialog);
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.show();
        currentDialog.setContentView(dialogView);
        currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button okBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens login and finishes this screen, so the home pages are rebuilt when login
                // sets its flag.
                startActivity(new Intent(CopyOfHomeActivity.this, LoginActivity.class));
                currentDialog.dismiss();
                finish();
            }
        });

        Button cancelBtn = (Button) dialogView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only closes the prompt, and the tile is not opened.
                currentDialog.cancel();
            }
        });
    }

    public void showAppRemovedDialog(ParentActivity activity, String appName) {
        // Skipped while the activity is finishing, because a dialog cannot be shown then.
        if (!activity.isFinishing()) {
            // Cannot be cancelled, so the only way out is OK, which commits the removal.
            final Dialog dialog = new Dialog(activity, R.style.dialog);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_err);
            TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
            TextView tv_content = (TextView) window.findViewById(R.id.tv_content);
            tv_title.setText("温馨提示");
            tv_content.setText(appName + ",已经被删除。");
            dialog.setCancelable(false);
            Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The caller has already removed the entry from homeApps. This saves the
                    // shorter list and rebuilds pages and dots to match.
                    saveAppList(homeSelectFile, homeApps);
                    rebuildPages();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Lists built-in and remote apps with checkboxes, pre-checked from homeAppKeys. The add button
     * routes through onClick to saveSelectedApps.
     */
    private void showAppSelectDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_applist, null);
        ListView appListView = (ListView) dialogView.findViewById(R.id.appList);
        View btnAdd = dialogView.findViewById(R.id.addAppBtn);
        // Clicks on the add button are handled by this activity's onClick under the addAppBtn id.
        btnAdd.setOnClickListener(this);
        appListAdapter = new AppListAdapter(CopyOfHomeActivity.this, appListView);
        // The timer fills allApps only when remote apps arrived. Otherwise it is built here in the
        // same order, built-ins first.
        if (allApps.size() == 0) {
            allApps.addAll(new ArrayList<AppEntry>(defaultApps));
            allApps.addAll(new ArrayList<AppEntry>(fetchedApps));
        }
        // Every index gets an entry. For example, allApps [Order, manager, X] with homeAppKeys
        // containing "Order" gives {0: true, 1: false, 2: false}.
        for (int i = 0; i < allApps.size(); i++) {
            if (homeAppKeys.contains(allApps.get(i).getKey())) {
                 checkedStates.put(i, true);
            } else {
                checkedStates.put(i, false);
            }
        }
        Log.i("onCheckedChanged", homeAppKeys.toString());
        appListAdapter.setItems(allApps);
        appListView.setAdapter(appListAdapter);


        // Kept in currentDialog so onClick can dismiss it after saving.
        currentDialog = new Dialog(CopyOfHomeActivity.this, R.style.dialog);
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.show();
        currentDialog.setContentView(dialogView);
        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the exit dialog and consumes the key. Every other key goes to the default
        // handling.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog(this);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    /*
     * 保存已经选择好的应用对应的对象列表
     */
    private void saveSelectedApps() {

        // Rebuilds the home list from checked rows in allApps order. For example, allApps [A, B,
        // C] with states {0: true, 1: false, 2: true} gives homeApps [A, C].
        homeApps.clear();
        homeAppKeys.clear();
        for (int i = 0; i < allApps.size(); i++) {
            if (checkedStates.get(i)) {
                homeApps.add(allApps.get(i));
                homeAppKeys.add(allApps.get(i).getKey());
            }
        }
        // Saving first means the rebuilt pages and the file hold the same list.
        saveAppList(homeSelectFile, homeApps);
        rebuildPages();
    }

    @Override
    public void onClick(View v) {
        // Handles the two title icons and the dialog's add button, which are all wired to this
        // listener.
        switch (v.getId()) {
        case R.id.title_iv_left:
            startActivity(new Intent(this, SettingActivity.class));
            break;
        case R.id.title_iv_right:
            startActivity(new Intent(this, HelpActivity.class));
            break;
        case R.id.addAppBtn:
            // The selection is saved before the dialog closes, while currentDialog still refers to
            // the selection dialog.
            saveSelectedApps();
            currentDialog.dismiss();
            break;
        default:
            break;
        }
    }

    private void showReloginDialog() {
        // Cannot be cancelled, so the user has to go through the re-login path.
        final Dialog dialog = new Dialog(CopyOfHomeActivity.this, R.style.dialog);
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContentView(R.layout.dialog_err);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        Window window = dialog.getWindow();
        TextView titleText = (TextView) window.findViewById(R.id.tv_title);
        titleText.setText("温馨提示");
        TextView contentText = (TextView) window.findViewById(R.id.tv_content);
        contentText.setText("请点击确定按钮,重新登录!");
        Button okBtn = (Button) window.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Finishes every screen registered in the shared list, including this one, which
                // loadHomeApps added.
                for (Activity activity : activities) {
                    if (activity != null) {
                        activity.finish();
                    }
                }
                // Stops any running app-list polling.
                if (exitTimer != null) {
                    exitTimer.cancel();
                }
                dialog.dismiss();
                // Takes the POS session from the payment app when the field is empty, then resets
                // and closes it and clears both references.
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
                // 清理用户信息
                ApiFacade.isOnline = false;
                ApiFacade.cashierNo = "";
                ApiFacade.deviceNo = "";
                ApiFacade.roleName = "";
                // Clears the Bluetooth and sign-in flags so a new login starts from a disconnected
                // state.
                bluetoothReady = false;
                connectRequested = false;
                signedIn = false;
                if (consumptionActivity != null) {
                    consumptionActivity.finish();
                }

                if (rechargeActivity != null) {
                    rechargeActivity.finish();
                }
                // Must run before the size check below, because it guarantees oldUsers is
                // non-null.
                loadOldUsers();
                if (consumptionActivity != null) {
                    consumptionActivity.finish();

                }
                if (rechargeActivity != null) {
                    rechargeActivity.finish();
                }
                // 有旧用户时跳向旧用户列表，否则跳向登录页
                if (oldUsers.size() > 0) {
                    startActivity(new Intent(CopyOfHomeActivity.this, OldUserActivity.class));
                } else {
                    startActivity(new Intent(CopyOfHomeActivity.this, LoginActivity.class));
                }
                // Closes this screen after the next one has been started.
                finish();
            }
        });
    }

    // 加载旧用户列表
    @SuppressWarnings("unchecked")
    private void loadOldUsers() {
        // Reads the serialized old-user list from its private file.
        try {
            FileInputStream fis = openFileInput(oldUserFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            oldUsers = (List<ContactInfo>) ois.readObject();
            // A stored null is replaced with an empty list.
            if (oldUsers == null) {
                oldUsers = new ArrayList<ContactInfo>();
            }
            ois.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure an existing list is kept, otherwise an empty one is created, so the
            // field is never null after this returns.
            if (oldUsers == null) {
                oldUsers = new ArrayList<ContactInfo>();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Removes the login_app value set in onCreate.
        PreferenceUtil.remove("login_app");
        super.onDestroy();
    }

}
