/*
 * Shows a statistics summary for a date range and the shops picked on an earlier screen. onCreate
 * reads the range from the intent extras and the checked shop numbers from the static lists on
 * StatisticsPocketActivity. It then fills the header labels, attaches the adapter and calls
 * loadCoupons. loadCoupons queries the server on a background thread and reports back to the
 * handler, which appends rows to shopList or opens an error or retry dialog. ResultAdapter draws
 * each shopList entry as one row, styled by its data type.
 */
package com.tellavio.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.Coupon;
import com.tellavio.mobile.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class StatisticsResultActivity extends ParentActivity implements OnClickListener {

	private ImageView backButton;
	private ImageView searchButton;
	private TextView titleText;
	private TextView timeText;
	private TextView shopText;
	private ListView listView;
	private ResultAdapter adapter;
	private String startTime;
	private String endTime;
	private String shopIds;
	/**
	 * ResultAdapter reads this list directly; the shown code only appends to it, so each
	 * successful load adds rows to those already shown.
	 */
	private List<Coupon> shopList = new ArrayList<Coupon>();
	/**
	 * Runs on the main thread. 0 shows an error dialog with msg.obj as text, 1 adds the rows in
	 * msg.obj to the list and refreshes it,
	 * and 6 shows a dialog whose OK button sends the request again.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideProgress();
			switch (msg.what) {
			case 0:
				hideProgress();
				DialogUtils.showErrorDialog(StatisticsResultActivity.this,
						msg.obj.toString());
				break;
			case 1:	
				// msg.obj is the list loadCoupons filled on its own thread; adding it here keeps
				// every change to shopList on the main thread.
				shopList.addAll((List<Coupon>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 6:
				// show() comes before setContentView because an AlertDialog builds its own layout
				// when first shown; replacing the window content afterwards puts dialog_err in its
				// place.
				final AlertDialog errDialog = new AlertDialog.Builder(
						StatisticsResultActivity.this).create();
				errDialog.show();
				Window errWindow = errDialog.getWindow();
				errWindow.setContentView(R.layout.dialog_err);
				TextView tv_err_title = (TextView) errWindow
						.findViewById(R.id.tv_title);
				TextView tv_err_content = (TextView) errWindow
						.findViewById(R.id.tv_content);
				Button btn_err_ok = (Button) errWindow.findViewById(R.id.btn_ok);
				tv_err_title.setText("温馨提示");
				tv_err_content.setText("获取数据失败,请点击确定按钮重新加载数据。");
				btn_err_ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						errDialog.dismiss();
						// The retry reuses the startTime, endTime and shopIds fields, so it sends
						// the same request again.
						loadCoupons();
					}
				});
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.statistics_result);

		timeText = (TextView) findViewById(R.id.tv_time);
		shopText = (TextView) findViewById(R.id.tv_shop);
		listView = (ListView) findViewById(R.id.listview);

		// The adapter is attached before loadCoupons runs, so the list starts empty and fills when
		// message 1 arrives.
		adapter = new ResultAdapter(this, shopList);
		listView.setAdapter(adapter);

		Intent intent = getIntent();
		// A missing extra gives null, which the time label then prints as the text null.
		startTime = intent.getStringExtra("startTime");
		endTime = intent.getStringExtra("endTime");
		StringBuilder sb = new StringBuilder();
		// Each shop number is followed by a comma, including the last: numbers 3 and 7 give
		// "3,7,", and no checked shops give an empty string.
		for (int i = 0; i < StatisticsPocketActivity.checkedShopNos.size(); i++) {
			sb.append(StatisticsPocketActivity.checkedShopNos.get(i) + ",");
		}
		shopIds = sb.toString();

		timeText.setText("时间：" + startTime + "　至　" + endTime);
		
		// The all-shops label is used when the checked count is one less than the size of shops;
		// with 5 entries in shops, 4 checked show it, while 2 checked show the count 2.
		if (StatisticsPocketActivity.checkedShopNos.size() == (StatisticsPocketActivity.shops.size() - 1)) {
			shopText.setText("店铺：全部店铺");
		} else {
			if(StatisticsPocketActivity.checkedShopNos.size() == 1) {
				shopText.setText("店铺：" + StatisticsPocketActivity.checkedShopNos.size() + "家店铺");
			}else {
				shopText.setText("店铺：" + StatisticsPocketActivity.checkedShopNos.size() + "家店铺");
			}
		}

		// 找到标题栏中的返回按钮和查询按钮和标题文本控件
		backButton = (ImageView) findViewById(R.id.title_iv_left);
		backButton.setImageResource(R.drawable.title_back);
		searchButton = (ImageView) findViewById(R.id.title_iv_right);
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setText("统计结果");
		searchButton.setImageResource(R.drawable.title_search);
		// The search button is hidden; a click on it would still reach onClick but fall to the
		// default case.
		searchButton.setVisibility(View.GONE);
		backButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);

		loadCoupons();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			finish();
			break;
		default:
			break;
		}
	};

	/**
	 * The request runs off the main thread and fills a list of its own; message 1 adds it to
	 * shopList, which the adapter reads, on the main thread, so that instance must not be replaced.
	 */
	private void loadCoupons() {
		// 发起请求到服务端
		new Thread() {
			public void run() {
				showProgress(1);
				List<Coupon> loaded = new ArrayList<Coupon>();
				ApiResponse response = ApiFacade.getPocketStatistics(startTime, endTime,
						shopIds, loaded);
				// Success posts 1 with the loaded rows, error code 100000 posts 6 for the retry
				// dialog, and anything else, including a null response, posts 0 with the error
				// message or an empty string.
				if (response != null && response.isSuccess()) {
					handler.obtainMessage(1, loaded).sendToTarget();
					Log.d("dev", "shopList.size=====" + loaded.size());
				}else if(response != null && response.getErrorCode().equals("100000")){
					handler.obtainMessage(6, response.getErrorMsg()).sendToTarget();
				}else{
					handler.obtainMessage(0, response != null ? response.getErrorMsg() : "")
					.sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Rows come straight from the outer shopList; getItem and getItemId return null and 0, so code
	 * that needs a row must index shopList.
	 */
	public class ResultAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		ItemViewHolder holder = null;
		private int currentPosition;

		public ResultAdapter(Activity activity, final List<Coupon> list) {
			this.inflater = LayoutInflater.from(activity);  
		}

		public int getCount() {
			return shopList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			currentPosition = position;
			// A recycled view is reused only when it carries an ItemViewHolder tag; otherwise a
			// new row is inflated and its three text views are cached in the tag.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ItemViewHolder) convertView.getTag();
			} else {
				holder = new ItemViewHolder();
				convertView = inflater.inflate(
						R.layout.list_item_statistics_result, null);
				holder.dataTypeText = (TextView) convertView
						.findViewById(R.id.dataType);
				holder.salesText = (TextView) convertView
						.findViewById(R.id.salesAmount);
				holder.usedText = (TextView) convertView
						.findViewById(R.id.usedAmount);
				convertView.setTag(holder);
			}
			
			// cardInfo rows show sold and used amounts in yuan and ticketInfo rows show counts;
			// any other data type sets no text, so a recycled view keeps what it showed before.
			if (shopList.get(position).getDataType().equals("cardInfo")) {
				holder.dataTypeText.setText("【储值卡】");
				holder.salesText.setText("已售：" + shopList.get(position).getSalesAmount() + "　元");
				holder.usedText.setText("已用：" + shopList.get(position).getUsedAmount() + "　元");
			} else if (shopList.get(position).getDataType().equals("ticketInfo")) {
				holder.dataTypeText.setText("【兑换券】");
				holder.salesText.setText("已售：" + shopList.get(position).getSalesAmount() + "　张");
				holder.usedText.setText("已用：" + shopList.get(position).getUsedAmount() + "　张");
			}

			convertView.invalidate();
			return convertView;
		}
	}

	/**
	 * Caches a row's three text views so getView can skip repeated findViewById calls.
	 */
	private class ItemViewHolder {
		private TextView dataTypeText;
		private TextView salesText;
		private TextView usedText;
	}
}
