/*
 * Shows the hotline numbers and dials whichever row is tapped. onCreate binds the views, enters
 * form mode when a "form" extra is present, and starts loadPhoneNumbers. The fetched response is
 * stored in phoneInfo, which the worker thread, messageHandler and onClick all share. The handler
 * fills the rows for codes 1 and 2 and retries on code 0.
 */
package com.tellavio.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.util.DialogUtils;

public class ConsultPhoneActivity extends ParentActivity implements
					View.OnClickListener {

	private ImageView leftIcon;
	private ImageView rightIcon;
	private TextView titleText;
	private TextView regionPhoneText;
	private TextView nationalPhoneText;
	private LinearLayout regionPhoneLayout = null;
	private LinearLayout nationalPhoneLayout = null;
	private ApiResponse phoneInfo = null;
	/**
	 * Retries happen while the count is 0, 1 or 2, so the fourth straight failure shows the error
	 * dialog instead of fetching again.
	 */
	private int retryCount = 0;

	
	/**
	 * Code 1 fills both rows from singleDatas[0] and [1]. Code 2 fills only the national row, from
	 * singleDatas[2]. Code 0 retries or reports the error.
	 */
	public Handler messageHandler=new Handler(){
		  public void handleMessage(Message msg) {
			  super.handleMessage(msg);
				switch (msg.what) {
				
					case 1:
						hideProgress();
						regionPhoneText.setText("区域热线：" + phoneInfo.singleDatas[0]);
						nationalPhoneText.setText("全国热线：" + phoneInfo.singleDatas[1]);
						break;
					case 2:
						hideProgress();
						nationalPhoneText.setText("全国热线：" + phoneInfo.singleDatas[2]);
						break;
					case 0:
						hideProgress();
						if(retryCount < 3)
						{
							loadPhoneNumbers();
							retryCount++;
						} else
						{
							// msg.obj is the text attached by loadPhoneNumbers, either the
							// response's error message or the network_fail string.
							DialogUtils.showErrorDialog(ConsultPhoneActivity.this, msg.obj.toString());
						}
						break;
				}
		  }
  };
  
  /**
   * Chosen by onCreate. It is passed to getHotline, and it decides whether the national row shows
   * and dials index 2 or index 1.
   */
  Boolean formMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consult_phone);

		// Must run before the form check and setListeners, because it assigns the layout
		// fields they use.
		initViews();
		// Each new instance starts with a full retry budget.
		retryCount = 0;
		// Only the presence of the extra matters; its value is never read.
		if(getIntent().hasExtra("form")){
			formMode = true;
			regionPhoneLayout.setVisibility(View.GONE);
			// With the regional row hidden, the national row is the only row shown and takes the
			// layout_bg background.
			nationalPhoneLayout.setBackgroundResource(R.drawable.layout_bg);
		}
		setListeners();
		loadPhoneNumbers();
	}

	
	private void setListeners() {
		leftIcon.setOnClickListener(this);
		rightIcon.setOnClickListener(this);
		regionPhoneLayout.setOnClickListener(this);
		nationalPhoneLayout.setOnClickListener(this);
	}

	private void initViews() {
		// Registers this screen in the activities collection inherited from ParentActivity.
		activities.add(this);
		leftIcon = (ImageView) this.findViewById(R.id.title_iv_left);
		rightIcon = (ImageView) this.findViewById(R.id.title_iv_right);
		rightIcon.setVisibility(View.GONE);
		titleText = (TextView) this.findViewById(R.id.title_text_center);
		titleText.setText("咨询电话");

		regionPhoneLayout = (LinearLayout) this.findViewById(R.id.ll_phone_1);
		nationalPhoneLayout = (LinearLayout) this.findViewById(R.id.ll_phone_2);
		regionPhoneText = (TextView) this.findViewById(R.id.tv_phone_1);
		nationalPhoneText = (TextView) this.findViewById(R.id.tv_phone_2);

		// Placeholder labels that stay until a success message replaces them.
		regionPhoneText.setText("区域热线");
		nationalPhoneText.setText("全国热线");
	}
	
	/**
	 * Success posts 2 in form mode and 1 otherwise; a non-null failure posts 0 carrying the error
	 * text, and a null response posts 0 carrying the network failure text.
	 */
	public void loadPhoneNumbers(){

	    	// Each call, retries included, replaces phoneInfo with the newest response or null.
	    	new Thread(new Runnable(){

				public void run() {
					showProgress(40);
					phoneInfo = ApiFacade.getHotline(formMode);

		    		if(null != phoneInfo && phoneInfo.isSuccess()){

		    			if (formMode) {
							
							messageHandler.sendEmptyMessage(2);
						} else {

							messageHandler.sendEmptyMessage(1);
						}
		    		} else if(null !=phoneInfo){
		    			messageHandler.obtainMessage(0, phoneInfo.getErrorMsg()).sendToTarget();
		    		} else {
		    			messageHandler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
		    		}
		    	}

		    }).start();
	    }

	
	/**
	 * A row dials only when phoneInfo is set and its number is neither "—" nor empty, using a tel:
	 * URI with ACTION_VIEW. In form mode the outer check still reads singleDatas[1], so a "—"
	 * there also stops index 2 from being dialed.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_phone_1:
				if(null != phoneInfo && !phoneInfo.singleDatas[0].equals("—")){
				if (null != phoneInfo && !"".equals(phoneInfo.singleDatas[0])) {
					Uri uri = Uri.parse("tel:" + phoneInfo.singleDatas[0]);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
					startActivity(intent);
				}}
				break;
			case R.id.ll_phone_2:
				if(null != phoneInfo && !phoneInfo.singleDatas[1].equals("—")){
				if (null != phoneInfo && !"".equals(phoneInfo.singleDatas[1]) && !formMode) {
					Uri uri = Uri.parse("tel:" + phoneInfo.singleDatas[1]);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
					startActivity(intent);
				}else if (null != phoneInfo && !"".equals(phoneInfo.singleDatas[2]) && formMode) {
					Uri uri = Uri.parse("tel:" + phoneInfo.singleDatas[2]);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
					startActivity(intent);
				}}
				break;
			case R.id.title_iv_left:
				finish();
				break;
			default:
				break;
		}
	}

}
