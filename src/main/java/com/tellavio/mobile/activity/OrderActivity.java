/*
 * Shows a paged, filterable list of the merchant's orders and runs the follow-up actions on a
 * chosen order: a detail dialog, a QR code for unpaid mobile-bank orders, refunds, cancellations
 * and receipt printing. Network calls go through ApiFacade on plain background threads, which
 * report back by posting numbered messages to the one handler; that handler runs on the main
 * thread, updates the list, dialogs and toasts, and often starts the next step itself. A detail
 * view always goes queryPayInfo, which fills payInfo, then message 2, then showOrderDetail, which
 * wires the dialog buttons to RefundClickListener. Worker threads and handler read and write the
 * same fields: orders, pageNo, canLoadMore, the filter strings, selectedOrder, payInfo and
 * pollCount.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.Order;
import com.tellavio.mobile.domain.Ticket;
import com.tellavio.mobile.pos.util.CommonUtil;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.util.DialogUtils;
import com.tellavio.mobile.util.HmacUtils;
import com.tellavio.mobile.view.DashedLineView;
import com.tellavio.mobile.view.MyListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onClick serves only the three filter bars and the two title icons; dialog and popup buttons get
 * their own listeners.
 */
public class OrderActivity extends ParentActivity implements View.OnClickListener {

	/**
	 * Read by verifyPassword, which freezes refunds at 3 or more, and by message 21, which shows 3
	 * minus this value as the tries left; being static, it is shared by every instance of the
	 * activity.
	 */
	public static int pwdAttempts = 0;// 密码输入错误次数
	public static String placeholder = "";

	private RelativeLayout filterMethodLayout;
	private RelativeLayout filterStatusLayout;
	private RelativeLayout filterDayLayout;
	private TextView filterMethodText;
	private TextView filterStatusText;
	private TextView filterDayText;
	private ImageView leftIcon;
	private ImageView rightIcon;
	private TextView titleText;
	private Display display;
	private EditText searchEdit;

	private MyListView orderList;
	private OrderAdapter orderAdapter;

	private Button refundButton;// 退款按钮
	private Button cancelButton;// 撤销按钮
	private Dialog detailDialog;// 详情对话框
	private List<Order> orders = new ArrayList<Order>();
	/**
	 * A 1-based page index sent to listOrders; set to 1 on every reset and when orders is empty,
	 * raised by loadNextPage, and stepped back when a fetch fails.
	 */
	private int pageNo = 0;// 当前页码
	/**
	 * Also works as a lock: loadNextPage clears it before starting its thread, so scroll and
	 * load-more events cannot start a second fetch until the result sets it to the server's
	 * hasMore flag.
	 */
	private Boolean canLoadMore = true;// 是否加载更多
	/**
	 * Cleared by every filter choice; the search screen is a separate activity.
	 */
	private String searchKey = "";// 搜索关键字
	/**
	 * Holds "1", "7" or "30", set by FilterClickListener; onResume and resetList turn "" back into
	 * "1", and showOrderDetail enables the cancel button only when this is "1".
	 */
	private String dayRange = "";// 时间范围
	/**
	 * "" means every type; the other values are the pay-method codes set in FilterClickListener.
	 */
	private String orderType = "";// 订单类型
	/**
	 * "" means every status; the default matches the "交易成功" label.
	 */
	private String orderStatus = "SUCCESS";// 订单状态

	/**
	 * Sent to listOrders and reset to "" by message 1 after each page arrives.
	 */
	private String keyword = "";
	/**
	 * Timestamp of the last list reload started by onResume or resetList; a reload within 1000 ms
	 * of it is skipped.
	 */
	private long lastRefreshTime;// 上次刷新时间
	/**
	 * Decides what a correct manager password triggers: true sends message 22 (refund through the
	 * POS device), false sends 23 (server refund). Message 26 sets it true; the paid, non-card
	 * refund path sets it false.
	 */
	private Boolean settling = false;
	private EditText loginPwdEdit;// 登陆密码
	/**
	 * The list position minus one, so list row 0 maps to no order; only values from 0 to
	 * orders.size()-1 start a detail query.
	 */
	private int selectedPosition = 0;// 订单list点击的位置
	/**
	 * Written by the RefundClickListener constructor, and read by its onClick and by message 26.
	 */
	private Order selectedOrder;// 订单
	/**
	 * Built by message 26 from the selected order and sent by sendRefundToPos.
	 */
	private String payTradeNo;// 交易号
	/**
	 * Must hold a decimal number when sendRefundToPos runs, since it is parsed with
	 * Double.parseDouble there.
	 */
	private String payAmount;// 退款金额
	/**
	 * When true, the home icon finishes with result code 1 instead of no result.
	 */
	private Boolean hasTypeExtra = false;// intent中是否有type标识
	/**
	 * Single shared Order that getOrderDetail and refreshOrder fill on a worker thread and message
	 * 2 renders; a new query overwrites it in place.
	 */
	private Order payInfo = new Order();

	/**
	 * Loads the next page once the last row becomes visible, and re-binds the adapter when
	 * scrolling stops.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (totalItemCount > 0) {
				// The last row is on screen when first plus visible reaches the total: rows 20 to
				// 29 shown out of 30 gives 20 + 10 = 30, which triggers a load.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					if (canLoadMore)// 可以加载更多时
						loadNextPage();
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Message 1 without an obj only clears keyword and rebuilds the adapter from
				// orders; on page 1 it may also open the detail of an order_id passed in the
				// intent.
				handler.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * Tapping a row fetches that order's details; the dialog appears only after message 2 arrives.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectedPosition = position - 1;
			// Cleared so that closing the detail dialog opened from a plain row tap does not
			// reload the list.
			waitingPayInfo = false;
			if (selectedPosition >= 0 && selectedPosition < orders.size())
				queryPayInfo(orders.get(selectedPosition).getId(), orders
						.get(selectedPosition).getPayMethod());
		}
	};

	/**
	 * App-private file holding cache through Java serialization; readCache loads it in onResume
	 * and showOrderDetail prunes and rewrites it.
	 */
	private String cacheFileName = "dimensional.txt";
	/**
	 * Each value is split on "#" and its last part is parsed as a creation time in milliseconds by
	 * the expiry loop in showOrderDetail, so a value without a numeric last part makes that loop
	 * throw.
	 */
	Map<String, String> cache = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order);
		// Registers this instance in orderActivity and activities before any view is looked up.
		orderActivity = this;
		activities.add(this);
		filterMethodLayout = (RelativeLayout) findViewById(R.id.layout_filter_method);
		filterStatusLayout = (RelativeLayout) findViewById(R.id.layout_filter_status);
		filterDayLayout = (RelativeLayout) findViewById(R.id.layout_filter_day);

		filterMethodLayout.setOnClickListener(this);
		filterStatusLayout.setOnClickListener(this);
		filterDayLayout.setOnClickListener(this);
		leftIcon = (ImageView) findViewById(R.id.title_iv_left);
		leftIcon.setImageResource(R.drawable.home);
		rightIcon = (ImageView) findViewById(R.id.title_iv_right);
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setText("");
		rightIcon.setImageResource(R.drawable.title_search);

		leftIcon.setOnClickListener(this);
		rightIcon.setOnClickListener(this);

		// 如果intent中有type参数,则设置筛选条件
		hasTypeExtra = getIntent().hasExtra("type");
		if (hasTypeExtra) {
			orderType = "DLBPAY";
			orderStatus = "SUCCESS";
		}

		// 初始化列表ItemSource
		orderList = (MyListView) findViewById(R.id.order_list);
		orderAdapter = new OrderAdapter(this, orders);
		filterDayText = (TextView) findViewById(R.id.txt_order_filter_day);
		filterMethodText = (TextView) findViewById(R.id.txt_order_filter_method);
		filterStatusText = (TextView) findViewById(R.id.txt_order_filter_status);
		orderList.setAdapter(orderAdapter);
		orderList.setOnItemClickListener(itemClickListener);
		// 构造listview刷新事件
		orderList.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// 下拉刷新时，刷新界面初始化
				orders.clear();
				pageNo = 1;
				new Thread() {
					public void run() {
						ApiResponse response = null;
						List<Order> page = new ArrayList<Order>();
						response = ApiFacade.listOrders(page, keyword,
								dayRange, searchKey, pageNo, orderType,
								orderStatus);
						if (response != null && response.isSuccess()) {
							// Message 11 appends the page, re-binds the adapter and ends the
							// refresh animation.
							handler.obtainMessage(11, page).sendToTarget();
						} else {
							// On failure the list is re-bound empty (message 11 with no obj), the
							// animation ends (13) and one error is shown.
							if (orderAdapter != null)
								handler.sendEmptyMessage(11);
							handler.sendEmptyMessage(13);
							// A null response or error code 100000 goes to the message 6 dialog;
							// any other error goes to the generic error dialog of message 0.
							if (response == null) {
								handler.sendEmptyMessage(6);
							} else if (response.getErrorCode().equals("100000")) {
								handler.obtainMessage(6,
										response.getErrorMsg()).sendToTarget();
							} else {
								handler.obtainMessage(0,
										response.getErrorMsg()).sendToTarget();
							}
						}
					}
				}.start();
			}

			@Override
			public void onLoadMore() {
				// 上拉加载更多
				if (canLoadMore)
					loadNextPage();
			}
		});

		// 搜索关键字初始化为空
		searchKey = "";
		// 時間范围初始化为今日
		dayRange = "1";

		// Used to size the detail, print and password dialogs as fractions of the screen.
		display = getWindowManager().getDefaultDisplay();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("onResume", "oder-onResume");
		orders.clear();
		// A blanked range falls back to "1"; a null range is left as it is.
		if (dayRange != null && dayRange.equals("")) {
			dayRange = "1";
		}
		if (searchEdit != null) {
			searchEdit.setText("");
		}

		// 如果intent中有type参数,则设置筛选条件
		hasTypeExtra = getIntent().hasExtra("type");
		if (hasTypeExtra) {
			orderType = "DLBPAY";
			filterMethodText.setText("二维码订单");
			orderStatus = "SUCCESS";
			filterStatusText.setText("交易成功");
		}

		// Loads the expiry map before any detail dialog can prune and rewrite it.
		readCache();

		pageNo = 1;
		// canLoadMore must be true here, or loadNextPage below returns at once.
		canLoadMore = true;
		// The adapter gets its own empty list, so old rows vanish before the new page arrives
		// through message 1.
		orderAdapter.updateOrders(new ArrayList<Order>());
		orderAdapter.notifyDataSetChanged();
		// 初始化刷新时间
		if (lastRefreshTime == 0) {
			lastRefreshTime = System.currentTimeMillis();
			loadNextPage();
		}
		// 两次刷新间隔小于1秒，则不刷新
		else if (System.currentTimeMillis() - lastRefreshTime <= 1000) {
			Log.i("currentTimeMillis", "");
		} else {
			loadNextPage();
			lastRefreshTime = System.currentTimeMillis();
		}
	}

	/**
	 * Builds one of three popups under the tapped filter bar; every option in it shares one
	 * FilterClickListener, which applies the choice and dismisses the popup.
	 */
	public void filterOrder(View view) {
		LayoutInflater mLayoutInflater = getLayoutInflater();
		// Placeholder only; each branch below replaces it with the inflated popup layout.
		View contentView = new View(this);

		if (view.getId() == R.id.layout_filter_day) {
			contentView = mLayoutInflater.inflate(
					R.layout.dialog_order_filter_day, null);
			LinearLayout layoutToday = (LinearLayout) contentView
					.findViewById(R.id.layout_today);
			LinearLayout layoutWeek = (LinearLayout) contentView
					.findViewById(R.id.layout_week);
			LinearLayout layoutMonth = (LinearLayout) contentView
					.findViewById(R.id.layout_month);

			ImageView imgToday = (ImageView) contentView
					.findViewById(R.id.img_today);
			ImageView imgWeek = (ImageView) contentView
					.findViewById(R.id.img_week);
			ImageView imgMonth = (ImageView) contentView
					.findViewById(R.id.img_month);

			final PopupWindow popup = new PopupWindow(contentView,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);

			// 响应Popwindow以外区域的点击事件
			popup.setOutsideTouchable(true);
			// PopupWindow needs a background drawable for setOutsideTouchable to work, so this
			// empty drawable is what lets a tap outside close the popup.
			popup.setBackgroundDrawable(new BitmapDrawable());

			popup.showAsDropDown(filterDayLayout);

			FilterClickListener filterClickListener = new FilterClickListener(
					popup);

			layoutToday.setOnClickListener(filterClickListener);
			layoutWeek.setOnClickListener(filterClickListener);
			layoutMonth.setOnClickListener(filterClickListener);

			// The tick is placed by comparing the current label text with each option's label, so
			// these strings must match the ones FilterClickListener writes; if none matches, the
			// ticks keep their layout defaults.
			if (filterDayText.getText().equals("今天")) {
				imgToday.setVisibility(View.VISIBLE);
				imgWeek.setVisibility(View.INVISIBLE);
				imgMonth.setVisibility(View.INVISIBLE);
			} else if (filterDayText.getText().equals("本周")) {
				imgToday.setVisibility(View.INVISIBLE);
				imgWeek.setVisibility(View.VISIBLE);
				imgMonth.setVisibility(View.INVISIBLE);
			} else if (filterDayText.getText().equals("本月")) {
				imgToday.setVisibility(View.INVISIBLE);
				imgWeek.setVisibility(View.INVISIBLE);
				imgMonth.setVisibility(View.VISIBLE);
			}

		} else if (view.getId() == R.id.layout_filter_method) {
			contentView = mLayoutInflater.inflate(
					R.layout.dialog_order_filter_method, null);
			LinearLayout layoutAllType = (LinearLayout) contentView
					.findViewById(R.id.layout_all_type);
			LinearLayout layoutQROrder = (LinearLayout) contentView
					.findViewById(R.id.layout_QR_order);
			LinearLayout layoutRedPocket = (LinearLayout) contentView
					.findViewById(R.id.layout_red_pocket);
			LinearLayout layoutVirtual = (LinearLayout) contentView
					.findViewById(R.id.layout_virtual_card);
			LinearLayout layoutPocketVirtual = (LinearLayout) contentView
					.findViewById(R.id.layout_pocket_virtual_card);
			LinearLayout layoutPocketExchange = (LinearLayout) contentView
					.findViewById(R.id.layout_pocket_exchange_card);
			// Option rows depend on ApiFacade flags: QR orders only when lastTradeType is "1", red
			// packets and member cards unless their flag is "0", and both pocket-card rows only
			// when lastPayType is "1".
			if (ApiFacade.lastTradeType.equals("1")) {
				layoutQROrder.setVisibility(View.VISIBLE);
			} else {
				layoutQROrder.setVisibility(View.GONE);
			}
			if (!ApiFacade.lastRefundType.equals("0")) {
				layoutRedPocket.setVisibility(View.VISIBLE);
			} else {
				layoutRedPocket.setVisibility(View.GONE);
			}
			if (!ApiFacade.lastBatchType.equals("0")) {
				layoutVirtual.setVisibility(View.VISIBLE);
			} else {
				layoutVirtual.setVisibility(View.GONE);
			}
			if (ApiFacade.lastPayType.equals("1")) {
				layoutPocketVirtual.setVisibility(View.VISIBLE);
				layoutPocketExchange.setVisibility(View.VISIBLE);
			} else {
				layoutPocketVirtual.setVisibility(View.GONE);
				layoutPocketExchange.setVisibility(View.GONE);
			}

			ImageView imgAllType = (ImageView) contentView
					.findViewById(R.id.img_all_type);
			ImageView imgQROrder = (ImageView) contentView
					.findViewById(R.id.img_QR);
			ImageView imgRedPocket = (ImageView) contentView
					.findViewById(R.id.img_red_pocket);
			ImageView imgVirtual = (ImageView) contentView
					.findViewById(R.id.img_virtual_card);
			ImageView imgPocketVirtual = (ImageView) contentView
					.findViewById(R.id.img_pocket_card);
			ImageView imgPocketExchange = (ImageView) contentView
					.findViewById(R.id.img_exchange_card);

			final PopupWindow popup = new PopupWindow(contentView,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);

			// 响应Popwindow以外区域的点击事件
			popup.setOutsideTouchable(true);
			popup.setBackgroundDrawable(new BitmapDrawable());

			popup.showAsDropDown(filterMethodLayout);

			FilterClickListener filterClickListener = new FilterClickListener(
					popup);

			layoutAllType.setOnClickListener(filterClickListener);
			layoutQROrder.setOnClickListener(filterClickListener);
			layoutRedPocket.setOnClickListener(filterClickListener);
			layoutVirtual.setOnClickListener(filterClickListener);
			layoutPocketVirtual.setOnClickListener(filterClickListener);
			layoutPocketExchange.setOnClickListener(filterClickListener);

			if (filterMethodText.getText().equals("全部")) {
				imgAllType.setVisibility(View.VISIBLE);
				imgQROrder.setVisibility(View.INVISIBLE);
				imgRedPocket.setVisibility(View.INVISIBLE);
				imgVirtual.setVisibility(View.INVISIBLE);
				imgPocketVirtual.setVisibility(View.INVISIBLE);
				imgPocketExchange.setVisibility(View.INVISIBLE);
			} else if (filterMethodText.getText().equals("二维码订单")) {
				imgAllType.setVisibility(View.INVISIBLE);
				imgQROrder.setVisibility(View.VISIBLE);
				imgRedPocket.setVisibility(View.INVISIBLE);
				imgVirtual.setVisibility(View.INVISIBLE);
				imgPocketVirtual.setVisibility(View.INVISIBLE);
				imgPocketExchange.setVisibility(View.INVISIBLE);
			} else if (filterMethodText.getText().equals("红包")) {
				imgAllType.setVisibility(View.INVISIBLE);
				imgQROrder.setVisibility(View.INVISIBLE);
				imgRedPocket.setVisibility(View.VISIBLE);
				imgVirtual.setVisibility(View.INVISIBLE);
				imgPocketVirtual.setVisibility(View.INVISIBLE);
				imgPocketExchange.setVisibility(View.INVISIBLE);
			} else if (filterMethodText.getText().equals("会员卡")) {
				imgAllType.setVisibility(View.INVISIBLE);
				imgQROrder.setVisibility(View.INVISIBLE);
				imgRedPocket.setVisibility(View.INVISIBLE);
				imgVirtual.setVisibility(View.VISIBLE);
				imgPocketVirtual.setVisibility(View.INVISIBLE);
				imgPocketExchange.setVisibility(View.INVISIBLE);
			} else if (filterMethodText.getText().equals("口袋会员卡")) {
				imgAllType.setVisibility(View.INVISIBLE);
				imgQROrder.setVisibility(View.INVISIBLE);
				imgRedPocket.setVisibility(View.INVISIBLE);
				imgVirtual.setVisibility(View.INVISIBLE);
				imgPocketVirtual.setVisibility(View.VISIBLE);
				imgPocketExchange.setVisibility(View.INVISIBLE);
			} else if (filterMethodText.getText().equals("口袋兑换卡")) {
				imgAllType.setVisibility(View.INVISIBLE);
				imgQROrder.setVisibility(View.INVISIBLE);
				imgRedPocket.setVisibility(View.INVISIBLE);
				imgVirtual.setVisibility(View.INVISIBLE);
				imgPocketVirtual.setVisibility(View.INVISIBLE);
				imgPocketExchange.setVisibility(View.VISIBLE);
			}
		} else if (view.getId() == R.id.layout_filter_status) {
			contentView = mLayoutInflater.inflate(
					R.layout.dialog_order_filter_status, null);

			LinearLayout layoutAllStatus = (LinearLayout) contentView
					.findViewById(R.id.layout_all_status);
			LinearLayout layoutInit = (LinearLayout) contentView
					.findViewById(R.id.layout_status_init);
			LinearLayout layoutRefund = (LinearLayout) contentView
					.findViewById(R.id.layout_status_refund);
			LinearLayout layoutSuccess = (LinearLayout) contentView
					.findViewById(R.id.layout_status_success);

			ImageView imgAllStatus = (ImageView) contentView
					.findViewById(R.id.img_all_status);
			ImageView imgInit = (ImageView) contentView
					.findViewById(R.id.img_status_init);
			ImageView imgRefund = (ImageView) contentView
					.findViewById(R.id.img_status_refund);
			ImageView imgSuccess = (ImageView) contentView
					.findViewById(R.id.img_status_success);

			final PopupWindow popup = new PopupWindow(contentView,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);

			// 响应Popwindow以外区域的点击事件
			popup.setOutsideTouchable(true);
			popup.setBackgroundDrawable(new BitmapDrawable());

			popup.showAsDropDown(filterStatusLayout);
			FilterClickListener filterClickListener = new FilterClickListener(
					popup);

			layoutAllStatus.setOnClickListener(filterClickListener);
			layoutInit.setOnClickListener(filterClickListener);
			layoutRefund.setOnClickListener(filterClickListener);
			layoutSuccess.setOnClickListener(filterClickListener);

			if (filterStatusText.getText().equals("全部")) {
				imgAllStatus.setVisibility(View.VISIBLE);
				imgInit.setVisibility(View.INVISIBLE);
				imgRefund.setVisibility(View.INVISIBLE);
				imgSuccess.setVisibility(View.INVISIBLE);
			} else if (filterStatusText.getText().equals("未支付")) {
				imgAllStatus.setVisibility(View.INVISIBLE);
				imgInit.setVisibility(View.VISIBLE);
				imgRefund.setVisibility(View.INVISIBLE);
				imgSuccess.setVisibility(View.INVISIBLE);
			} else if (filterStatusText.getText().equals("已退款")) {
				imgAllStatus.setVisibility(View.INVISIBLE);
				imgInit.setVisibility(View.INVISIBLE);
				imgRefund.setVisibility(View.VISIBLE);
				imgSuccess.setVisibility(View.INVISIBLE);
			} else if (filterStatusText.getText().equals("交易成功")) {
				imgAllStatus.setVisibility(View.INVISIBLE);
				imgInit.setVisibility(View.INVISIBLE);
				imgRefund.setVisibility(View.INVISIBLE);
				imgSuccess.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Handles the refund and cancel buttons of the detail dialog for one order.
	 */
	public class RefundClickListener implements View.OnClickListener {

		/**
		 * Writes the shared selectedOrder field, so whichever listener was built last decides
		 * which order every click acts on.
		 */
		RefundClickListener(Order order) {
			selectedOrder = order;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_refund:// 退款
				// pendingOrderNumber is the order that requestRefund and requestCardRefund send to
				// the server.
				connectRequested = true;
				pendingOrderNumber = selectedOrder.getId();
				orderMemo = selectedOrder.getMemo();
				// Unpaid orders are re-queried or cancelled on the server; paid orders go to a
				// bank-card refund or to the manager password dialog.
				if (selectedOrder.getStatus().equals("INIT")) {
					showProgress(26);
					if (selectedOrder.getPayMethod().contains("DLBPAY")) {
						// Marks that this detail was opened from the refresh path, so closing the
						// dialog calls resetList.
						waitingPayInfo = true;
						new Thread() {
							public void run() {
								showProgress(1);
								ApiResponse mResult = ApiFacade
										.refreshOrder(selectedOrder.getId(),
												payInfo);
								if (mResult != null && mResult.isSuccess()) {
									// 获取订单支付详情
									handler.sendEmptyMessage(2);

								} else {
									handler.obtainMessage(3,
											mResult.getErrorMsg())
											.sendToTarget();
								}
							};
						}.start();

					} else {
						new Thread(new Runnable() {

							@Override
							public void run() {
								ApiResponse mResult = ApiFacade.cancelOrder(selectedOrder.getId());
								if (mResult != null && mResult.isSuccess()) {
									// Remembers the cancelled order and restarts the retry
									// counter; message 34 reloads the list, disables the refund
									// button, closes the dialog and confirms.
									cancelOrderId = new String(selectedOrder
											.getId());
									pollCount = 0;
									handler.sendEmptyMessage(34);
								} else if (mResult != null) {
									// Error codes 7020 and 7021 both record the order for a retry
									// and post message 31, which checks the POS device and starts
									// checkReversal.
									if (mResult.getErrorCode().equals("7020")
											|| mResult.getErrorCode().equals(
													"7021")) {

										cancelOrderId = new String(selectedOrder
												.getId());
										retryPending = true;
										retryMode = 2;
										try {
											Double.parseDouble(ApiFacade.statusCode);
										} catch (Exception ex) {

										}
										try {
											payAmount = selectedOrder
													.getBankName();// 退款金额
											redCount = (int) Double
													.parseDouble(payAmount);
										} catch (Exception e) {
											e.printStackTrace();
											redCount = 0;
										}
										// The final redCount is 15 for 7021 and 0 for 7020;
										// showPaymentResubmitDialog picks its layout on redCount >
										// 0.
										if (mResult.getErrorCode().equals(
												"7021")) {
											redCount = 15;
										} else {
											redCount = 0;
										}

										handler.sendEmptyMessage(31);

									}

									else if (mResult.getErrorCode().equals(
											"7019")) {
										// Message 25 only reloads the list; the attached data is
										// not read.
										handler.obtainMessage(
												25,
												mResult.getSingleData())
												.sendToTarget();
									} else {
										handler.obtainMessage(0,
												mResult.getErrorMsg())
												.sendToTarget();
									}
								}
							}

						}).start();
					}
				} else {
					// Paid bank-card orders go straight to requestCardRefund; other paid orders
					// need the manager password, and settling=false makes a correct password lead
					// to requestRefund.
					if (selectedOrder.getPayMethod().contains("BANKCARD")) {
						requestCardRefund();

					} else {
						settling = false;
						showManagerPwdDialog(2);
					}
				}

				break;
			case R.id.btn_cancel:// 撤销
				// The button stays disabled for 5000 ms so repeated taps cannot open several print
				// confirmations.
				cancelButton.setEnabled(false);
				cancelButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						cancelButton.setEnabled(true);
					}
				}, 5000);
				confirmPrint(selectedOrder);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Asks for confirmation, then fetches the order's ticket into a new Ticket held in
	 * currentOrder and either reports it printed or hands it to the local printer.
	 */
	private void confirmPrint(final Order order) {
		View view = getLayoutInflater().inflate(R.layout.dialog, null);
		((TextView) view.findViewById(R.id.tv_content)).setText("确定打印小票吗？");
		final Dialog dialog = new AlertDialog.Builder(OrderActivity.this)
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// The view is set after show() because an AlertDialog builds its own content when first
		// shown, which would replace a view set earlier.
		dialog.setContentView(view);
		// 95% of the screen width, e.g. 684 px on a 720 px wide screen.
		dialog.getWindow().setLayout((int) (display.getWidth() * 0.95),
				WindowManager.LayoutParams.WRAP_CONTENT);
		((Button) view.findViewById(R.id.btn_ok))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showProgress(12);
						new Thread(new Runnable() {
							@Override
							public void run() {
								printMode = 4;
								currentOrder = null;
								currentOrder = new Ticket();
								ApiResponse mResult = ApiFacade
										.getTicket(currentOrder, order.getId());
								if (mResult != null && mResult.isSuccess()) {
									useServerTicket = true;
									orderNumber = order.getId();
									// A ticket with an empty trxAmount and an empty posBatchId
									// counts as printed elsewhere (message 12 toast); otherwise
									// message 9 prints currentOrder and the ticket image is
									// reloaded.
									if (currentOrder.getTrxAmount().equals("")
											&& currentOrder.getPosBatchId()
													.equals("")) {
										handler.sendEmptyMessage(12);
									} else {
										handler.sendEmptyMessage(9);
										ticketImage = null;
										loadTicketImage();
									}
								} else if (mResult != null) {
									handler.obtainMessage(
											0,
											mResult.getErrorMsg())
											.sendToTarget();
								}

							}
						}).start();

						// Closes the confirmation at once; the fetch result arrives later through
						// the handler.
						dialog.dismiss();
					}
				});
		((Button) view.findViewById(R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
	}

	/**
	 * Row views cached in the row's tag so getView looks them up once per inflated row.
	 */
	private class OrderViewHolder {
		private TextView timeText;// 时间
		private TextView totalFeeText;// 总价
		private TextView serialNumText;// 序号
		private ImageView refundIcon;// 状态图标
	}

	/**
	 * Binds orders to list rows; it keeps its own list reference, which updateOrders swaps out.
	 */
	public class OrderAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		OrderViewHolder holder = null;
		private List<Order> orders;

		public OrderAdapter(Activity context, List<Order> list) {
			this.orders = list;
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Messages 1 and 11 pass a copy of orders, so later changes to orders reach the adapter
		 * only with the next copy.
		 */
		public void updateOrders(List<Order> newOrder) {
			this.orders = newOrder;
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		/**
		 * Returns null and 0; clicks index orders by position instead of using these.
		 */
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
			// A recycled row is reused only if it carries a holder tag; otherwise a fresh row is
			// inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				holder = (OrderViewHolder) convertView.getTag();
			} else {
				holder = new OrderViewHolder();
				convertView = inflater
						.inflate(R.layout.list_item_orders, null);

				holder.timeText = (TextView) convertView
						.findViewById(R.id.order_time);
				holder.totalFeeText = (TextView) convertView
						.findViewById(R.id.order_total_fee);
				holder.serialNumText = (TextView) convertView
						.findViewById(R.id.tv_serial_num);
				holder.refundIcon = (ImageView) convertView
						.findViewById(R.id.img_refund);
				convertView.setTag(holder);
			}
			Order order = orders.get(position);
			holder.serialNumText.setText("" + order.getId());

			String date = order.getTime();// 时间
			// Times longer than 9 characters lose their first 5 and last 3; a 19-character
			// "yyyy-MM-dd HH:mm:ss" value shows as "MM-dd HH:mm".
			if (date.length() > 9) {
				date = date.substring(5, date.length() - 3);
			}
			holder.timeText.setText(date);

			String totalFee = order.getTotalFee();// 金额

			// TICKET amounts drop their last two characters, e.g. "1500" shows as "15"; two
			// characters or fewer show "0".
			if (order.getPayMethod().equals("TICKET")) {
				if (totalFee.length() > 2) {
					totalFee = totalFee.substring(0, totalFee.length() - 2);
				} else {
					totalFee = "0";
				}
				holder.totalFeeText.setText(totalFee + "");
			} else {
				holder.totalFeeText.setText("" + totalFee);
			}

			String status = order.getStatus();// 状态

			if (status.equals("SUCCESS")) {
				holder.refundIcon
						.setImageResource(R.drawable.status_success_icon);
				holder.refundIcon.setVisibility(View.VISIBLE);
			} else if (status.equals("INIT")) {
				holder.refundIcon.setImageResource(R.drawable.status_wait_icon);
				holder.refundIcon.setVisibility(View.VISIBLE);
			} else if (status.equals("REFUND")) {
				holder.refundIcon
						.setImageResource(R.drawable.status_refund_icon);
				holder.refundIcon.setVisibility(View.VISIBLE);
			} else if (status.equals("PAYING")) {
				holder.refundIcon.setImageResource(R.drawable.other_icon);
				holder.refundIcon.setVisibility(View.VISIBLE);
			} else if (status.equals("CLOSE") | status.equals("CANCEL")) {
				holder.refundIcon
						.setImageResource(R.drawable.status_close_icon);
				holder.refundIcon.setVisibility(View.VISIBLE);
			}

			convertView.invalidate();
			return convertView;
		}
	}



	/**
	 * The three filter bars all open filterOrder, which tells them apart by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_filter_method:
			filterOrder(v);
			break;
		case R.id.layout_filter_status:
			filterOrder(v);
			break;
		case R.id.layout_filter_day:
			filterOrder(v);
			break;
		case R.id.title_iv_left:
			// Result code 1 is set only when the screen was opened with a "type" extra.
			if (hasTypeExtra) {
				setResult(1);
				finish();
			} else {
				finish();
			}
			break;
		case R.id.title_iv_right:
			Intent intent = new Intent(OrderActivity.this,
					OrderSearchActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Applies one popup choice: resets search and paging, sets one filter, loads page 1, closes
	 * the popup and updates the label that filterOrder later reads for its tick.
	 */
	public class FilterClickListener implements View.OnClickListener {

		private PopupWindow popup;

		public FilterClickListener(PopupWindow popup) {
			this.popup = popup;
		}

		@Override
		public void onClick(View v) {
			// The other two filters keep their values, so the day, method and status choices
			// combine in the next query.
			searchKey = "";
			orders.clear();
			pageNo = 1;
			// canLoadMore must be set back to true here, or loadNextPage does nothing.
			canLoadMore = true;
			orderAdapter.updateOrders(new ArrayList<Order>());
			orderAdapter.notifyDataSetChanged();
			switch (v.getId()) {
			case R.id.layout_today:
				dayRange = "1";
				loadNextPage();
				popup.dismiss();
				filterDayText.setText("今天");
				break;
			case R.id.layout_week:
				dayRange = "7";
				loadNextPage();
				popup.dismiss();
				filterDayText.setText("本周");
				break;
			case R.id.layout_month:
				dayRange = "30";
				loadNextPage();
				popup.dismiss();
				filterDayText.setText("本月");
				break;
			case R.id.layout_all_type:
				orderType = "";
				loadNextPage();
				popup.dismiss();
				filterMethodText.setText("全部");
				break;
			case R.id.layout_QR_order:
				orderType = "DLBPAY";
				loadNextPage();
				popup.dismiss();
				filterMethodText.setText("二维码订单");
				break;
			case R.id.layout_red_pocket:
				orderType = "REDPACKET";
				loadNextPage();
				popup.dismiss();
				filterMethodText.setText("红包");
				break;
			case R.id.layout_virtual_card:
				orderType = "VIRTUALCARD";
				loadNextPage();
				popup.dismiss();
				filterMethodText.setText("会员卡");
				break;
			case R.id.layout_pocket_virtual_card:
				orderType = "CARD";
				loadNextPage();
				popup.dismiss();
				filterMethodText.setText("口袋会员卡");
				break;
			case R.id.layout_pocket_exchange_card:
				orderType = "TICKET";
				loadNextPage();
				popup.dismiss();
				filterMethodText.setText("口袋兑换卡");
				break;
			case R.id.layout_all_status:
				orderStatus = "";
				loadNextPage();
				popup.dismiss();
				filterStatusText.setText("全部");
				break;
			case R.id.layout_status_init:
				orderStatus = "INIT";
				loadNextPage();
				popup.dismiss();
				filterStatusText.setText("未支付");
				break;
			case R.id.layout_status_refund:
				orderStatus = "REFUND";
				loadNextPage();
				popup.dismiss();
				filterStatusText.setText("已退款");
				break;
			case R.id.layout_status_success:
				orderStatus = "SUCCESS";
				loadNextPage();
				popup.dismiss();
				filterStatusText.setText("交易成功");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fetches the page after the ones in orders on a worker thread and posts it as message 1; a
	 * call is ignored while canLoadMore is false.
	 */
	private void loadNextPage() {
		if (canLoadMore) {
			// Cleared before the thread starts so a second call cannot fetch the same page at the
			// same time.
			canLoadMore = false;
			new Thread() {
				public void run() {
					showProgress(1);
					Boolean newCanload = false;
					// An empty list restarts at page 1; otherwise the next page is requested, e.g.
					// page 1 loaded gives a request for page 2.
					if (orders.size() == 0) {
						pageNo = 1;
					} else {
						pageNo++;
					}

					ApiResponse mResult = null;
					List<Order> page = new ArrayList<Order>();
					mResult = ApiFacade.listOrders(page, keyword, dayRange,
							searchKey, pageNo, orderType, orderStatus);
					if (mResult != null && mResult.isSuccess()) {
						newCanload = mResult.hasMore();
						handler.obtainMessage(1, page).sendToTarget();
						// Message 5 shows the last-page toast only after page 2 or later, so a
						// single short first page stays silent.
						if (newCanload == false && pageNo > 1) {
							handler.sendEmptyMessage(5);
						}
					} else {
						if (mResult == null) {
							handler.sendEmptyMessage(6);
						} else if (mResult.getErrorCode().equals("100000")) {
							handler.obtainMessage(6,
									mResult.getErrorMsg()).sendToTarget();
						} else {
							handler.obtainMessage(0,
									mResult.getErrorMsg()).sendToTarget();
						}
						// A failed request puts pageNo back: with 20 rows loaded and page 2
						// failing, pageNo returns to 1.
						if (orders.size() == 0) {
							pageNo = 1;
						} else {
							pageNo--;
						}
					}

					// Set to the server's hasMore on success and to false on failure, so after a
					// failure paging stays off until a reset sets canLoadMore to true.
					canLoadMore = newCanload;
				}
			}.start();
		}
	}

	/**
	 * Fills payInfo with the order's details on a worker thread, then message 2 shows the dialog;
	 * on failure message 3 shows a toast, plus an error dialog when the text asks the user to log
	 * in.
	 */
	private void queryPayInfo(final String orderNo, final String method) {
		new Thread() {
			public void run() {
				showProgress(1);
				ApiResponse mResult = ApiFacade.getOrderDetail(orderNo, payInfo,
						method);
				if (mResult != null && mResult.isSuccess()) {
					// 获取订单支付详情
					handler.sendEmptyMessage(2);

				} else {

					Log.e("", "get payinfo error ,get Data:"
							+ (mResult == null ? "mResult is null" : mResult.data));
					handler.obtainMessage(3, mResult != null ? mResult.getErrorMsg() : "")
							.sendToTarget();
				}
			};
		}.start();
	}

	/**
	 * When true, closing the detail dialog calls resetList; set by the unpaid mobile-bank refund
	 * path and cleared by row taps and by the order_id lookup.
	 */
	Boolean waitingPayInfo = false;

	/**
	 * A missing file, a read error or a null object all leave cache as an empty map.
	 */
	@SuppressWarnings("unchecked")
	private void readCache() {
		try {
			FileInputStream fis = this.openFileInput(cacheFileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			cache = (Map<String, String>) ois.readObject();
			if (cache == null) {
				cache = new HashMap<String, String>();
			}
			ois.close();
			fis.close();
		} catch (Exception e) {
			cache = new HashMap<String, String>();
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the whole file from cache; errors are only logged, so the file may lag behind
	 * memory.
	 */
	private void writeCache() {
		try {
			FileOutputStream fos = this.openFileOutput(cacheFileName,
					MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(cache);
			oos.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds qrUrl for an unpaid mobile-bank order from values kept in preferences.
	 */
	public void buildQrUrl(Order order) {
		// These three ApiFacade fields are reloaded from the preference keys that
		// refreshQrSettings stores them under.
		ApiFacade.remark = PreferenceUtil.getString("submitIp");
		ApiFacade.avatarUrl = PreferenceUtil.getString("desKey");
		ApiFacade.nickname = PreferenceUtil.getString("batch");

		StringBuffer sb0 = new StringBuffer();
		// The signed payload is operatorId|totalFee|id|transNo, e.g. "op|12.00|N1|T1".
		sb0.append(ApiFacade.operatorId).append("|").append(order.getTotalFee())
				.append("|").append(order.getId()).append("|")
				.append(order.getTransNo());

		String key = sb0.toString();
		String hmac = HmacUtils.hmac(key, ApiFacade.avatarUrl);

		try {
			// The first and last 5 characters of the HMAC are joined before "|" and the payload,
			// so hmac needs at least 5 characters; "abcde…vwxyz" gives
			// "abcdevwxyz|op|12.00|N1|T1".
			String value = hmac.substring(0, 5) + hmac.substring(hmac.length() - 5)
					+ "|" + key;

			// Base64.DEFAULT inserts line breaks, and URLEncoder escapes those along with "+", "/"
			// and "=", so the text fits into one URL path segment.
			value = new String(Base64.encode(value.getBytes("utf-8"),
					Base64.DEFAULT), "utf-8");
			qrUrl = "http://" + ApiFacade.remark + "/pay/n/"
					+ URLEncoder.encode(value);
		} catch (UnsupportedEncodingException e) {

		}

	}

	/**
	 * Lets only one settings fetch start; refreshQrSettings sets it false, and only the OK button
	 * of the message 14 dialog sets it back to true.
	 */
	Boolean fetchingKey = true;

	/**
	 * Fetches the QR settings, saves them to preferences and re-renders payInfo through message 2;
	 * on failure message 14 offers a retry.
	 */
	public void refreshQrSettings() {
		if (fetchingKey) {
			fetchingKey = false;
			new Thread() {
				public void run() {
					showProgress(62);
					ApiResponse mResult = ApiFacade.getQrCodeConfig();
					if (mResult != null && mResult.isSuccess()) {
						// serialNumber is stored as 1, which passes the check in showOrderDetail
						// (not 0 and not above 99998).
						ApiFacade.pageSize = 1;
						PreferenceUtil.putInt("serialNumber",
								ApiFacade.pageSize);
						// Saved under the keys that showOrderDetail and buildQrUrl read back, so
						// the next render finds complete settings.
						PreferenceUtil.putValue("submitIp",
								ApiFacade.remark);
						PreferenceUtil.putValue("batch",
								ApiFacade.nickname);
						PreferenceUtil.putValue("desKey",
								ApiFacade.avatarUrl);
						handler.sendEmptyMessage(2);
					} else {
						handler.obtainMessage(14,
								mResult.getErrorMsg()).sendToTarget();
					}
				}
			}.start();

		}
	}

	public String qrUrl = "";
	/**
	 * The QR bitmap is 400 by 400 pixels.
	 */
	int qrWidth = 400;
	int qrHeight = 400;

	/**
	 * Draws content as a QR code into iv; empty or null content leaves the image unchanged.
	 */
	public void showQrCode(String content, ImageView iv) {
		try {
			if (content == null || "".equals(content)) {
				return;
			}
			if (content.length() < 1) {
				return;
			}

			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			// UTF-8 is requested so non-ASCII characters in content encode the same way as in
			// buildQrUrl.
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix martix = new QRCodeWriter().encode(content,
					BarcodeFormat.QR_CODE, qrWidth, qrHeight, hst);
			int[] pixels = new int[qrWidth * qrHeight];

			// Pixels are stored row by row, so (x, y) sits at y * width + x; x=3, y=2 lands at
			// index 803.
			for (int y = 0; y < qrHeight; y++) {
				for (int x = 0; x < qrWidth; x++) {
					// A set module becomes opaque black (0xff000000), a clear one opaque white.
					if (martix.get(x, y)) {
						pixels[y * qrWidth + x] = 0xff000000;

					} else {
						pixels[y * qrWidth + x] = 0xffffffff;

					}

				}
			}
			// 生成二维码图片的格式，使用ARGB_8888
			Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight,
					Bitmap.Config.ARGB_8888);

			bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
			iv.setImageBitmap(bitmap);

		} catch (WriterException ex) {
			// An encoding failure is only logged, leaving the previous image in the view.
			ex.printStackTrace();
		}

	}

	/**
	 * Builds and shows a new detail dialog for order, choosing the visible rows and the refund and
	 * cancel button states from its receipt type, status and pay methods.
	 */
	public void showOrderDetail(Order order) {
		if (!"error".equals(order.getPayMethod())) {
			if ("DLBPAY".equals(order.getPayMethod())) {
				// An unpaid mobile-bank order needs the QR settings; if serialNumber is 0 or above
				// 99998, or the host or key is empty, a settings fetch starts and no dialog is
				// shown, and that fetch's message 2 calls this method again.
				if ("INIT".equals(order.getStatus())) {
					ApiFacade.remark = PreferenceUtil.getString("submitIp");
					ApiFacade.avatarUrl = PreferenceUtil.getString("desKey");
					ApiFacade.nickname = PreferenceUtil.getString("batch");
					ApiFacade.pageSize = PreferenceUtil
							.getInt("serialNumber");
					if (ApiFacade.pageSize > 99998 || ApiFacade.pageSize == 0
							|| ApiFacade.remark.equals("")
							|| ApiFacade.avatarUrl.equals("")) {
						refreshQrSettings();
						return;

					}

				}

			}

		}
		// A new dialog each time; the cancelButton and refundButton fields are rebound to its
		// buttons, and messages 4 and 34 act on these.
		detailDialog = new Dialog(OrderActivity.this, R.style.dialog);
		View view = getLayoutInflater()
				.inflate(R.layout.dialog_order_detail, null);
		cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		refundButton = (Button) view.findViewById(R.id.btn_refund);

		ImageView imgClose = (ImageView) view.findViewById(R.id.img_close);

		LinearLayout pocketLayout = (LinearLayout) view
				.findViewById(R.id.layout_pocket);
		LinearLayout normalLayout = (LinearLayout) view
				.findViewById(R.id.layout_normal);
		LinearLayout getRedFeeLayout = (LinearLayout) view
				.findViewById(R.id.layout_get_red_fee);
		LinearLayout redFeeLayout = (LinearLayout) view
				.findViewById(R.id.layout_red_fee);
		LinearLayout crashFeeLayout = (LinearLayout) view
				.findViewById(R.id.layout_crash_fee);
		LinearLayout bankFeeLayout = (LinearLayout) view
				.findViewById(R.id.layout_bank_fee);
		LinearLayout virtualFeeLayout = (LinearLayout) view
				.findViewById(R.id.layout_virtual_fee);
		LinearLayout redServerFeeLayout = (LinearLayout) view
				.findViewById(R.id.layout_red_server_fee);
		LinearLayout payingBankLayout = (LinearLayout) view
				.findViewById(R.id.layout_paying_bank);
		LinearLayout shopNameLayout = (LinearLayout) view
				.findViewById(R.id.layout_txt_shop_name);
		TextView shopNameText = (TextView) view
				.findViewById(R.id.txt_shop_name);

		LinearLayout userPhoneLayout = (LinearLayout) view
				.findViewById(R.id.layout_user_phoneNo);
		TextView userPhoneText = (TextView) view
				.findViewById(R.id.txt_user_phoneNo);
		LinearLayout consumeNameLayout = (LinearLayout) view
				.findViewById(R.id.layout_consume_name);
		TextView consumeNameText = (TextView) view
				.findViewById(R.id.txt_consume_name);
		LinearLayout productNameLayout = (LinearLayout) view
				.findViewById(R.id.layout_product_name);
		TextView productNameText = (TextView) view
				.findViewById(R.id.txt_product_name_pocket);
		LinearLayout ticketTypeLayout = (LinearLayout) view
				.findViewById(R.id.layout_ticket_type);
		TextView ticketTypeText = (TextView) view
				.findViewById(R.id.txt_ticket_type_pocket);
		TextView orderSumText = (TextView) view
				.findViewById(R.id.txt_order_sum);

		TextView pocketOrderNoText = (TextView) view
				.findViewById(R.id.txt_order_no_pocket);
		TextView pocketOrderTimeText = (TextView) view
				.findViewById(R.id.txt_order_time_pocket);
		TextView pocketTotalFeeText = (TextView) view
				.findViewById(R.id.txt_order_total_fee_pocket);
		TextView pocketStatusText = (TextView) view
				.findViewById(R.id.txt_order_status_pocket);
		TextView pocketRemarkText = (TextView) view
				.findViewById(R.id.txt_remark_pocket);

		LinearLayout bankPaywayLayout = (LinearLayout) view
				.findViewById(R.id.layout_bank_payway);// 银行卡支付方式
		LinearLayout subsidyPaywayLayout = (LinearLayout) view
				.findViewById(R.id.layout_subsidy_payway);// 补助支付方式
		TextView subsidyPaywayText = (TextView) view
				.findViewById(R.id.txt_subsidy_payway);
		TextView bankPaywayText = (TextView) view
				.findViewById(R.id.txt_bank_payway);
		LinearLayout orderPaywayLayout = (LinearLayout) view
				.findViewById(R.id.layout_order_payway);// 交易方式
		LinearLayout remarkLayout = (LinearLayout) view
				.findViewById(R.id.layout_remark);
		TextView remarkText = (TextView) view.findViewById(R.id.txt_remark);
		ImageView dimensionalImage = (ImageView) view
				.findViewById(R.id.img_dimensional);// 二维码图片
		DashedLineView dashedLine = (DashedLineView) view
				.findViewById(R.id.dashed_line);
		DashedLineView dashedLine1 = (DashedLineView) view
				.findViewById(R.id.dashed_line1);

		LinearLayout bankOrderNoLayout = (LinearLayout) view
				.findViewById(R.id.layout_bank_order_no);
		TextView bankOrderNoText = (TextView) view
				.findViewById(R.id.txt_bank_order_no);

		TextView orderNoText = (TextView) view.findViewById(R.id.txt_order_no);
		TextView orderTimeText = (TextView) view
				.findViewById(R.id.txt_order_time);
		TextView orderTotalFeeText = (TextView) view
				.findViewById(R.id.txt_order_total_fee);
		TextView orderRedFeeText = (TextView) view
				.findViewById(R.id.txt_order_red_fee);
		TextView orderCrashFeeText = (TextView) view
				.findViewById(R.id.txt_order_crash_fee);
		TextView orderStatusText = (TextView) view
				.findViewById(R.id.txt_order_status);
		TextView customerPhoneText = (TextView) view
				.findViewById(R.id.txt_customer_phone);
		TextView redFeeText = (TextView) view.findViewById(R.id.txt_red_fee);
		TextView redServerFeeText = (TextView) view
				.findViewById(R.id.txt_red_server_fee);
		TextView orderPaywayText = (TextView) view
				.findViewById(R.id.txt_order_payway);
		TextView orderBankCardFeeText = (TextView) view
				.findViewById(R.id.txt_order_bank_card_fee);
		TextView payingBankText = (TextView) view
				.findViewById(R.id.txt_paying_bank);
		TextView numDesText = (TextView) view.findViewById(R.id.txt_num_des);
		TextView orderTypeText = (TextView) view
				.findViewById(R.id.txt_order_type);
		TextView orderVirtualCardFeeText = (TextView) view
				.findViewById(R.id.txt_order_virtual_card_fee);
		TextView operatorText = (TextView) view.findViewById(R.id.txt_operator);

		// Orders with receipt type CARD or TICKET use the pocket layout instead of the normal one.
		if ((order.getReceiptNo().equals("CARD") | order.getReceiptNo()
				.equals("TICKET"))) {

			pocketLayout.setVisibility(View.VISIBLE);
			normalLayout.setVisibility(View.GONE);
			shopNameLayout.setVisibility(View.VISIBLE);
			userPhoneLayout.setVisibility(View.VISIBLE);
			consumeNameLayout.setVisibility(View.VISIBLE);
			productNameLayout.setVisibility(View.VISIBLE);
			ticketTypeLayout.setVisibility(View.VISIBLE);
			userPhoneText.setText(order.getName());
			consumeNameText.setText(order.getCouponCode());
			pocketOrderNoText.setText(order.getId());
			pocketOrderTimeText.setText(order.getTime());

			// EXP amounts drop their last three characters, e.g. "12000" shows as "12"; three
			// characters or fewer show "0".
			if (order.getEmail().equals("EXP")) {
				orderSumText.setText("");
				String sum = order.getTotalFee();
				sum = (sum.length() > 3) ? sum
						.substring(0, sum.length() - 3) : "0";
				pocketTotalFeeText.setText(sum);
			} else {
				orderSumText.setText("");
				pocketTotalFeeText.setText(order.getTotalFee());
			}

			shopNameText.setText(ApiFacade.sessionId);
			if (order.getCardNo().equals("")) {
				productNameLayout.setVisibility(View.GONE);
			} else {
				productNameLayout.setVisibility(View.VISIBLE);
				productNameText.setText(order.getCardNo());
			}
			pocketRemarkText.setText(order.getTransNo());
			String stat=order.getStatus();
			// The known status codes show as empty text here; any other code is shown as received.
			if (stat.equals("SUCCESS")) {
				stat="";
			} else if (stat.equals("INIT")) {
				stat="";
			} else if (stat.equals("REFUND")) {
				stat="";
			} else if (stat.equals("PAYING")) {
				stat="";
			} else if (stat.equals("CANCEL")) {
				stat="";
			} else if (stat.equals("CLOSE")) {
				stat="";
			}
			pocketStatusText.setText(stat);
			String type=order.getEmail();
			if (type.equals("NORMAL")) {
				type = "";
			} else if (type.equals("EXP")) {
				type = "";
			} else if (type.equals("AWARD")) {
				type = "";
			}
			ticketTypeText.setText(type);
			// Card orders have no ticket type, so that row is hidden only for CARD.
			if (order.getReceiptNo().equals("CARD")) {
				ticketTypeLayout.setVisibility(View.GONE);
			} else {
				ticketTypeLayout.setVisibility(View.VISIBLE);
			}
		} else {
			pocketLayout.setVisibility(View.GONE);
			normalLayout.setVisibility(View.VISIBLE);
		}

		View information=view.findViewById(R.id.information);

		// SALES shows the red-packet row and CARDLOAD hides it; other receipt types keep the
		// layout default.
		if (order.getReceiptNo().equals("SALES")) {
			orderTypeText.setText("");
			numDesText.setText("");
			getRedFeeLayout.setVisibility(View.VISIBLE);
		}

		else if (order.getReceiptNo().equals("CARDLOAD")) {
			orderTypeText.setText("");
			numDesText.setText("");
			getRedFeeLayout.setVisibility(View.GONE);
		}

		operatorText.setText(order.getOperator());
		// The bank order row is hidden only when the address is exactly ""; a null address takes
		// the else branch.
		if (order.getAddress() != null && order.getAddress().equals("")) {
			bankOrderNoLayout.setVisibility(View.GONE);
		} else {
			bankOrderNoLayout.setVisibility(View.VISIBLE);
			bankOrderNoText.setText(order.getAddress());
		}

		orderNoText.setText(order.getId());
		orderTimeText.setText(order.getTime());
		orderTotalFeeText.setText(order.getTotalFee());
		// Each fee row is hidden when its value is "0"; the virtual card row is also hidden for
		// "error".
		if (order.getCustomerNo().equals("0")) {
			redFeeLayout.setVisibility(View.GONE);
		} else {
			redFeeLayout.setVisibility(View.VISIBLE);
			orderRedFeeText.setText(order.getCustomerNo());
		}
		if (order.getChannel().equals("0")) {
			crashFeeLayout.setVisibility(View.GONE);
		} else {
			crashFeeLayout.setVisibility(View.VISIBLE);
			orderCrashFeeText.setText(order.getChannel());
		}
		if (order.getBankName().equals("0")) {
			bankFeeLayout.setVisibility(View.GONE);
		} else {
			bankFeeLayout.setVisibility(View.VISIBLE);
			orderBankCardFeeText.setText(order.getBankName());
		}
		if (!order.getProductName().equals("0")
				&& !order.getProductName().equals("error")) {
			virtualFeeLayout.setVisibility(View.VISIBLE);
			orderVirtualCardFeeText.setText(order.getProductName());
		} else {
			virtualFeeLayout.setVisibility(View.GONE);
		}

		// The dashed line goes with the red-packet service fee row and is shown or hidden with it.
		if (order.getPosTerminalNo().equals("0")) {
			redServerFeeLayout.setVisibility(View.GONE);
			dashedLine.setVisibility(View.GONE);
		} else {
			dashedLine.setVisibility(View.VISIBLE);
			redServerFeeLayout.setVisibility(View.VISIBLE);
			redServerFeeText.setText(order.getPosTerminalNo());
		}

		// 清除超过2小时5秒的缓存记录
		List<String> list = new ArrayList<String>();

		// Entries older than 2 hours 5 seconds (7,205,000 ms) are dropped: a value "x#1000" with
		// the clock at 7,206,001 gives 7,205,001 and is removed.
		for (String key : cache.keySet()) {
			String value = cache.get(key);
			String[] createTime = value.split("#");
			long interval = System.currentTimeMillis()
					- Long.parseLong(createTime[createTime.length - 1]);
			Log.d("", "key= " + key + " and value= " + value + "" + interval);
			if (interval > 2 * 60 * 60 * 1000 + 5 * 1000) {
				list.add(key);
			}
		}

		// Keys are removed after the loop because removing inside a keySet iteration of a HashMap
		// throws ConcurrentModificationException; the file is rewritten on every call.
		for (String s : list)
			cache.remove(s);
		writeCache();

		if (order.getPayMethod().contains("DLBPAY")) {
			remarkLayout.setVisibility(View.VISIBLE);
			remarkText.setText(order.getTransNo());
			// Unpaid mobile-bank orders show the QR code and hide the pay-way rows; paid ones show
			// the bank and subsidy rows when their values are not empty.
			if (order.getStatus().equals("INIT")) {
				buildQrUrl(order);
				showQrCode(qrUrl, dimensionalImage);
				dimensionalImage.setVisibility(View.VISIBLE);
				bankPaywayLayout.setVisibility(View.GONE);
				payingBankLayout.setVisibility(View.GONE);
				subsidyPaywayLayout.setVisibility(View.GONE);
				orderPaywayLayout.setVisibility(View.GONE);
			} else {
				if (order.getRegion().equals("")) {
					bankPaywayLayout.setVisibility(View.GONE);
				} else {
					bankPaywayText.setText(order.getRegion());
					bankPaywayLayout.setVisibility(View.VISIBLE);
				}

				if (order.getExtra().equals("")) {
					subsidyPaywayLayout.setVisibility(View.GONE);
				} else {
					subsidyPaywayText.setText(order.getExtra());
					subsidyPaywayLayout.setVisibility(View.VISIBLE);
				}


				payingBankLayout.setVisibility(View.VISIBLE);
				payingBankText.setText(order.getScanLabel());
				orderPaywayLayout.setVisibility(View.VISIBLE);
				dimensionalImage.setVisibility(View.GONE);
			}

		} else {

			if (order.getExtra().equals("")) {
				subsidyPaywayLayout.setVisibility(View.GONE);
			} else {
				subsidyPaywayText.setText(order.getExtra());
				subsidyPaywayLayout.setVisibility(View.VISIBLE);
			}
			payingBankLayout.setVisibility(View.GONE);
			remarkLayout.setVisibility(View.GONE);
			dashedLine1.setVisibility(View.GONE);
			dimensionalImage.setVisibility(View.GONE);
		}
		customerPhoneText.setText(order.getCustomerPhone());
		redFeeText.setText(order.getRedFee());

		StringBuffer mts = new StringBuffer("");
		if (order.getPayMethod() != null
				&& !order.getPayMethod().equals("")) {
			// Pay methods are joined with "&", and each known code adds a label plus "+"; unknown
			// codes add nothing. Example: "CASH&BANKCARD" builds "现金+刷卡+".
			String[] methods = order.getPayMethod().split("&");
			// 多种交易方式的处理
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].equals("SUBSIDY")) {
					mts.append("银行补贴+");
				} else if (methods[i].equals("CASH")) {
					mts.append("现金+");
				} else if (methods[i].equals("BANKCARD")) {
					mts.append("刷卡+");
				} else if (methods[i].equals("VIRTUALCARD")) {
					mts.append("储值卡+");
				} else if (methods[i].equals("REDPACKET")) {
					mts.append("红包+");
				} else if (methods[i].equals("REFUND")) {
					mts.append("退款+");
				} else if (methods[i].equals("DLBPAY")) {
					mts.append("手机银行+");
				}
			}
		}

		// The trailing "+" is cut for display, so "现金+刷卡+" shows as "现金+刷卡"; no known method shows
		// "- -".
		if (mts.toString().length() > 0)// 去+号
			orderPaywayText
					.setText(mts.toString().endsWith("+") ? mts.toString()
							.substring(0, mts.toString().length() - 1) : mts
							.toString());
		else
			orderPaywayText.setText("- -");

		String methodname = mts.toString();
		String methodLabel;
		// The same label without its last character, or "- -"; the button rules below test it with
		// contains and equals.
		if (methodname.length() > 0) {
			methodLabel = methodname.substring(0, methodname.length() - 1);
		} else
			methodLabel = "- -";

		// The customer block is hidden when there is no phone number.
		if(order.getCustomerPhone() == null || order.getCustomerPhone().equals("")){
			information.setVisibility(View.GONE);
		}

		// The status becomes its display text here, and every check below compares against these
		// display strings, so the two must change together.
		String status = order.getStatus();
		if (status.equals("SUCCESS")) {
			status = "支付成功";
		} else if (status.equals("INIT")) {
			status = "未支付";
		} else if (status.equals("REFUND")) {
			status = "已退款";
		} else if (status.equals("PAYING")) {
			status = "支付中";
		} else if (status.equals("CANCEL")) {
			status = "交易关闭";
		} else if (status.equals("CLOSE")) {
			status = "交易关闭";
		}
		// SALES, CARD and TICKET receipts follow one set of refund rules and all other receipts
		// another; a disabled button gets no listener.
		if (order.getReceiptNo().equals("SALES")
				| order.getReceiptNo().equals("CARD")
				| order.getReceiptNo().equals("TICKET")) {
			if (order.getReceiptNo().equals("SALES")
					&& status.equals("支付成功"))
			{

				// A paid SALES order can be refunded with autoLogin set, or without it unless it
				// was paid by bank card.
				if (ApiFacade.autoLogin) {
					refundButton.setText("");
					refundButton.setEnabled(true);
					refundButton.setOnClickListener(new RefundClickListener(
							order));
				} else {
					if (order.getPayMethod().contains("BANKCARD")) {
						refundButton.setText("");
						refundButton.setEnabled(false);
					} else {
						refundButton.setText("");
						refundButton.setEnabled(true);
						refundButton.setOnClickListener(new RefundClickListener(
								order));
					}
				}

			} else if (status.equals("未支付"))
			{
				// Unpaid orders paid through mobile banking, or with autoLogin set, or not paid by
				// bank card, get an enabled refund button.
				if (methodLabel.contains("手机银行"))
				{
					refundButton.setEnabled(true);
					refundButton.setText("");
					refundButton.setOnClickListener(new RefundClickListener(
							order));
				} else if (ApiFacade.autoLogin) {
					refundButton.setEnabled(true);
					refundButton.setText("");
					refundButton.setOnClickListener(new RefundClickListener(
							order));
				} else if (order.getPayMethod().contains("BANKCARD")) {
					refundButton.setText("");
					refundButton.setEnabled(false);
				} else {
					refundButton.setEnabled(true);
					refundButton.setText("");
					refundButton.setOnClickListener(new RefundClickListener(
							order));
				}
			}

			else if ((order.getReceiptNo().equals("CARD") | order
					.getReceiptNo().equals("TICKET"))
					&& status.equals("支付成功"))
			{
				refundButton.setText("");
				refundButton.setEnabled(true);
				refundButton.setOnClickListener(new RefundClickListener(order));
			} else {
				refundButton.setText("- -");
				refundButton.setEnabled(false);
			}
		}

		else {

			// For other receipt types a paid order cannot be refunded from here; only unpaid ones
			// can, under the same autoLogin and bank-card rule.
			if (status.equals("支付成功"))
				{
				refundButton.setText("");
				refundButton.setEnabled(false);
			} else if (status.equals("未支付")) {
				if (ApiFacade.autoLogin) {
					refundButton.setEnabled(true);
					refundButton.setText("");
					refundButton.setOnClickListener(new RefundClickListener(
							order));
				} else {
					if (order.getPayMethod().contains("BANKCARD")) {
						refundButton.setText("");
						refundButton.setEnabled(false);
					} else {
						refundButton.setEnabled(true);
						refundButton.setText("");
						refundButton.setOnClickListener(new RefundClickListener(
								order));
					}
				}

			} else {
				refundButton.setText("- -");
				refundButton.setEnabled(false);
			}

		}

		// The cancel button starts disabled; it is enabled only for a paid mobile-bank order when
		// ApiFacade.isDebug is set, for a paid pocket order (to reprint), and for a paid order on
		// the today filter with autoLogin set.
		cancelButton.setEnabled(false);
		if (order.isPaid()) {
			cancelButton.setText("");
		} else {

			// The checks run in order, so a cash order stops at "- -" before the mobile-bank or
			// status checks apply.
			if (methodLabel.contains("现金")) {
				cancelButton.setText("- -");

			} else if (methodLabel.contains("手机银行")) {
				Log.d("", "MSystem.openTdCode====="
						+ ApiFacade.isDebug);

				if (ApiFacade.isDebug) {

					if (status.equals("支付成功")) {

						cancelButton.setEnabled(true);
						cancelButton.setText("");
						cancelButton.setOnClickListener(new RefundClickListener(
								order));
					} else {
						cancelButton.setEnabled(false);
						cancelButton.setText("");
					}

				} else {
					cancelButton.setText("");
				}

			} else if (status.equals("未支付")) {
				cancelButton.setText("- -");
			} else if (status.equals("撤销")) {
				cancelButton.setText("- -");
			} else if (status.equals("交易关闭")) {
				cancelButton.setText("- -");
			} else if ((order.getReceiptNo().equals("CARD") | order
					.getReceiptNo().equals("TICKET"))
					&& status.equals("支付成功")) {

				cancelButton.setEnabled(true);
				cancelButton.setText("");
				// Pocket orders reprint through the server's printTicket; success gives the
				// message 12 toast and failure the error dialog.
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showProgress(12);
						new Thread(new Runnable() {
							@Override
							public void run() {
								ApiResponse mResult = ApiFacade.printTicket(order.getId());
								if (mResult != null && mResult.isSuccess()) {
									handler.sendEmptyMessage(12);
								} else if (mResult != null) {
									handler.obtainMessage(0,
											mResult.getErrorMsg())
											.sendToTarget();
								}
							}
						}).start();
					}
				});
			} else if (methodLabel.equals("- -")) {
				cancelButton.setText("- -");
			}

			else if (dayRange.equals("1")
					&& status.equals("支付成功")) {
				if (ApiFacade.autoLogin) {
					cancelButton.setEnabled(true);
					cancelButton.setText("");
					cancelButton.setOnClickListener(new RefundClickListener(
							order));
				} else {
					cancelButton.setEnabled(false);
					cancelButton.setText("");
				}
			}

			else
				cancelButton.setText("- -");
		}

		orderStatusText.setText(status);

		ScrollView sv = (ScrollView) view.findViewById(R.id.scrollview);

		detailDialog.setCanceledOnTouchOutside(false);
		detailDialog.show();
		// Height is 79% of screens taller than 480 px and 85% otherwise: 800 px gives 632, 480 px
		// gives 408.
		detailDialog.setContentView(view);
		detailDialog
				.getWindow()
				.setLayout(
						(int) (display.getWidth() * 0.95),
						(int) (display.getHeight() > 480 ? display.getHeight() * 0.79
								: display.getHeight() * 0.85));

		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the list only when the dialog came from the refresh path that set
				// waitingPayInfo.
				detailDialog.cancel();
				if (waitingPayInfo)
					resetList();
			}
		});

	}

	/**
	 * Asks the server to refund the bank-card order in pendingOrderNumber; success or error 7006
	 * posts message 28, error 7012 posts 26, which starts the password-guarded refund through the
	 * POS device.
	 */
	public void requestCardRefund() {
		showProgress(10);
        new Thread(new Runnable() {
            @Override
            public void run() {
            	ApiResponse mResult = ApiFacade.refundOrder(pendingOrderNumber);
                if (mResult != null && mResult.isSuccess()) {
                    handler.sendEmptyMessage(28);
                }
                else if(mResult != null){
                	if(mResult.getErrorCode().equals("7006")){
                		handler.sendEmptyMessage(28);
                	}
                	else if(mResult.getErrorCode().equals("7012")){
                		handler.sendEmptyMessage(26);
                	}else{
                		handler.obtainMessage(0, mResult.getErrorMsg()).sendToTarget();
                	}
                }
            }
        }).start();

	}

	/**
	 * Read only by showPaymentResubmitDialog to choose between its two layouts.
	 */
	int redCount = 0;// 红包充值数量

	/**
	 * Shows the manager password dialog; a correct password leads to message 22 or 23 depending on
	 * settling.
	 */
	private void showManagerPwdDialog(int type) {

		View view = getLayoutInflater().inflate(R.layout.dialog_login, null);

		((TextView) view.findViewById(R.id.txt_login_name))
				.setText("请输入店长密码：");

		// 1.弹出软键盘的关键代码
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				((InputMethodManager) getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE))// 获取输入法管理对象
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}

		}, 300);

		// Kept in a field so message 21 can clear it and show the tries left as its hint.
		loginPwdEdit = (EditText) view.findViewById(R.id.edit_login_pwd);
		Button loginButton = (Button) view.findViewById(R.id.btn_login);
		loginButton.setText("");
		final AlertDialog dialog = new AlertDialog.Builder(OrderActivity.this)
				.create();
		// 构建密码登录dialog
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inputPwd = loginPwdEdit.getText().toString();
				// An empty password is refused locally with a toast and never sent.
				if ("".equals(inputPwd)) {
					Toast.makeText(OrderActivity.this, "密码不能为空", Toast.LENGTH_LONG)
							.show();
				} else {
					verifyPassword(dialog, inputPwd);
				}
			}

		});
		((Button) view.findViewById(R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.setContentView(view);
		// AlertDialog windows carry FLAG_ALT_FOCUSABLE_IM by default, which stops the EditText
		// from getting the keyboard; clearing it lets the password be typed.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setLayout(
				(int) (display.getWidth() * 0.9),
				WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Checks the manager password on a worker thread; success goes to message 22 or 23 and closes
	 * the dialog, while a null response shows the network error.
	 */
	public void verifyPassword(final AlertDialog dialog, final String loginPwd) {
		new Thread() {
			public void run() {
				showProgress(9);
				ApiResponse mResult = ApiFacade.checkManagerPassword(loginPwd);
				if (mResult != null && mResult.isSuccess()) {
					if (settling)
						handler.sendEmptyMessage(22);
					else
						handler.sendEmptyMessage(23);
					dialog.dismiss();
				} else if (mResult == null) {
					handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
				} else {
					// Error 7074 freezes refunds once pwdAttempts reaches 3 and closes the dialog;
					// below that, message 21 clears the field and shows the tries left.
					if (mResult.errorCode.equals("7074")) {
						if (pwdAttempts >= 3) {
							dialog.dismiss();
							handler.obtainMessage(0, "账号退款功能冻结")
									.sendToTarget();
						} else
							handler.sendEmptyMessage(21);
					} else {
						handler.obtainMessage(0, mResult.getErrorMsg())
								.sendToTarget();
					}
				}
			}
		}.start();
	}

	/**
	 * Sends a refund for payAmount to the POS device, built from payTradeNo and the terminal and
	 * merchant numbers.
	 */
	public void sendRefundToPos() {
		printMode = 3;
		byte[] packet = CommonUtil.parseHexString(PosConstants.buildPacketWithMac(
				CommonUtil.formatAmountField(String.format("%.2f",
						Double.valueOf(Double.parseDouble(payAmount)))),
				17, paymentApp.getTerminalNo(), paymentApp.getMerchantNo(),
				payTradeNo));
		// 发送指令
		new PosThread(3, packet, null, null).start();

	}

	/**
	 * Refunds pendingOrderNumber on the server; success posts message 4, which reloads the list,
	 * disables the refund button and closes the detail dialog.
	 */
	public void requestRefund() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				showProgress(10);
				ApiResponse mResult = ApiFacade.refundOrder(pendingOrderNumber);
				if (mResult != null && mResult.isSuccess()) {
					handler.sendEmptyMessage(4);
				} else {
					handler.obtainMessage(0, mResult != null ? mResult.getErrorMsg()
							: getString(R.string.network_fail)).sendToTarget();
				}
			}

		}).start();
	}

	/**
	 * Set by message 32's success path; message 1 consumes it and posts message 10, which reopens
	 * the details of cancelOrderId after the reload.
	 */
	Boolean showDetailAfterReload = false;

	/**
	 * Empties and reloads the list like onResume, with the same 1000 ms throttle, but without
	 * re-reading the intent or the cache.
	 */
	private void resetList() {
		orders.clear();
		if (dayRange != null && dayRange.equals("")) {
			dayRange = "1";
		}
		if (searchEdit != null) {
			searchEdit.setText("");
		}

		pageNo = 1;
		canLoadMore = true;
		orderAdapter.updateOrders(new ArrayList<Order>());
		orderAdapter.notifyDataSetChanged();
		// 初始化刷新时间
		if (lastRefreshTime == 0) {
			lastRefreshTime = System.currentTimeMillis();
			loadNextPage();
		}
		// 两次刷新间隔小于1秒，则不刷新
		else if (System.currentTimeMillis() - lastRefreshTime <= 1000)
			Log.i("currentTimeMillis", "");
		else {
			loadNextPage();
			lastRefreshTime = System.currentTimeMillis();
		}
	}

	/**
	 * Counts payment resubmissions for message 24; 1314 marks that the user chose not to retry.
	 */
	int pollCount = 0;

	/**
	 * Created on the main thread as a field, so it runs there; every worker thread above reports
	 * through it.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 隐藏网络进度条
			hideProgress();
			switch (msg.what) {
			case 0:
				hideProgress();
				DialogUtils.showErrorDialog(OrderActivity.this,
						msg.obj.toString());
				break;
			// Appends the page, hands the adapter a copy and, on page 1, opens the detail of an
			// order_id passed in the intent.
			case 1:// 停止刷新
				keyword = "";
				if (showDetailAfterReload) {

					showDetailAfterReload = false;
					handler.sendEmptyMessage(10);

				}
				if (msg.obj != null)
					orders.addAll((List<Order>) msg.obj);
				orderAdapter.updateOrders(new ArrayList<Order>(orders));
				orderAdapter.notifyDataSetChanged();
				if (pageNo == 1) {
					Intent i = getIntent();
					String orderId = i.getStringExtra("order_id");
					if (orderId != null) {

						waitingPayInfo = false;
						queryPayInfo(orderId, "DLBPAY");
						// The extra is removed so later page-1 loads do not open the same order
						// again.
						i.removeExtra("order_id");
					}
				}

				break;
			case 2:// 显示详细信息

				// Any older detail dialog is closed before a new one is built for payInfo.
				if (detailDialog != null)
					detailDialog.dismiss();
				hideProgress();

				// A failure while rendering is logged with the order instead of stopping the
				// activity.
				try {
					showOrderDetail(payInfo);
				} catch (Exception ex) {
					Log.e("",
							"Show Pay detail Error,orderInfo:"
									+ (payInfo == null ? "orderDetail is null"
									: payInfo.toString()));
				}
				break;
			case 3:
				hideProgress();
				// Only the log-in message gets an error dialog; every case gets the toast.
				if ("请登录后继续操作".equals(msg.obj.toString())) {
					DialogUtils.showErrorDialog(OrderActivity.this,
							msg.obj.toString());
				}
				Toast.makeText(OrderActivity.this, "", Toast.LENGTH_LONG).show();
				break;
			case 4:
				resetList();
				refundButton.setEnabled(false);
				detailDialog.dismiss();
				Toast.makeText(OrderActivity.this, "", Toast.LENGTH_LONG).show();
				break;
			case 5:// 提示已经是最末页
				Toast.makeText(OrderActivity.this, "已经是最后一页数据", Toast.LENGTH_LONG)
						.show();
				break;
			case 6:
				// A dialog shown on a finishing activity fails for lack of a window, so nothing is
				// shown then.
				if (!isFinishing()) {
					final AlertDialog err6 = new AlertDialog.Builder(OrderActivity.this)
							.create();
					err6.show();
					Window win6 = err6.getWindow();
					win6.setContentView(R.layout.dialog_err);
					TextView codeText6 = (TextView) win6
							.findViewById(R.id.tv_title);
					TextView msgText6 = (TextView) win6
							.findViewById(R.id.tv_content);
					codeText6.setText("");
					if (msg.obj != null)
						msgText6.setText(String.valueOf(msg.obj));
					else
						msgText6.setText("");
					((Button) win6.findViewById(R.id.btn_ok)).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									err6.dismiss();
								}
							});
				}
				break;
			case 7:
				resetList();
				break;
			case 8:
				detailDialog.dismiss();
				break;
			case 9:
				// Print counters restart for the new ticket, which is printed only if
				// bluetoothReady is set.
				detailDialog.dismiss();
				printCount = 0;
				imagePrintCount = 0;
				if (bluetoothReady)
					printOrder("", currentOrder);
				break;
			case 10:
				// Reopens the details of the order recorded by the cancel or resubmit paths.
				queryPayInfo(cancelOrderId, "");
				break;
			case 11:
				if (msg.obj != null)
					orders.addAll((List<Order>) msg.obj);
				orderAdapter.updateOrders(new ArrayList<Order>(orders));
				orderAdapter.notifyDataSetChanged();
				// Ends the pull-to-refresh animation after the page is bound.
				orderList.onRefreshComplete();
				break;
			case 12:
				Toast.makeText(OrderActivity.this, "传送器成功打印小票", Toast.LENGTH_LONG).show();
				break;
			case 13:
				orderList.onRefreshComplete();
				break;
			case 14: {
				hideProgress();
				final AlertDialog err14 = new AlertDialog.Builder(OrderActivity.this)
						.create();
				err14.show();
				Window win14 = err14.getWindow();
				win14.setContentView(R.layout.dialog_err);
				TextView codeText14 = (TextView) win14.findViewById(R.id.tv_title);
				TextView msgText14 = (TextView) win14
						.findViewById(R.id.tv_content);
				codeText14.setText("");
				msgText14.setText("");
				((Button) win14.findViewById(R.id.btn_ok)).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								err14.dismiss();
								// Reopens the settings fetch guard before retrying through message
								// 15.
								fetchingKey = true;
								handler.sendEmptyMessage(15);
							}
						});
				break;
			}
			case 15:
				refreshQrSettings();
				break;

			case 21:
				loginPwdEdit.setText("");
				loginPwdEdit.setHintTextColor(Color.rgb(104, 2, 2));
				// Shows the tries left in dark red, e.g. pwdAttempts 1 gives a hint of 2.
				loginPwdEdit.setHint("" + (3 - pwdAttempts) + "");

				break;

			case 22:
				sendRefundToPos();
				break;

			case 23:
				requestRefund();
				break;

			case 24:
				// A log-in error stops the retry loop and shows its dialog.
				if ("请登录后继续操作".equals(msg.obj.toString())) {
					DialogUtils.showErrorDialog(OrderActivity.this,
							msg.obj.toString());
					break;
				}
				// Failures at pollCount 0, 1 and 2 resubmit at once; the fourth asks the user;
				// after the user declines (1314) one more failure raises the count to 1315 and
				// nothing more is posted.
				if (pollCount < 3) {
					handler.sendEmptyMessage(32);
				} else if (pollCount != 1314) {// 1314表示用户选择不再重试
					showPaymentResubmitDialog();
				}
				pollCount++;
				break;

			case 25:
				resetList();
				break;

			// Sets up the POS refund: settling becomes true, the amount and trade number come from
			// selectedOrder, then the password dialog opens.
			case 26: {
				settling = true;
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-mm-dd");
				String date = "";

				try {
					date = simpleDateFormat.format(simpleDateFormat
							.parse(selectedOrder.getTime()));
					date.split("-");
					// The date is rebuilt from its second and third "-" parts, so a formatted
					// "yyyy-ab-cd" gives "abcd"; a parse failure leaves it empty.
					date = date.split("-")[1] + date.split("-")[2];
				} catch (ParseException e) {
					e.printStackTrace();
					date = "";
				}

				orderNumber = selectedOrder.getId();
				payAmount = selectedOrder.getBankName();// 银行卡金额
				Log.d("", "totalfee===BANKCARD=" + payAmount);
				// The trade number is orderType + orderNo + memo + the four-character date.
				payTradeNo = selectedOrder.getOrderType()
						+ selectedOrder.getOrderNo()
						+ selectedOrder.getMemo() + date;
				showManagerPwdDialog(1);
				break;
			}

			case 27:
				showPaymentResubmitDialog();
				break;

			case 28:
				onRevokeSuccess(R.string.revoke_success);
				break;

			case 31:
				Log.i("mResult", "");
				// The reversal check runs only if ensurePosReady reports the device ready.
				if (ensurePosReady()) {
					checkReversal(true);
				}
				break;

			case 32:
				showProgress(28);
				new Thread(new Runnable() {
					public void run() {
						// Resubmits the bank-card payment for cancelOrderId; success or error 7009
						// reloads the list through 25 and reopens the detail via
						// showDetailAfterReload, and other errors go to message 24.
						ApiResponse mResult = ApiFacade.submitPayment("bankcard",
								"", "", cancelOrderId, "", "", "", "", "");
						if (mResult != null && mResult.isSuccess()) {
							handler.sendEmptyMessage(25);
							showDetailAfterReload = true;

						} else if (mResult != null) {

							if (mResult.getErrorCode().equals("7009")) {
								handler.sendEmptyMessage(25);
								showDetailAfterReload = true;
							} else {
								handler.obtainMessage(24,
										mResult.getErrorMsg()).sendToTarget();
							}

						}

					}
				}).start();

				break;

			case 34:
				// Runs after a successful cancel: reload the list, disable refund on the dialog
				// just used, close it and confirm.
				resetList();
				refundButton.setText("");
				refundButton.setEnabled(false);
				detailDialog.dismiss();
				Toast.makeText(OrderActivity.this, "成功撤销订单", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Asks whether to resubmit the payment; it cannot be dismissed by touching outside, so one of
	 * its two buttons must be used.
	 */
	public void showPaymentResubmitDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(OrderActivity.this)
				.create();
		dialog.setCancelable(false);// 阻止点击边框dialog自动消失
		dialog.show();
		Window window = dialog.getWindow();

		// redCount, set from the 7020 or 7021 response, picks the layout: positive uses
		// dialog_submitted, zero dialog_redsubmitted.
		if (redCount > 0) {
			Log.i("redCount", "");
			window.setContentView(R.layout.dialog_submitted);
		} else {
			window.setContentView(R.layout.dialog_redsubmitted);

		}
		((Button) window.findViewById(R.id.btn_ok)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Retrying restarts the counter, so message 24 again allows three
						// automatic resubmits before asking.
						pollCount = 0;
						handler.sendEmptyMessage(32);
						dialog.dismiss();
					}
				});

		((Button) window.findViewById(R.id.btn_cancel)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Declining still submits once more, but with pollCount at 1314 a failure
						// neither retries nor asks again.
						pollCount = 1314;
						handler.sendEmptyMessage(32);
						dialog.dismiss();
					}
				});
	}
}
