/*
 * Lets the user pick a date range and a set of shops, then opens StatisticsResultActivity with
 * that range. onCreate sets the range to six months ago through today and starts a background
 * thread that loads shops. The main-thread handler then fills the static shops list and checks
 * every row. Row 0 is a select-all toggle, and ShopCheckListener keeps its active flag and
 * checkedShopNos in step with rows 1 and up. Date pickers write the chosen dates into the start
 * and end fields, and the query button checks them with isRangeValid before launching. The static
 * shops and checkedShopNos lists are cleared when the screen is left through the home icon or the
 * back key.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.Shop;
import com.tellavio.mobile.util.DialogUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StatisticsPocketActivity extends ParentActivity implements
		View.OnClickListener {
	private Button startButton, endButton;
	private Button queryButton;
	private ImageView leftIcon;
	private ImageView rightIcon;
	private ListView listView;
	private TextView titleView;
	// 起始时间
	private int startYear, startMonth, startDay;
	// 截至时间
	private int endYear, endMonth, endDay;
	// 当前系统时间
	private Calendar calendar;
	private DateFormat dateFormat;
	// 起始时间
	private Date startDate;
	// 截止时间
	private Date endDate;
	/**
	 * Static, so it outlives this activity instance. It holds the shop numbers of checked rows 1
	 * and up, and row 0 never contributes one.
	 */
	public static List<String> checkedShopNos = new ArrayList<String>();
	// 当前选择的日期: 1 起始, 2 截止
	private int pickerMode = 0;

	// 店铺列表
	public static List<Shop> shops = new ArrayList<Shop>();
	/**
	 * loadShops runs before this is assigned, but the handler below handles its messages on the
	 * main thread only after onCreate returns, so the adapter exists by then.
	 */
	private ShopListAdapter shopAdapter;

	/**
	 * Created on the main thread, so messages from the loader thread are handled there. Message 0
	 * shows msg.obj as an error, 1 installs loaded shops, and 6 offers a retry that calls
	 * loadShops again when OK is pressed.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideProgress();
			switch (msg.what) {
			case 0:
				hideProgress();
				DialogUtils.showErrorDialog(StatisticsPocketActivity.this, msg.obj.toString());
				break;
			case 1:
				// The loaded shops replace any that the static list still holds from an earlier
				// screen. Index 0 is the select-all row. Only rows 1 and up contribute shop numbers.
				shops.clear();
				shops.addAll((List<Shop>) msg.obj);
				checkedShopNos.clear();
				for (int i = 1; i < shops.size(); i++) {
					shops.get(i).setActive(true);
					checkedShopNos.add(shops.get(i).getShopNumber());
				}
				shops.get(0).setActive(true);
				shopAdapter.notifyDataSetChanged();
				break;
			// Sent when the response carries error code "100000"; the dialog ignores the
			// response's message and shows fixed text.
			case 6:
				final AlertDialog dialog1 = new AlertDialog.Builder(
						StatisticsPocketActivity.this).create();
				dialog1.show();
				Window window = dialog1.getWindow();
				window.setContentView(R.layout.dialog_err);
				TextView title = (TextView) window
						.findViewById(R.id.tv_title);
				TextView content = (TextView) window
						.findViewById(R.id.tv_content);
				title.setText("温馨提示");
				content.setText("获取数据失败,请点击确定按钮重新加载数据。");
				((Button) window.findViewById(R.id.btn_ok))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog1.dismiss();
								loadShops();
							}
						});
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.statistics_pocket);
		activities.add(this);

		// This must be set before initPickerDates and sixMonthsAgo run, since both format and
		// parse with it.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		startButton = (Button) findViewById(R.id.btn_start_time);
		endButton = (Button) findViewById(R.id.btn_end_time);
		queryButton = (Button) findViewById(R.id.btn_query);

		startButton.setOnClickListener(this);
		endButton.setOnClickListener(this);
		queryButton.setOnClickListener(this);

		leftIcon = (ImageView) findViewById(R.id.title_iv_left);
		leftIcon.setImageResource(R.drawable.home);
		rightIcon = (ImageView) findViewById(R.id.title_iv_right);
		titleView = (TextView) findViewById(R.id.title_text_center);
		titleView.setText("数据统计");
		rightIcon.setImageResource(R.drawable.title_search);
		rightIcon.setVisibility(View.GONE);
		leftIcon.setOnClickListener(this);
		rightIcon.setOnClickListener(this);

		// Fills the picker fields: end is today and start is six months ago, with zero-based
		// months as DatePickerDialog expects.
		initPickerDates();

		try {
			// Parsing the yyyy-MM-dd string gives midnight of that day, while endDate keeps the
			// current time of day.
			startDate = dateFormat.parse(sixMonthsAgo());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		endDate = new Date();
		endButton.setText("到" + dateFormat.format(new Date()));
		startButton.setText("从" + sixMonthsAgo());
		loadShops();
		listView = (ListView) findViewById(R.id.listview);
		shopAdapter = new ShopListAdapter(this, shops);
		listView.setAdapter(shopAdapter);
	}

	/**
	 * Stores the current time in calendar, which onDateSet later uses to reset a rejected pick.
	 */
	public void initPickerDates() {
		// 获取当前系统时间
		calendar = Calendar.getInstance();
		endYear = calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH);
		endDay = calendar.get(Calendar.DATE);
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateFormat.parse(sixMonthsAgo()));
			startYear = cal.get(Calendar.YEAR);
			startMonth = cal.get(Calendar.MONTH);
			startDay = cal.get(Calendar.DATE);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void loadShops() {
		// The API call runs off the main thread, and results reach the UI only through handler
		// messages.
		Thread thread = new Thread() {
			@Override
			public void run() {
				showProgress(1);
				// The call fills a list of its own; message 1 puts it in shops on the main thread.
				List<Shop> loaded = new ArrayList<Shop>();
				ApiResponse response = ApiFacade.listShops(loaded);
				if (response != null && response.isSuccess()) {
					handler.obtainMessage(1, loaded).sendToTarget();
					Log.d("qiqi", "shopList.size=====" + loaded.size());
				} else if (response != null
						&& response.getErrorCode().equals("100000")) {
					Message msg = handler.obtainMessage(6,
							response.getErrorMsg());
					msg.sendToTarget();
				} else {
					Message msg = handler.obtainMessage(0,
							response != null ? response.getErrorMsg() : getString(R.string.network_fail));
					msg.sendToTarget();
				}
			}
		};
		thread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start_time:
			// pickerMode tells the shared dateSetListener which field to write. Android calls
			// onCreateDialog only the first time each id is shown, so later openings reuse that
			// dialog.
			pickerMode = 1;
			showDialog(1);
			break;
		case R.id.btn_end_time:
			pickerMode = 2;
			showDialog(2);
			break;
		case R.id.btn_query:
			Log.d("qiqi", "mCheckedList.size()===="
					+ checkedShopNos.size());
			if (startButton.getText().equals("")) {
				Toast.makeText(this, "开始时间不能为空", Toast.LENGTH_LONG).show();
			} else if (endButton.getText().equals("")) {
				Toast.makeText(this, "截止时间不能为空", Toast.LENGTH_LONG).show();
			} else if (checkedShopNos.size() == 0) {
				Toast.makeText(this, "请勾选需要查询的店铺", Toast.LENGTH_LONG).show();
			} else if (isRangeValid(dateFormat.format(startDate),
					dateFormat.format(endDate))) {
				Intent intent = new Intent(this, StatisticsResultActivity.class);
				// Only the two dates go in the extras; the shop selection stays in the static
				// checkedShopNos.
				intent.putExtra("startTime", dateFormat.format(startDate));
				intent.putExtra("endTime", dateFormat.format(endDate));
				startActivity(intent);
			} else {
				Toast.makeText(this, "只能查询间隔6个月以内的数据", Toast.LENGTH_LONG)
						.show();
			}

			break;
		case R.id.title_iv_left:
			// finish does not stop this method, so the static lists are still cleared after it.
			finish();
			checkedShopNos.clear();
			shops.clear();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the static lists, finishes and consumes the event by returning true. Other
		// keys go to the parent.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			shops.clear();
			checkedShopNos.clear();
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * 时间控件的监听器
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// startPicker
			if (pickerMode == 1) {
				startYear = year;
				startMonth = monthOfYear;
				startDay = dayOfMonth;
				// monthOfYear is zero-based, hence the +1. Fields are not zero-padded, and the
				// yyyy-MM-dd parser still reads one-digit months and days.
				String startDateStr = startYear + "-" + (startMonth + 1) + "-"
						+ startDay;
				startButton.setText("从" + startDateStr);
				startButton.setTextColor(Color.rgb(0, 153, 255));
				try {
					startDate = dateFormat.parse(startDateStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// startDate is midnight of the picked day, so picking today is not after now and
				// only future days are rejected.
				if (startDate.after(new Date())) {
					Toast.makeText(StatisticsPocketActivity.this,
							"起始日期不能大于当前日期", Toast.LENGTH_LONG).show();
					// The reset uses the calendar captured by the last initPickerDates call, not
					// the current time.
					startYear = calendar.get(Calendar.YEAR);
					startMonth = calendar.get(Calendar.MONTH);
					startDay = calendar.get(Calendar.DATE);

					// The reset start is the current instant rather than midnight, and the button
					// shows today's date.
					startDate = new Date();
					String startDateString = dateFormat.format(startDate);
					startButton.setText("从" + startDateString);
				}
			} else if (pickerMode == 2) {
				endYear = year;
				endMonth = monthOfYear;
				endDay = dayOfMonth;
				String dateStr = endYear + "-" + (endMonth + 1) + "-" + endDay;
				endButton.setText("到" + dateStr);
				endButton.setTextColor(Color.rgb(0, 153, 255));
				try {
					endDate = dateFormat.parse(dateStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (endDate.after((new Date()))) {
					Toast.makeText(StatisticsPocketActivity.this,
							"截止日期最大只能到今天", Toast.LENGTH_LONG).show();
					endYear = calendar.get(Calendar.YEAR);
					endMonth = calendar.get(Calendar.MONTH);
					endDay = calendar.get(Calendar.DATE);

					endDate = new Date(System.currentTimeMillis());
					String dateString = dateFormat.format(endDate);
					endButton.setText("到" + dateString);
					// Refreshing calendar also resets the start picker fields to six months ago,
					// although startDate and the start button are left as they were.
					initPickerDates();
					Log.d("qiqi", dateFormat.format(endDate));
				}
			}
		}
	};

	/**
	 * 初始化DatePickerDialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for any id other than 1 or 2.
		Dialog dialog = null;
		switch (id) {
		case 1:
			Log.d("qiqi", "mStartYear===" + startYear + "==mStartMonth=="
					+ startMonth);
			dialog = new DatePickerDialog(this, dateSetListener, startYear,
					startMonth, startDay);
			break;
		case 2:
			dialog = new DatePickerDialog(this, dateSetListener, endYear,
					endMonth, endDay);
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Uses Date.getYear and getMonth with zero-based months. For example, start month 1 and end
	 * month 8 in the same year gives 8-1=7, which is over 6, so the result is false. A year
	 * difference of 2 or more also gives false.
	 */
	private boolean isRangeValid(String startDate, String endDate) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cld = Calendar.getInstance();
		try {
			Date sdate = df.parse(startDate);
			Date edate = df.parse(endDate);

			int year = edate.getYear() - sdate.getYear();
			if (year > 1) {
				return false;
			} else if (year == 0 && edate.getMonth() - sdate.getMonth() > 6) {
				return false;
			} else if (year == 1) {
				Log.d("qiqi", "enddate.getMonth()===="
						+ edate.getMonth() + "=====rerewrw=="
						+ sdate.getMonth());
				// Months across one year boundary. For example, start month 9 and end month 3 the
				// next year give 3+(12-9)=6, so the days decide: a start day of 15 fails with an
				// end day of 16 but passes with 15. A parse failure falls through to true.
				int month = (edate.getMonth()) + (12 - sdate.getMonth());
				Log.d("qiqi", "month====" + month);
				if (month > 6) {
					return false;
				} else if (month == 6) {
					cld.setTime(sdate);
					int sDay = cld.get(Calendar.DATE);
					cld.setTime(edate);
					int eDay = cld.get(Calendar.DATE);
					Log.d("qiqi", "eDay====" + eDay + "==sDay==="
							+ sDay);
					if (eDay - sDay > 0) {
						return false;
					}
				}
			}
			df.format(sdate);
			df.format(edate);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns the date six months back as a yyyy-MM-dd string and prints both that date and today.
	 * Calendar.add keeps the day of month where it can and otherwise uses the last day of the
	 * target month.
	 */
	private String sixMonthsAgo() {
		// 获取当前系统时间
		Calendar rightNow = Calendar.getInstance();
		// 指定一个日期
		Date endDate = rightNow.getTime();
		// 对指定日期进行格式化
		String endTime1 = dateFormat.format(endDate);
		System.out.println("当前时间:" + endTime1);
		// 往前推6个月
		rightNow.add(Calendar.MONTH, -6);
		// 得到半年前的日期
		Date halfYearAgo = null;
		halfYearAgo = rightNow.getTime();
		// 半年前的日期格式化
		String startTime = dateFormat.format(halfYearAgo);
		System.out.println("半年前:" + startTime);
		return startTime;
	}

	/**
	 * Reads the static shops list directly for the row count and row content.
	 */
	public class ShopListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		ShopViewHolder holder = null;
		private int position;

		public ShopListAdapter(Activity context, List<Shop> list) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return shops.size();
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
		public View getView(final int postion, View convertView, ViewGroup arg2) {
			position = postion;
			// A view that is new or has no tag gets its views looked up once and stored in the
			// tag; otherwise the stored holder is reused.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ShopViewHolder();
				convertView = inflater.inflate(R.layout.list_item_shops, null);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.shopCheckBox);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.shopName);

				convertView.setTag(holder);
			} else {
				holder = (ShopViewHolder) convertView.getTag();
			}

			holder.nameView.setText(shops.get(postion).getShopName());

			holder.checkBox.setChecked(shops.get(postion).getActive());
			// A new listener on each bind holds this row's index, so a recycled checkbox acts on
			// the row it now shows.
			holder.checkBox.setOnClickListener(new ShopCheckListener(postion));
			convertView.invalidate();
			return convertView;
		}

	}

	/**
	 * Caches the row's views so getView need not call findViewById for every bind.
	 */
	private class ShopViewHolder {
		private CheckBox checkBox;
		private TextView nameView;
	}

	private class ShopCheckListener implements View.OnClickListener {
		private int position;

		public ShopCheckListener(int postion) {
			position = postion;
		}

		@Override
		public void onClick(View v) {
			int count;
			System.out.println("postion====" + position);

			// Row 0 toggles everything. If it was unchecked, all rows are checked and
			// checkedShopNos is rebuilt from rows 1 and up. If it was checked, all rows are
			// unchecked and the list is emptied.
			if (position == 0) {
				if (!shops.get(position).getActive()) {
					checkedShopNos.clear();
					for (int i = 1; i < shops.size(); i++) {
						shops.get(i).setActive(true);
						checkedShopNos.add(shops.get(i).getShopNumber());
					}
					shops.get(0).setActive(true);

				} else {
					for (int i = 0; i < shops.size(); i++) {
						shops.get(i).setActive(false);
					}
					checkedShopNos.clear();
				}
			} else {
				// Checking a row adds its number and checks row 0 once every other row is checked.
				// Unchecking always clears row 0 and removes the number.
				if (!shops.get(position).getActive()) {
					shops.get(position).setActive(true);
					checkedShopNos.add(shops.get(position).getShopNumber());
					if (isAllChecked() == true) {
						shops.get(0).setActive(true);
					}
				} else {
					shops.get(0).setActive(false);
					shops.get(position).setActive(false);
					// List.remove(Object) on these strings removes the first equal shop number.
					if (checkedShopNos.contains(shops.get(position)
							.getShopNumber())) {
						checkedShopNos.remove(shops.get(position)
								.getShopNumber());
					}
				}
			}

			Log.d("qiqi", "mCheckedShopNo.size()===="
					+ checkedShopNos.size());

			for (count = 0; count < checkedShopNos.size(); count++) {
				Log.d("qiqi", "value=" + checkedShopNos.get(count));
			}
			// Redraws every row so changes to row 0 and the other rows appear together.
			shopAdapter.notifyDataSetChanged();
		}

		/**
		 * True when rows 1 and up are all active, and true if shops holds only row 0.
		 */
		public Boolean isAllChecked() {
			Boolean flag = true;
			for (int i = 1; i < shops.size(); i++) {
				if (!shops.get(i).getActive()) {
					flag = false;
					break;
				}
			}
			return flag;
		}
	}

}
