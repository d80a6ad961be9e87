/*
 * Shows and edits the red packet rule held by the server: the reward amount, its validity, the
 * rebate ratio and a second validity. The rule is fetched on a worker thread at start, and the
 * update button validates the four fields and saves them on another worker thread. Both threads
 * store the response in a field and post a message number. The handler then fills the four fields
 * from the response's first four values or shows an error dialog.
 */
package com.tellavio.mobile.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.util.DialogUtils;

import java.math.BigDecimal;

public class RuleActivity extends ParentActivity implements View.OnClickListener {

	private ImageView leftIcon;
	private ImageView rightIcon;

	private TextView titleText;

	/**
	 * Response of the initial load; the handler reads it for message 2, so it is assigned before
	 * that message is sent.
	 */
	private ApiResponse ruleData = null;
	
	/**
	 * Response of the last save; message 1 fills the fields from it, so they show the values the
	 * server returned.
	 */
	private ApiResponse updatedRule = null;
	
	private EditText rewardInput;
	private EditText validityInput;
	private EditText rebateInput;
	private EditText expiryInput;


	private TextView errorText1;
	private TextView errorText2;
	


	/**
	 * 0 shows msg.obj as an error dialog, 1 follows a successful save and also shows a toast, and
	 * 2 follows the initial load.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			if (msg.what == 0) {
				DialogUtils.showErrorDialog(RuleActivity.this,
						msg.obj.toString());
			}	else if (msg.what == 1) {
				String reward = updatedRule.singleDatas[0];
				// The reward is shown as a whole number: "12.50" becomes 12.5 and then 12, since
				// the int cast drops the fraction; text that is not a number throws and is shown
				// unchanged.
				try {
					BigDecimal data = new BigDecimal(updatedRule.singleDatas[0]);
					reward = new StringBuilder(String.valueOf((int) data.doubleValue())).toString();
				} catch (Exception e) {
					e.printStackTrace();
					reward = updatedRule.singleDatas[0];
				}
				rewardInput.setText(reward);
				validityInput.setText(updatedRule.singleDatas[1]);
				rebateInput.setText(updatedRule.singleDatas[2]);
				expiryInput.setText(updatedRule.singleDatas[3]);
				Toast.makeText(RuleActivity.this, "修改成功", Toast.LENGTH_LONG).show();

			} else if (msg.what == 2) {
				// Same whole-number formatting as message 1.
				String reward = ruleData.singleDatas[0];
				try {
					BigDecimal data = new BigDecimal(ruleData.singleDatas[0]);
					reward = new StringBuilder(String.valueOf((int) data.doubleValue())).toString();
				} catch (Exception e) {
					e.printStackTrace();
					reward = ruleData.singleDatas[0];
				}
				rewardInput.setText(reward);
				validityInput.setText(ruleData.singleDatas[1]);
				rebateInput.setText(ruleData.singleDatas[2]);
				expiryInput.setText(ruleData.singleDatas[3]);

				
			}
			
		}
	}; // end of handler

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: initViews finds the views that setListeners attaches listeners
		// to, and the rule is loaded only after the fields exist.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rule);
		initViews();
		setListeners();
		loadRule();

	}

	private void setListeners() {
		leftIcon.setOnClickListener(this);

		updateButton.setOnClickListener(this);

	}

	private void initViews() {
		activities.add(this);
		 leftIcon = (ImageView) this.findViewById(R.id.title_iv_left);
		 // The left title icon shows a home image and closes this screen when clicked.
		 leftIcon.setImageResource(R.drawable.home);
		 rightIcon = (ImageView) this.findViewById(R.id.title_iv_right);
		 rightIcon.setVisibility(View.GONE);
		titleText = (TextView) this.findViewById(R.id.title_text_center);
		titleText.setText("红包规则");

		rewardInput = (EditText) findViewById(R.id.et_value_1);
		 validityInput = (EditText) findViewById(R.id.et_value_2);
		 rebateInput = (EditText) findViewById(R.id.et_value_3);
		 expiryInput  = (EditText) findViewById(R.id.et_value_4);
		 
		 // errorText1 reports the reward and first validity fields; errorText2 reports the rebate
		 // and second validity fields.
		 errorText1 = (TextView)findViewById(R.id.tv_err_1);
		 errorText1.setTextColor(Color.RED);
		 errorText2 = (TextView)findViewById(R.id.tv_err_2);
		 errorText2.setTextColor(Color.RED);
	

		updateButton = (Button) this.findViewById(R.id.btn_update);

	}

	private Button updateButton;

	/**
	 * 获取红包规则
	 */
	private void loadRule() {
		new Thread(new Runnable() {
			public void run() {
				showProgress(40);
				ruleData = ApiFacade.getRedPacketRule();
				if (ruleData != null && ruleData.isSuccess()) {
					handler.sendEmptyMessage(2);
				} else if (ruleData != null) {
					handler.obtainMessage(0, ruleData.getMessage()).sendToTarget();
				} else {
					// A null response means no reply came, shown as the network failure string.
					handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}

	// 修改
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			finish();
			break;
		case R.id.btn_update:
			final String reward = rewardInput.getText().toString().trim();
			final String validity = validityInput.getText().toString().trim();
			final String rebate = rebateInput.getText().toString().trim();
			final String expiry = expiryInput.getText().toString().trim();
			// Zero checks run before empty checks, and only the exact text "0" is rejected, so
			// "0.0" passes; the first failing field stops the save.
			if ("0".equals(reward)) {
				errorText1.setText("奖励金额不能为0");
				return;
			}
			if ("0".equals(validity)) {
				errorText1.setText("有效期不能为0");
				return;
			}
			if ("0".equals(rebate)) {
				// errorText1 is cleared so only the rebate or second-validity error shows.
				errorText1.setText("");
				errorText2.setText("返包比例不能为0");
				return;
			}
			if ("0".equals(expiry)) {
				errorText1.setText("");
				errorText2.setText("有效期不能为0");
				return;
			}
			
			if ("".equals(reward)) {
				errorText1.setText("奖励金额不能为空");
				return;
			}
			if ("".equals(validity)) {
				errorText1.setText("有效期不能为空");
				return;
			}
			if ("".equals(rebate)) {
				errorText1.setText("");
				errorText2.setText("返包比例不能为空");
				return;
			}
			if ("".equals(expiry)) {
				errorText1.setText("");
				errorText2.setText("有效期不能为空");
				return;
			}
			// Both messages are cleared once every field passes.
			errorText1.setText("");
			errorText2.setText("");
			
			new Thread(new Runnable() {
				public void run() {

						showProgress(39);
						updatedRule = ApiFacade.saveRedPacketRule(reward, validity,rebate,expiry);
						
						if (updatedRule != null && updatedRule.isSuccess()) {
								handler.sendEmptyMessage(1);
								// After a successful save the rebate is stored as a fraction in
								// ApiFacade.statusCode: a rebate of "15" becomes 0.15 and is saved
								// as "0.15".
								ApiFacade.statusCode = new StringBuilder(String.valueOf(Double.parseDouble(rebate)/100)).toString();
						} else if (updatedRule != null) {
							handler.obtainMessage(0, updatedRule.getMessage()).sendToTarget();
						} else {
							handler.obtainMessage(0, getString(R.string.network_fail)).sendToTarget();
						}
				}
			}).start();
			break;
			
		}
	}

}
