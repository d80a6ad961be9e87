/*
 * Shows a screen of buttons, each of which sends one ApiFacade request with fixed sample arguments
 * and reports the result. onCreate attaches onClick to every btn_api_ id. Each id that onClick
 * handles starts a worker thread that shows the loading view, makes the blocking call, hides the
 * view again, then posts the outcome to apiHandler. apiHandler turns message 0 into an error
 * dialog with the server's error text, and message 1 into a console line. In this class,
 * setStatusVisibility is the only code that changes the loading view, and it queues each change on
 * the UI thread because the worker threads call it.
 */
package com.tellavio.mobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.BusinessStatistic;
import com.tellavio.mobile.domain.ContactInfo;
import com.tellavio.mobile.domain.Order;
import com.tellavio.mobile.domain.PayInfo;
import com.tellavio.mobile.domain.Shop;
import com.tellavio.mobile.domain.Ticket;
import com.tellavio.mobile.util.DialogUtils;

import java.util.ArrayList;

public class ApiTestActivity extends ParentActivity implements
		View.OnClickListener {
	
	/**
	 * Loading indicator found in onCreate. It stays null if the layout has no vLoding view, which
	 * setStatusVisibility checks for.
	 */
	private View loadingView;
	
	/** 处理接口测试的结果 */
	public Handler apiHandler = new Handler(){

		// The Handler is built with the no-argument constructor while the activity is created on
		// the main thread, so this method runs on that thread's looper, where showing a dialog is
		// allowed.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 carries the error text in obj and message 1 carries nothing. A worker
			// sends neither when the facade returns null, so a null response shows nothing at all.
			if(msg.what == 0){
				DialogUtils.showErrorDialog(ApiTestActivity.this, msg.obj.toString());
			}else if(msg.what == 1){
				System.out.println("&&&&&&&&&&&测试成功&&&&&&&&&&&&&");
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api);
		loadingView = findViewById(R.id.vLoding);
		findViewById(R.id.btn_api_1).setOnClickListener(this);
		findViewById(R.id.btn_api_2).setOnClickListener(this);
		findViewById(R.id.btn_api_3).setOnClickListener(this);
		findViewById(R.id.btn_api_4).setOnClickListener(this);
		findViewById(R.id.btn_api_5).setOnClickListener(this);
		findViewById(R.id.btn_api_6).setOnClickListener(this);
		findViewById(R.id.btn_api_7).setOnClickListener(this);
		findViewById(R.id.btn_api_8).setOnClickListener(this);
		findViewById(R.id.btn_api_9).setOnClickListener(this);
		findViewById(R.id.btn_api_10).setOnClickListener(this);
		findViewById(R.id.btn_api_11).setOnClickListener(this);
		findViewById(R.id.btn_api_12).setOnClickListener(this);
		findViewById(R.id.btn_api_13).setOnClickListener(this);
		findViewById(R.id.btn_api_14).setOnClickListener(this);
		findViewById(R.id.btn_api_15).setOnClickListener(this);
		findViewById(R.id.btn_api_16).setOnClickListener(this);
		findViewById(R.id.btn_api_17).setOnClickListener(this);
		findViewById(R.id.btn_api_18).setOnClickListener(this);
		findViewById(R.id.btn_api_19).setOnClickListener(this);
		findViewById(R.id.btn_api_20).setOnClickListener(this);
		findViewById(R.id.btn_api_21).setOnClickListener(this);
		findViewById(R.id.btn_api_22).setOnClickListener(this);
		// Adds this screen to the activities collection inherited from ParentActivity.
		activities.add(this);
	}

	@Override
	public void onClick(final View v) {
		
		// Only 14 of the 22 registered ids have a case here. A click on any other id matches
		// nothing and has no effect.
		switch (v.getId()) {
		case R.id.btn_api_2:
			// The network calls block, so each case runs on a new thread. Both setStatusVisibility
			// calls are queued on the UI thread in order, so the view is shown before it is
			// hidden.
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					ApiResponse response = ApiFacade.cashierLogin(ApiTestActivity.this, "13800000001", "12345");
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						// Stores the fourth entry of singleDatas in the static ApiFacade.roleName,
						// where other users of the facade can read it. If the array has fewer than
						// four entries, the thread throws ArrayIndexOutOfBoundsException instead
						// of posting a message.
						ApiFacade.roleName = response.singleDatas[3];
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_3:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					ApiResponse response = ApiFacade.ping();
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_5:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					// Adds a waiter with this sample number. btn_api_14 and btn_api_16 use the
					// same number, so run this case first if those two should find the waiter.
					ApiResponse response = ApiFacade.addWaiter(
							"测试用户", "13900000002");
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_6:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
					// listWaiters gets an empty list, and the list is printed only after a
					// successful call. The list is how this case inspects the call's output.
					ApiResponse response = ApiFacade.listWaiters(list);
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						System.out.println(list.toString());
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_7:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					// Builds a PayInfo from two sample strings and passes it to createOrder. The
					// object is printed after success so the call's effect on it can be checked.
					PayInfo account = new PayInfo("13800000001", "200");
					ApiResponse response = ApiFacade.createOrder(account);
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						System.out.println(account.toString());
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_8:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					// On success, this case prints response.singleData rather than any of the
					// arguments.
					ApiResponse response = ApiFacade.payOrder(
							"13800000001", "200", "0", "", "", new Ticket(), "");
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						System.out.println(response.singleData);
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_9:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					ArrayList list = new ArrayList();
					ApiResponse response = ApiFacade.submitPayment("cash", "13800000001", "200", "1353927223910", "sales", "", "", "", "");
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						System.out.println(list.toString());
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_10:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					ArrayList<Order> list = new ArrayList<Order>();
					// Passes a fixed date range written as yyyy-MM-dd HH:mm:ss text plus the
					// number 1. The results are read from list after success.
					ApiResponse response = ApiFacade.listOrders(list, "", "2012-11-20 00:00:00", "2012-11-25 00:00:00", 1, "", "");
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						System.out.println(list.toString());
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_12:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					ArrayList<BusinessStatistic> list = new ArrayList<BusinessStatistic>();
					// Statistics are read from list after a successful call, in the same way as
					// the order and waiter lists.
					ApiResponse response = ApiFacade.listStatistics(list, 1);
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						System.out.println(list.toString());
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_14:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					ApiResponse response = ApiFacade.sendWaiterPassword("13900000002");
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
			
		case R.id.btn_api_15:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					// The first argument is the same password that btn_api_2 logs in with.
					ApiResponse response = ApiFacade.changePassword(
							"12345", "123456");
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_16:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					// Removes the waiter that btn_api_5 added, identified by the same sample
					// number.
					ApiResponse response = ApiFacade.deleteWaiter("13900000002");
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_18:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					ApiResponse response = ApiFacade.queryOrder("13800000001", "1353929716468");
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		case R.id.btn_api_20:
			new Thread(new Runnable() {
				@Override
				public void run() {
					setStatusVisibility(View.VISIBLE);
					Shop shop = new Shop();
					// The Shop object is passed to getMerchant together with a fixed identifier,
					// and it is printed after success.
					ApiResponse response = ApiFacade.getMerchant(shop, "0388NL196932");
					setStatusVisibility(View.GONE);
					if (response != null && response.isSuccess()) {
						System.out.println(shop);
						apiHandler.sendEmptyMessage(1);
					} else if (response != null) {
						apiHandler.obtainMessage(0, response.getErrorMsg()).sendToTarget();
					}
				}
			}).start();
			break;
		}
	}

	@Override
	protected void setStatusVisibility(final int value) {
		ApiTestActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Guards against a layout that has no vLoding view.
				if(loadingView != null){
					loadingView.setVisibility(value);
				}
			}
		});
	}

}
