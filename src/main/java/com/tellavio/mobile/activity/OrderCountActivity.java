/*
 * Shows order counts for a date range. On creation it fills both date fields with today, wires the
 * tab and date clicks, and starts a load for that range at once. loadData runs the API call on a
 * worker thread and reports back only through handler messages, so all view changes happen on the
 * main thread. The four range tabs and the two date pickers write the same start and end text
 * fields, and the search button reads them before loading. The first list result creates the
 * adapter; later results replace its data.
 */
package com.tellavio.mobile.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rennelio.pay.view.DateSelectDialog;
import com.rennelio.pay.zxing.DesKeyResult;
import com.tellavio.mobile.adapter.OrderCountAdapter;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.pos.util.CommonUtil;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.util.DateHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class OrderCountActivity extends ParentActivity implements View.OnClickListener {
	TextView titleText, todayText, startDateText, endDateText;
	ImageView backButton;
	View loadingView, todayLayout, yesterdayLayout, thisWeekLayout,
			preWeekLayout, dateLayout, todayLine, yesterdayLine, thisWeekLine,
			preWeekLine;
	ScrollView scrollView;
	Button searchButton;
	TextView shopNameText;
	ListView listView;
	SharedPreferences prefs;

	/**
	 * Message codes used by loadData and onClick: 0 carries a JSONArray for the list, 1 shows its
	 * String as progress text and schedules 2, which hides it, and 3 and 4 show and hide the
	 * loading overlay.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Reuses the existing adapter when one is set, so repeated searches only swap
				// data; only the first result scrolls the page back to the top.
				OrderCountAdapter adapter = (OrderCountAdapter) listView
						.getAdapter();
				if (adapter != null) {
					adapter.setData((JSONArray) msg.obj);
				} else {
					adapter = new OrderCountAdapter(appContext,
							(JSONArray) msg.obj);
					listView.setAdapter(adapter);
					scrollView.smoothScrollTo(0, 0);
				}
				break;
			case 1:
				showProgressText((String) msg.obj);
				// Keeps an error or validation message on screen for two seconds before message 2
				// removes it.
				handler.sendEmptyMessageDelayed(2, 2000);
				break;
			case 2:
				hideProgress();
				break;
			case 3:
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 4:
				loadingView.setVisibility(View.GONE);
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_count);
		// These preferences hold the shop number that loadData reads as the operator ID.
		prefs = getSharedPreferences(ApiFacade.prefsName, MODE_PRIVATE);
		initViews();
	};

	private void initViews() {
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setText("数据统计");
		View iv = (View) findViewById(R.id.title_iv_right);
		iv.setVisibility(View.GONE);
		backButton = (ImageView) findViewById(R.id.title_iv_left);
		backButton.setOnClickListener(this);

		loadingView = findViewById(R.id.vLoding);
		loadingView.setVisibility(View.GONE);

		// 获得时间标签
		todayText = (TextView) findViewById(R.id.tv_today);

		todayLine = (View) findViewById(R.id.bottom_line_today);
		yesterdayLine = (View) findViewById(R.id.bottom_line_yestoday);
		thisWeekLine = (View) findViewById(R.id.bottom_line_thisweek);
		preWeekLine = (View) findViewById(R.id.bottom_line_preweek);

		// 获得时间标签的父容器
		todayLayout = (View) findViewById(R.id.rl_today);
		todayLayout.setSelected(true);
		yesterdayLayout = (View) findViewById(R.id.rl_yestoday);
		thisWeekLayout = (View) findViewById(R.id.rl_thisweek);
		preWeekLayout = (View) findViewById(R.id.rl_preweek);
		dateLayout = (View) findViewById(R.id.ll_date_layout);

		// 监听父view的变化，改变子view的layout参数
		android.view.ViewTreeObserver vto = todayText.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int layoutWidth = dateLayout.getWidth();
				int todayWidth = todayText.getWidth();
				// Spreads four equal-width tabs across the row. With a 1000 px row and 160 px
				// tabs, each of the three gaps is (1000 - 640) / 3 = 120 px. That gap becomes the
				// left margin of the yesterday and this-week tabs, each placed right of its
				// neighbour.
				int blankSpace = (layoutWidth - todayWidth * 4) / 3;
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.rl_today);
				layoutParams.setMargins(blankSpace, 0, 0, 0);
				yesterdayLayout.setLayoutParams(layoutParams);
				layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.RIGHT_OF,
						R.id.rl_yestoday);
				layoutParams.setMargins(blankSpace, 0, 0, 0);
				thisWeekLayout.setLayoutParams(layoutParams);

				// Each underline is as wide as the today label and 2 dp high, and sits below its
				// own tab label.
				layoutParams = new LayoutParams(todayWidth,
						CommonUtil.dpToPx(OrderCountActivity.this, 2));
				layoutParams.addRule(RelativeLayout.BELOW, R.id.tv_today);
				todayLine.setLayoutParams(layoutParams);
				layoutParams = new LayoutParams(todayWidth,
						CommonUtil.dpToPx(OrderCountActivity.this, 2));
				layoutParams.addRule(RelativeLayout.BELOW, R.id.tv_yestoday);
				yesterdayLine.setLayoutParams(layoutParams);
				layoutParams = new LayoutParams(todayWidth,
						CommonUtil.dpToPx(OrderCountActivity.this, 2));
				layoutParams.addRule(RelativeLayout.BELOW, R.id.tv_thisweek);
				thisWeekLine.setLayoutParams(layoutParams);
				layoutParams = new LayoutParams(todayWidth,
						CommonUtil.dpToPx(OrderCountActivity.this, 2));
				layoutParams.addRule(RelativeLayout.BELOW, R.id.tv_preweek);
				preWeekLine.setLayoutParams(layoutParams);

				// Widths are only known after layout; removing the listener makes this sizing run
				// once instead of on every layout pass.
				todayText.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
			}
		});

		// 获得开始时间、结束时间标签
		startDateText = (TextView) findViewById(R.id.tv_start_dat);
		endDateText = (TextView) findViewById(R.id.tv_end_dat);
		// 设置日期默认值
		Calendar todayCalendar = Calendar.getInstance(Locale.CHINA);

		int year = todayCalendar.get(Calendar.YEAR);
		int month = todayCalendar.get(Calendar.MONTH);
		int day = todayCalendar.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based, so month index 2 becomes 3 and is padded to "03",
		// matching the yyyy-MM-dd form the other date code produces.
		month++;
		String date = year + "-" + (month < 10 ? "0" + month : month) + "-"
				+ (day < 10 ? "0" + day : day);
		startDateText.setText(date);
		endDateText.setText(date);

		// 查询按钮
		searchButton = (Button) findViewById(R.id.btn_search);

		// 查询用户名
		shopNameText = (TextView) findViewById(R.id.tv_shop_name);
		// The shop name label is filled from the session ID held in ApiFacade.
		shopNameText.setText(ApiFacade.sessionId);

		listView = (ListView) findViewById(R.id.lv_datas);

		setClickListeners(todayLayout, yesterdayLayout, thisWeekLayout,
				preWeekLayout, startDateText, endDateText, searchButton);

		// Starts the first query for today's range before the user touches anything.
		loadData(startDateText.getText().toString(), endDateText.getText()
				.toString());

		scrollView = (ScrollView) findViewById(R.id.sv_scroll);
	}

	private void loadData(final String startDate, final String endDate) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(3);

				DesKeyResult countResult = null;
				// When avatarUrl is empty, a DES key is fetched first, and on success its data is
				// stored in preferences under "desKey".
				if (ApiFacade.avatarUrl.equals("")) {
					DesKeyResult desKeyResult = ApiFacade.getDesKey();
					ApiFacade.avatarUrl = desKeyResult.getData();
					if (desKeyResult != null && desKeyResult.isSuccess()) {
						desKeyResult.getData();
						PreferenceUtil.putValue("desKey",
								desKeyResult.getData());
					}
				}
				ApiFacade.operatorId = null;
				if (ApiFacade.operatorId != null
						&& ApiFacade.operatorId.length() != 0) {
					countResult = ApiFacade.getQrCodeCount(
							ApiFacade.operatorId, startDate, endDate);
				} else {
					// The operator ID used for the count query is taken from the preferences entry
					// under shopNoKey on each load.
					ApiFacade.operatorId = prefs.getString(
							ApiFacade.shopNoKey, null);
					// With no stored shop number, the login flags and session fields are cleared
					// and the screen is closed on the UI thread. countResult stays null, so only
					// message 4 follows.
					if (ApiFacade.operatorId == null) {
						handler.sendEmptyMessage(4);
						LoginActivity.loggedIn = false;
						OldUserActivity.homeOpened = false;
						ApiFacade.operatorId = "";
						ApiFacade.sessionId = "";
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onBackPressed();
							}
						});
					} else {
						countResult = ApiFacade.getQrCodeCount(
								ApiFacade.operatorId, startDate, endDate);
					}
				}

				// Every path ends by sending 4 to hide the loading overlay. A success sends the
				// parsed array as message 0, a failed result sends the server message as 1, and
				// unparsable data is only logged.
				if (countResult != null) {
					if (countResult.isSuccess()) {
						JSONArray jsonArray;
						try {
							jsonArray = new JSONArray(countResult.getData());
							handler.sendEmptyMessage(4);
							Message msg = Message.obtain(handler, 0);
							msg.obj = jsonArray;
							msg.sendToTarget();
						} catch (JSONException e) {
							Log.e("tellavio_log", e.getMessage());
							handler.sendEmptyMessage(4);
						}
					} else {
						Message msg = Message.obtain(handler, 1);
						msg.obj = countResult.getMessage();
						msg.sendToTarget();

						handler.sendEmptyMessage(4);
					}
				} else {
					handler.sendEmptyMessage(4);
				}
			}
		}).start();

	}

	/**
	 * Registers this activity as the click handler of each passed view; onClick then dispatches on
	 * the view ID.
	 */
	private void setClickListeners(View... views) {
		for (int i = 0; i < views.length; i++) {
			View itemView = views[i];
			itemView.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_today: {
			selectTab(todayLayout);
			setDateRange(R.id.rl_today);
			break;
		}
		case R.id.rl_yestoday: {
			selectTab(yesterdayLayout);
			setDateRange(R.id.rl_yestoday);
			break;
		}
		case R.id.rl_thisweek: {
			selectTab(thisWeekLayout);
			setDateRange(R.id.rl_thisweek);
			break;
		}
		case R.id.rl_preweek: {
			selectTab(preWeekLayout);
			setDateRange(R.id.rl_preweek);
			break;
		}
		case R.id.tv_start_dat:
		case R.id.tv_end_dat: {
			selectDate(v.getId());
			break;
		}
		case R.id.btn_search: {
			String startDate = startDateText.getText().toString();
			String endDate = endDateText.getText().toString();
			DateHelper dateHelp = new DateHelper();
			// Validates the range before querying. A negative span is rejected as a start after
			// the end, and a span over 31 days is rejected. So a same-day range (span 0) up to a
			// 31-day span goes to loadData. Both messages go through handler code 1 and show for
			// two seconds.
			long timeSpans = dateHelp.daysBetween(endDate, startDate);
			// 允许查询时间范围
			if (timeSpans < 0) {
				Message msg = Message.obtain(handler, 1);
				msg.obj = "起始日期不能晚于结束日期！";
				msg.sendToTarget();
			} else if (timeSpans > 31) {
				Message msg = Message.obtain(handler, 1);
				msg.obj = "最长支持31天查询";
				msg.sendToTarget();
			} else {
				loadData(startDate, endDate);
			}
			break;
		}
		case R.id.title_iv_left:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Clicking the tab that is already selected leaves the selection unchanged, while setDateRange
	 * still resets both dates.
	 */
	private void selectTab(View selectView) {
		if (!selectView.isSelected()) {
			clearTabSelection();
			selectView.setSelected(true);
		}
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void selectDate(final int viewId) {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// The picker's month is zero-based. The result is formatted like the initial dates
				// so both fields keep one format for DateHelper.
				monthOfYear++;
				String selectDat = year
						+ "-"
						+ (monthOfYear < 10 ? "0" + monthOfYear : monthOfYear)
						+ "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth); // 所选择的日期

				// A manual pick that changes a field clears all tab highlights, since the range no
				// longer matches a preset.
				switch (viewId) {
				case R.id.tv_start_dat: {
					if (!startDateText.getText().equals(selectDat)) {
						startDateText.setText(selectDat);
						clearTabSelection();
					} else {
						Log.i("tellavio_log", "不用修改tvStartdate......");
					}
					break;
				}
				case R.id.tv_end_dat: {
					if (!endDateText.getText().equals(selectDat)) {
						endDateText.setText(selectDat);
						clearTabSelection();
					} else {
						Log.i("tellavio_log", "不用修改tvEnddate......");
					}
					break;
				}
				default:
					break;
				}
			}
		};
		// The picker always opens on today's date, whatever the field currently holds.
		Calendar todayCalendar = Calendar.getInstance(Locale.CHINA);
		int year, month, day;
		year = todayCalendar.get(Calendar.YEAR);
		month = todayCalendar.get(Calendar.MONTH);
		day = todayCalendar.get(Calendar.DAY_OF_MONTH);

		// On Honeycomb and later the dialog uses the Holo light theme; both paths cap the
		// selectable date the same way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			DateSelectDialog dialog = new DateSelectDialog(this,
					DatePickerDialog.THEME_HOLO_LIGHT,
					listener, year, month, day);
			limitMaxDate(dialog);
			dialog.show();
		} else {
			DateSelectDialog dialog = new DateSelectDialog(this,
					listener, year, month, day);
			limitMaxDate(dialog);
			dialog.show();
		}
	}

	@SuppressLint("NewApi")
	private void limitMaxDate(DateSelectDialog dialog) {
		// Caps the picker at today, taken by parsing DateHelper's today string back into a Date,
		// so later days cannot be chosen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			DateHelper dateHelp = new DateHelper();
			String nowDateStr = dateHelp.getToday();
			Date customizeDate = dateHelp.parseDate(nowDateStr);
			dialog.getDatePicker().setMaxDate((customizeDate).getTime());
		}
	}

	/**
	 * 清除所有时间标签的选中状态
	 */
	private void clearTabSelection() {
		todayLayout.setSelected(false);
		yesterdayLayout.setSelected(false);
		thisWeekLayout.setSelected(false);
		preWeekLayout.setSelected(false);
	}

	/**
	 * 根据选择的日期范围，设置起始日期、结束日期
	 */
	private void setDateRange(int viewId) {
		// Each preset writes both fields: this week runs from its start to today, and last week
		// from its start to its end. Tab clicks only set the dates; the search button must still
		// be pressed to query them.
		DateHelper dateHelp = new DateHelper();
		switch (viewId) {
		case R.id.rl_today: {
			startDateText.setText(dateHelp.getToday());
			endDateText.setText(dateHelp.getToday());
			break;
		}
		case R.id.rl_yestoday: {
			startDateText.setText(dateHelp.getYesterday());
			endDateText.setText(dateHelp.getYesterday());
			break;
		}
		case R.id.rl_thisweek: {
			startDateText.setText(dateHelp.getThisWeekStart());
			endDateText.setText(dateHelp.getToday());
			break;
		}
		case R.id.rl_preweek: {
			startDateText.setText(dateHelp.getLastWeekStart());
			endDateText.setText(dateHelp.getLastWeekEnd());
			break;
		}
		default:
			break;
		}

	}
}
