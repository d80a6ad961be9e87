/*
 * Runs the group-buying menu screen, whose four item tiles and two title icons open other screens.
 * When ApiFacade.merchantId is empty, onCreate calls fetchAccount, which requests the mall account
 * on a worker thread. fetchAccount reports back to messageHandler with code 1 for success and 2
 * for a null or failed response. Code 2 opens a dialog: OK calls fetchAccount again and Cancel
 * closes the screen. Every message clears the progress indicator that fetchAccount started.
 */
package com.tellavio.mobile.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;

public class BuyModulesActivity extends ParentActivity implements View.OnClickListener {

	/**
	 * Set on the worker thread in fetchAccount to userToken followed by sessionId, and empty until
	 * then.
	 */
	private String customerKey="";
	/** The mall host the mall icon opens (runs point it at the stand-in). */
	public static String mallHost = "http://mall.example/";

	/**
	 * Created in a field initializer, so it binds to the looper of the thread that builds the
	 * activity. The worker thread can therefore post here, and the view work runs on that thread.
	 */
	public Handler messageHandler=new Handler(){
		// Kept as a field so both button listeners, created later, can dismiss the same dialog.
		private AlertDialog dialog;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
			case 0:{


			} break;
			case 1:{



			} break;
			case 2:{
				// A screen that is closing shows no dialog: its window is going away.
				if (isFinishing()) break;
				dialog = new AlertDialog.Builder(BuyModulesActivity.this).create();
				dialog.show();
				Window window = dialog.getWindow();
				// The custom layout is set only after show(), because an AlertDialog installs its
				// own content when it is first shown and would replace anything set earlier.
				window.setContentView(R.layout.dialog_contacts);
				TextView titleTxt = (TextView) window.findViewById(R.id.tv_title);
				TextView contentTxt = (TextView) window.findViewById(R.id.tv_content);
				titleTxt.setText("温馨提示");
				contentTxt.setText("获取数据失败,请点击确定按钮再次获取数据。");
				Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// This retry does nothing if merchantId has been filled in since the first
						// attempt, because fetchAccount checks it again.
						fetchAccount();
					}
				});
				Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						BuyModulesActivity.this.finish();
					}
				});


				dialog.show();
			} break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy);
		findViewById(R.id.title_iv_left).setOnClickListener(this);
		findViewById(R.id.title_iv_right).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.title_iv_right)).setImageResource(R.drawable.shopping);
		((TextView) findViewById(R.id.title_text_center)).setText("团购");
		findViewById(R.id.itembg1).setOnClickListener(this);
		findViewById(R.id.itembg2).setOnClickListener(this);
		findViewById(R.id.itembg3).setOnClickListener(this);
		findViewById(R.id.itembg4).setOnClickListener(this);
		findViewById(R.id.title_iv_right).setOnClickListener(this);
		fetchAccount();
	}

	/**
	 * Does nothing, with no progress indicator and no message, unless merchantId equals the empty
	 * string. Otherwise the request runs off the main thread and its outcome comes back only as a
	 * message code.
	 */
	private void fetchAccount(){
		 if(ApiFacade.merchantId.equals("")) {
			 showProgress(38);
			 new Thread(new Runnable(){

				 public void run() {
					 String customerNumber = ApiFacade.sessionId;
					 String shopname = ApiFacade.operatorId;
					 String shopno = ApiFacade.userToken;
					 String customerName = ApiFacade.city;
					 String customerNumberMall = ApiFacade.address;
					 Log.i("customerNumber", "--shopName--");
					 Log.i("customerNumber", shopname+"--shopNo--");
					 Log.i("customerNumber", "--customerName--");
					 Log.i("customerNumber", customerName+"--customerNumberMall--");
					 Log.i("customerNumber", customerNumberMall+"--posTerminalNo--");
					 // For example, userToken "T1" and sessionId "S9" give customerKey "T1S9".
					 customerKey = shopno+customerNumber;
					 // The arguments go in the order sessionId, operatorId, userToken, city,
					 // address, which differs from the local names they were copied into.
					 ApiResponse apiResponse = ApiFacade.getMallAccount(customerNumber, shopname, shopno, customerName, customerNumberMall);

		    		// Together the two branches cover every outcome, so exactly one message is
		    		// posted and the progress indicator is always cleared.
		    		if(null != apiResponse && apiResponse.isSuccess()){

		    			messageHandler.sendEmptyMessage(1);
		    		} else if(null == apiResponse || !apiResponse.isSuccess()){

		    			messageHandler.sendEmptyMessage(2);
		    		}
		    	}

		    }).start();
		}
	}


	/**
	 * Both itembg1 and itembg4 open TuanPayActivity and differ only in the "which" extra: itembg1
	 * sends "2" and itembg4 sends "1".
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_iv_left:{
				finish();
			} break;
			case R.id.itembg3:{
				startActivity(new Intent(BuyModulesActivity.this, ManagementBuyActivity.class));
			} break;
			case R.id.itembg1:{
				startActivity(new Intent(BuyModulesActivity.this, TuanPayActivity.class).putExtra("which", "2"));
			} break;
			case R.id.itembg2:{
				startActivity(new Intent(BuyModulesActivity.this, TuanCheckCodeActivity.class));
			} break;
			case R.id.itembg4:{
				startActivity(new Intent(BuyModulesActivity.this, TuanPayActivity.class).putExtra("which", "1"));
			} break;
			case R.id.title_iv_right://商城主页
				Intent intent=new Intent(BuyModulesActivity.this, WebsiteActivity.class);
				intent.putExtra("url", mallHost+"Show/shop?id="+ApiFacade.merchantId);
				Log.i("url", mallHost+"Show/shop?id="+ApiFacade.merchantId);
				intent.putExtra("name", "商城主页");
				startActivity(intent);
				break;

		default:
			break;
		}
	}
}
