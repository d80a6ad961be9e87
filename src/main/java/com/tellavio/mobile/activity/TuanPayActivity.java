/*
 * Lists group-buy orders found by a search keyword, page by page, and lets the user confirm
 * payment or refund each one. A search runs reload, which bumps searchNo, clears the lists and
 * calls loadNextPage. That method's worker thread fetches one page and posts it to handler, which
 * runs on the main thread, appends the page to orderList and hands the adapter a fresh copy.
 * Scrolling to the last row fetches the next page while hasMore is set. Pay and refund threads
 * store selectedIndex and report through handler messages 2, 3 and 4, and a refund reloads from
 * page 1.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.Cashier;
import com.tellavio.mobile.util.AsyncImageLoader;
import com.tellavio.mobile.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录，团购支付页面
 */
public class TuanPayActivity extends ParentActivity implements View.OnClickListener {
	/**
	 * Only the activity-level loaders (reload, loadNextPage) and the detail click
	 * read orderList directly. The adapter draws from its own copy, set at message 1.
	 */
	private ListView orderListView;
	// 数据集合
	private List<Cashier> orderList = new ArrayList<Cashier>();
	private OrderListAdapter orderAdapter;
	/**
	 * Page number of the latest request; reload sets it to 1, a loader raises it by one before
	 * fetching a later page and lowers it again when that fetch fails.
	 */
	private int pageIndex = 0;
	/** Counts the searches, so that a page a loader fetched for an earlier one is dropped. */
	private int searchNo = 0;
	/**
	 * Gate for loadNextPage: cleared as soon as a loader starts, so scroll events during the
	 * request start no second one, and written again from the reply.
	 */
	private Boolean hasMore = true;

	private AsyncImageLoader imageLoader;
	/**
	 * Row last bound by getView, read only inside that same call.
	 */
	private Cashier currentItem;
	private ImageView titleLeftIcon;
	private ImageView titleRightIcon;
	private TextView titleText;
	private EditText searchEditText;
	private TextView totalCountView;
	private Button searchButton;
	private String searchKeyword = "";
	/**
	 * Row a pay or refund thread acted on; message 2 marks this row of orderList as paid.
	 */
	private int selectedIndex;
	private String listType = "";// 1 团购订单 ,2 团购支付
	/**
	 * Static, so it belongs to the class rather than this screen; a search resets it to the empty
	 * string and message 1 shows an empty value as 0.
	 */
	public static String totalCount = new String("");

	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the framework refuses the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tuan_pay);
		activities.add(this);
		titleLeftIcon = (ImageView) findViewById(R.id.title_iv_left);
		titleRightIcon = (ImageView) findViewById(R.id.title_iv_right);
		titleRightIcon.setImageResource(R.drawable.title_search);
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleRightIcon.setVisibility(View.GONE);
		titleLeftIcon.setOnClickListener(this);
		titleRightIcon.setOnClickListener(this);

		// 取得团购类型
		listType = this.getIntent().getStringExtra("which");
		// Any value other than 2 gets the records title; getView draws buttons only for the values
		// 1 and 2.
		if (listType.equals("2"))
			titleText.setText("团单支付");
		else
			titleText.setText("团单记录");

		searchEditText = (EditText) findViewById(R.id.search_content);
		if (null != searchEditText) {
			searchEditText.setText("");
		}
		searchEditText.setFocusable(true);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		Log.d("devuser", "imm.isActive()====" + imm.isActive());
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		searchButton = (Button) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(this);
		totalCountView = (TextView) findViewById(R.id.txt_totalCount);

		orderListView = (ListView) findViewById(R.id.order_list);
		// Both lists are empty here, and the scroll listener needs at least one row to load, so
		// the screen stays empty until the first search.
		orderAdapter = new OrderListAdapter(TuanPayActivity.this,
				orderList, orderListView);
		orderListView.setAdapter(orderAdapter);
		// 绑定滚动监听器
		orderListView.setOnScrollListener(scrollListener);
		// 为列表绑定监听器
		orderListView.setOnItemClickListener(itemClickListener);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.btn_search:
			// Cleared before each search; message 1 turns a still-empty value into 0.
			totalCount = new String();
			Log.d("MResult", " click ======" + totalCount);
			searchKeyword = searchEditText.getText().toString();

			// An empty keyword stops here, so the list keeps the rows of the previous search.
			if (searchKeyword.equals("")) {
				Toast.makeText(this, "查找内容不能为空，请输入订单号或会员手机号",
						Toast.LENGTH_LONG).show();
				return;
			}
			reload();
			break;
		default:
			break;
		}
	}

	/**
	 * Created on the main thread during field setup, so every result the worker threads send is
	 * applied there; msg.what selects the case.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for every message, including the scroll-idle refresh; some cases call it again.
			hideProgress();
			switch (msg.what) {

			case 0:
				hideProgress();
				DialogUtils.showErrorDialog(TuanPayActivity.this, msg.obj
						.toString());
				break;
			// Also sent with no page when scrolling stops; then it only redraws the count and
			// recopies orderList.
			case 1:
				// A loader's page joins orderList here, on this thread, unless a new search began.
				if (msg.obj != null && msg.arg1 == searchNo)
					orderList.addAll((List<Cashier>) msg.obj);
				Log.d("MResult", "totalcount ======" + totalCount);
				Log.d("MResult", "totalcount ======" + totalCount.toString());
				totalCountView.setVisibility(View.VISIBLE);

				if (totalCount != null && totalCount.equals("")) {
					totalCount = "0";
				}

				totalCountView.setText("共" + totalCount + "条记录");

				// A fresh copy each time, so the adapter never holds the list loaders append to;
				// the Cashier objects themselves are shared, so a status set through orderList
				// shows after notifyDataSetChanged.
				orderAdapter.updateOrders(new ArrayList<Cashier>(
						orderList));
				orderAdapter.notifyDataSetChanged();
				break;
			case 2:
				hideProgress();
				// Changing the row in orderList reaches the adapter because its copy holds the
				// same Cashier objects.
				orderList.get(selectedIndex).setPayStatus("1");
				orderAdapter.notifyDataSetChanged();
				Toast.makeText(TuanPayActivity.this, "支付成功，验证码已发送到用户手机",
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				hideProgress();
				System.out.println("errorcode=====" + msg.obj.toString());
				// Three error codes get their own toast; any other code, including the empty
				// string sent when no reply came, gets the generic failure toast.
				if (msg.obj.toString().equals("3011")) {
					Toast.makeText(TuanPayActivity.this, "支付失败，团购已过期",
							Toast.LENGTH_LONG).show();
				} else if (msg.obj.toString().equals("3013")) {
					Toast.makeText(TuanPayActivity.this, "操作失败，该订单已经退过款",
							Toast.LENGTH_LONG).show();
				} else if (msg.obj.toString().equals("3008")) {
					Toast.makeText(TuanPayActivity.this, "操作失败，该订单已经使用",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(TuanPayActivity.this, "支付失败，请稍后再试",
							Toast.LENGTH_LONG).show();
				}
				break;
			case 4:
				hideProgress();
				// A refund repeats the whole search from page 1 rather than patching one row.
				reload();
				Toast.makeText(TuanPayActivity.this, "退款成功", Toast.LENGTH_LONG)
						.show();
				break;

			case 5:
				Toast.makeText(TuanPayActivity.this, "已经是最后一页数据",
						Toast.LENGTH_LONG).show();
				break;
			case 6: // 获取错误
				// No dialog is opened once the activity is finishing.
				if (isFinishing()) break;
				final AlertDialog dialog = new AlertDialog.Builder(
						TuanPayActivity.this).create();
				dialog.show();

				Window window = dialog.getWindow();
				window.setContentView(R.layout.dialog_err);

				TextView err_title = (TextView) window
						.findViewById(R.id.tv_title);
				TextView err_content = (TextView) window
						.findViewById(R.id.tv_content);
				err_title.setText("温馨提示");
				err_content.setText("获取数据失败,请点击确定按钮刷新订单数据。");

				((Button) window.findViewById(R.id.btn_ok))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// OK leads to case 8, which repeats the search with the current
								// keyword.
								sendEmptyMessage(8);
							}
						});
				break;

			case 7:
				Toast.makeText(TuanPayActivity.this, "对不起，没有对应的订单信息",
						Toast.LENGTH_LONG).show();
				break;

			case 8: // 刷新数据
				reload();
				break;
			}
		}
	};
	/**
	 * Holder of the row getView is binding; loadImage reads this field for the placeholder, so it
	 * must run after getView has set it.
	 */
	private ViewHolder viewHolder = null;

	// 滚动监听器
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// A load starts only when the last row is visible and the list is not empty. The first
			// page therefore has to come from reload.
			if (totalItemCount > 0
					&& (firstVisibleItem + visibleItemCount >= totalItemCount)) {

				if (hasMore) {
					loadNextPage();
				}
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// The message carries no page, so this only recopies orderList into the adapter and
			// redraws the count.
			if (scrollState == SCROLL_STATE_IDLE) {
				handler.sendEmptyMessage(1);
			}
		}
	};

	/**
	 * Fetches the page after those already in orderList on a worker thread and reports through
	 * handler; message 1 carries the page tagged with the search number captured here.
	 */
	private void loadNextPage() {
		if (hasMore) {
			// Cleared at once so further onScroll calls start no second loader while this one
			// runs.
			hasMore = false;
			// Captured so the result can be compared with searchNo after a reload bumps it.
			final int search = searchNo;
			new Thread() {
				public void run() {

					showProgress(1);

					// This local shadows the field and defaults to false. A failed request
					// therefore leaves further loading off until reload sets the field
					// again.
					Boolean hasMore = false;
					// An empty list means page 1, as right after reload; otherwise the number
					// steps on, e.g. 2 becomes 3 for the third page.
					if (orderList.size() == 0) {
						// 初始化页码参数：1
						pageIndex = 1;
					} else
						pageIndex++;

					// The page comes into a list of its own. Message 1 adds it to orderList and
					// copies that into the adapter.
					List<Cashier> rows = new ArrayList<Cashier>();
					ApiResponse response = ApiFacade.listGroupBuyOrders(
							rows, searchKeyword, pageIndex, listType);
					// A newer search began: its paging state and messages are its own loader's.
					if (search != searchNo)
						return;
					if ((null != response) && (response.isSuccess())) {
						hasMore = response.hasMore();

						handler.obtainMessage(1, search, 0, rows).sendToTarget();

						// Message 5 only for a later page that is the last; an empty first page
						// sends 7 instead. Example: pageIndex 3 with hasMore false sends 5, while
						// pageIndex 1 with no rows sends 7.
						if (!hasMore && pageIndex > 1)
							handler.sendEmptyMessage(5);else if(pageIndex == 1 && rows.size() == 0)
								handler.sendEmptyMessage(7);

					} else {
						// No reply or 100000 opens the refresh dialog, 503 is treated as "no orders", and any
						// other code shows the server message.
						if (response == null || response.getErrorCode().equals("100000"))
							handler.sendEmptyMessage(6);
						else if (response.getErrorCode().equals("503"))
							handler.sendEmptyMessage(7);
						else
							handler.obtainMessage(0, response.getErrorMsg())
									.sendToTarget();
						// Undoes the increment, e.g. 3 back to 2, so the page number again matches
						// what orderList holds.
						if (orderList.size() == 0)
							pageIndex = 1;
						else
							pageIndex--;
					}
					// Written only after the reply, so onScroll stays blocked for the whole
					// request.
					TuanPayActivity.this.hasMore = hasMore;
				}
			}.start();
		}
	}

	// 订单数据适配器
	public class OrderListAdapter extends BaseAdapter {
		/**
		 * List getView reads: orderList at first, later the copies handed over by message 1 and
		 * reload.
		 */
		private List<Cashier> orders;
		// 视图容器
		private LayoutInflater inflater;
		private ListView listView;

		public OrderListAdapter(Activity context, List<Cashier> orders,
				ListView listView) {
			// 初始化
			this.orders = orders;
			this.inflater = LayoutInflater.from(context);
			// Also sets the activity's imageLoader, which loadImage uses.
			imageLoader = new AsyncImageLoader(context);
			this.listView = listView;
		}

		public void updateOrders(List<Cashier> orders) {
			this.orders = orders;
		}

		// 获取数据条数
		public int getCount() {
			System.out
					.println("-------orderList.size()---------" + orders.size());

			return orders.size();

		}

		/**
		 * Fixed values here; a row click looks its order up in orderList by position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses the holder of a recycled view or inflates a new one, fills image, title and
		 * prices, then picks a button or a status label from listType and the order's flags.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view that has no holder tag is inflated again like a new one.
			if (convertView == null || convertView.getTag() == null) {
				// 获得容器
				viewHolder = new ViewHolder();
				// 获得组件
				convertView = inflater.inflate(R.layout.list_item_tuan_pay,
						null);

				viewHolder.shopImage = ((ImageView) convertView
						.findViewById(R.id.shop_image));
				viewHolder.titleView = ((TextView) convertView
						.findViewById(R.id.shop_title));
				viewHolder.currentPriceView = (TextView) convertView
						.findViewById(R.id.current_price);
				viewHolder.oldPriceView = (TextView) convertView
						.findViewById(R.id.old_price);

				viewHolder.payButton = (Button) convertView
						.findViewById(R.id.btn_pay);

				viewHolder.expiryView = (TextView) convertView
						.findViewById(R.id.txt_expiredtime);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			currentItem = orders.get(position);
			// 设置图片
			String orderCode = currentItem.getOrderCode();
			String title = currentItem.getTitle();
			String imageUrl = currentItem.getImageUrl();
			String currentPrice = currentItem.getCurrentPrice();
			String oldPrice = currentItem.getOldPrice();

			String payStatus = currentItem.getPayStatus();

			String useStatus = currentItem.getUseStatus();
			String expiredFlag = currentItem.getExpiredFlag();
			String termiatedFlag = currentItem.getTerminatedFlag();
			String validFrom = currentItem.getValidFrom();
			String validTo = currentItem.getValidTo();
			// The order code tag lets the image callback find this row later, and miss it once the
			// view is recycled for another order.
			viewHolder.shopImage.setTag(orderCode);
			System.out.println("imageurl=====" + imageUrl);

			loadImage(position, imageUrl, orderCode);

			viewHolder.titleView.setText(title);

			viewHolder.currentPriceView.setText("￥" + currentPrice);

			viewHolder.oldPriceView.setText(" ￥" + oldPrice + " ");
			// Strike-through is set on every bind; the status branches below clear it by setting
			// only anti-aliasing, so a recycled view never keeps a stale line.
			viewHolder.oldPriceView.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

			// Hidden by default; only the expired branch of list type 1 shows the validity range.
			viewHolder.expiryView.setVisibility(View.GONE);
			// Type 2: payStatus 1 offers a refund, 0 offers payment, 2 hides the button and labels
			// the row refunded.
			if (listType != null && listType.equals("2")) {
				if (payStatus.equals("1")) {
					viewHolder.payButton.setVisibility(View.VISIBLE);
					viewHolder.payButton.setText("退款");
					viewHolder.payButton
							.setBackgroundResource(R.drawable.btn_orange_bg);

				} else if (payStatus.equals("0")) {
					viewHolder.payButton.setVisibility(View.VISIBLE);
					viewHolder.payButton.setText("确认支付");
					viewHolder.payButton
							.setBackgroundResource(R.drawable.btn_help);

				} else if (payStatus.equals("2")) {// 已退款
					viewHolder.payButton.setVisibility(View.INVISIBLE);
					viewHolder.payButton
							.setBackgroundResource(R.drawable.btn_help);
					viewHolder.oldPriceView.setText("已退款");
					viewHolder.oldPriceView.getPaint().setFlags(
							Paint.ANTI_ALIAS_FLAG);
				}
			} else if (listType != null && listType.equals("1")) {
				// Termination is checked first, then expiry, then payment and use; e.g. a row with
				// expiredFlag 1 and payStatus 0 shows the expired label and no pay button.
				if (termiatedFlag.equals("0")) {// 已终止
					viewHolder.payButton.setVisibility(View.INVISIBLE);
					viewHolder.oldPriceView.setText("已终止");
					viewHolder.oldPriceView.getPaint().setFlags(
							Paint.ANTI_ALIAS_FLAG);
				} else if (expiredFlag.equals("1")) {// 已过期
					viewHolder.payButton.setVisibility(View.INVISIBLE);
					viewHolder.oldPriceView.setText("已过期");
					viewHolder.oldPriceView.getPaint().setFlags(
							Paint.ANTI_ALIAS_FLAG);

					viewHolder.expiryView.setVisibility(View.VISIBLE);
					viewHolder.expiryView.setText("有效期：" + validFrom + "至"
							+ validTo);

				} else {

					if (payStatus.equals("1")) {
						if (useStatus.equals("0")) {// 未使用
							viewHolder.payButton.setVisibility(View.INVISIBLE);
							viewHolder.oldPriceView.setText("未使用");
							viewHolder.oldPriceView.getPaint().setFlags(
									Paint.ANTI_ALIAS_FLAG);

							// Shown again right after being hidden, so an unused paid order keeps
							// the refund button beside its label.
							viewHolder.payButton.setVisibility(View.VISIBLE);
							viewHolder.payButton.setText("退款");
							viewHolder.payButton
									.setBackgroundResource(R.drawable.btn_orange_bg);
						} else if (useStatus.equals("1")) {// 已使用
							viewHolder.payButton.setVisibility(View.INVISIBLE);
							viewHolder.oldPriceView.setText("已使用");
							viewHolder.oldPriceView.getPaint().setFlags(
									Paint.ANTI_ALIAS_FLAG);
						} else if (useStatus.equals("3")) {// 已经退款
							viewHolder.payButton.setVisibility(View.INVISIBLE);
							viewHolder.oldPriceView.setText("已退款");
							viewHolder.oldPriceView.getPaint().setFlags(
									Paint.ANTI_ALIAS_FLAG);
						}
					} else // 待支付
					{
						viewHolder.payButton.setVisibility(View.VISIBLE);
						viewHolder.payButton.setText("确认支付");
						viewHolder.payButton
								.setBackgroundResource(R.drawable.btn_help);
					}
				}
			}

			// A new listener on each bind carries this row's position, which PayClickListener
			// looks up in orderList.
			viewHolder.payButton.setOnClickListener(new PayClickListener(
					position));

			convertView.invalidate();

			return convertView;
		}

		// 加载图片
		private void loadImage(final int position, String imageUrl,
				final String id) {
			// 异步加载图片
			Drawable drawable = imageLoader.loadImage(position, id, imageUrl,
					"order.jpg", new AsyncImageLoader.Callback() {
						// The row is found by tag at load time, because the view bound when the
						// request began may now show another order.
						public void onImageLoaded(Drawable imageDrawable,
								int position) {
							// 获取imageView，设置图片
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(id);
							if (imageViewByTag != null) {
								imageViewByTag
										.setImageDrawable(imageDrawable);
							}
						}
					}, true);
			// 如果未下载成功,设置默认图片
			if (drawable == null) {
				// Uses the holder set by the calling getView, so this row shows the placeholder or
				// the drawable returned at once.
				viewHolder.shopImage
						.setImageResource(R.drawable.loading_small);
			} else
				viewHolder.shopImage.setImageDrawable(drawable);
		}
	}

	/**
	 * Views of one row, kept as its tag so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		private ImageView shopImage;

		private TextView titleView;
		private TextView currentPriceView;
		private TextView oldPriceView;
		private Button payButton;
		private TextView expiryView;
	}

	// 监听器
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view,
				final int position, long id) {
			System.out.println("itemClickListener-----------");

			Intent intent = new Intent(TuanPayActivity.this,
					BuyDetailsActivity.class);
			// Positions in orderList line up with the adapter's copy once message 1 has copied it.
			intent.putExtra("id", orderList.get(position).getId());
			startActivity(intent);

		}
	};

	/**
	 * Per-row button handler: payStatus 0 opens the pay confirmation, any other status goes
	 * straight to refund.
	 */
	public class PayClickListener implements View.OnClickListener {
		private int position;

		public PayClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btn_pay:

				if (orderList.get(position).getPayStatus().equals("0")) {
					showVerifyDialog(TuanPayActivity.this, position);
				} else {
					refundOrder(orderList.get(position).getOrderCode(), position);
				}
				break;

			}
		}
	}

	/**
	 * Shows the searched keyword as the phone number that gets the code; OK starts a thread that
	 * confirms payment for the row's order code and reports message 2 or 3.
	 */
	public void showVerifyDialog(final Activity activity, final int position) {
		final Dialog dialog = new Dialog(activity, R.style.dialog);

		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.pay_success_dialog);

		TextView warnning = (TextView) window.findViewById(R.id.txt_warnning);

		warnning.setText("验证码将下发到手机号：  " + searchKeyword);

		((Button) window.findViewById(R.id.btn_ok))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Thread() {
							public void run() {

								// Stored for case 2, which marks this row paid.
								selectedIndex = position;

								showProgress(1);
								ApiResponse response = ApiFacade
										.confirmGroupBuyPay(searchKeyword, orderList
												.get(position).getOrderCode());
								if (response != null && response.isSuccess()) {
									handler.sendEmptyMessage(2);
								} else {
									// Sends an empty code when no reply came, which case 3 shows
									// as the generic failure.
									handler
											.obtainMessage(3,
													response != null ? response.getErrorCode() : "")
											.sendToTarget();

								}

							}
						}.start();

						// Closed right after the thread starts, without waiting for the reply.
						dialog.dismiss();
					}

				});
		((Button) window.findViewById(R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
	}

	/**
	 * Refunds the order at index on a worker thread; success sends 4, which reloads the list, and
	 * failure sends 3 with the error code.
	 */
	private void refundOrder(final String orderCode, final int index) {
		new Thread() {
			public void run() {

				selectedIndex = index;
				showProgress(10);

				ApiResponse response = ApiFacade.refundGroupBuy(orderList
						.get(index).getOrderCode());

				if (response != null && response.isSuccess()) {
					handler.sendEmptyMessage(4);
				} else {

					handler.obtainMessage(3, response != null ? response.getErrorCode() : "")
							.sendToTarget();

				}

			}
		}.start();

	}

	/**
	 * The field hasMore must be true before loadNextPage, which returns at once otherwise. The
	 * adapter is emptied here too, so old rows vanish before page 1 arrives.
	 */
	private void reload() {
		// Bumped first so a loader still running for the old search drops its page and leaves the
		// paging state alone.
		searchNo++;
		orderList.clear();
		pageIndex = 1;
		hasMore = true;

		orderAdapter.updateOrders(new ArrayList<Cashier>());
		orderAdapter.notifyDataSetChanged();

		loadNextPage();
	}

}
