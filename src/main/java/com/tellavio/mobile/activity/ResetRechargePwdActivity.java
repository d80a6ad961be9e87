/*
 * Resets a member's payment password using a phone verification code. Asking for a code first
 * checks membership on a worker thread and only then requests the code; submitting validates the
 * form and sends the phone, code and new password. Each worker thread reports back to the handler
 * by message number. The handler updates the UI, starts the 60-second countdown that locks the
 * get-code button, or shows an error dialog. Leaving through the title icon or the back key
 * finishes the screen and reopens the screen named by the "which" extra.
 */
package com.tellavio.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.util.DialogUtils;
import com.tellavio.mobile.util.InputValidator;

import java.util.Timer;
import java.util.TimerTask;

public class ResetRechargePwdActivity extends ParentActivity implements
		View.OnClickListener {

	private EditText phoneInput;

	private EditText codeInput;

	private EditText passwordInput;

	private EditText rePasswordInput;

	private Button getCodeButton;

	private ImageView leftIcon;

	private ImageView rightIcon;

	private TextView titleText;
	
	/**
	 * Name of the screen that opened this one, read from the "which" extra; only
	 * "ConsumptionActivity" and "RechargeActivity" cause that screen to be started again on
	 * leaving.
	 */
	private String source;
	
	private boolean canGetCode = true;
	
	/**
	 * Seconds left before the get-code button works again; 0 means no countdown is running, which
	 * the addAppBtn case checks before sending a code.
	 */
	private int countdown = 0;

	private Dialog dialog;

	/**
	 * Receives results from the worker threads and runs on the thread that created the activity: 0
	 * shows msg.obj as an error, 1 requests a code after the membership check, 2 starts the
	 * countdown, 3 closes the screen after a reset, 4 redraws a countdown tick, and 5 says the
	 * phone is not a member.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			if (msg.what == 0) {
				hideProgress();
				DialogUtils.showErrorDialog(ResetRechargePwdActivity.this,
						msg.obj.toString());
			} else if (msg.what == 1) {
				sendCode(inputPhone, ApiFacade.operatorId);
			} else if (msg.what == 2) {
				Toast.makeText(ResetRechargePwdActivity.this, "发送验证码成功!",
						Toast.LENGTH_LONG).show();
				canGetCode = false;
				// A second successful send cancels the earlier countdown so the old timer stops
				// decrementing countdown.
				if (exitTimer != null) {
					exitTimer.cancel(); // 退出计时器
				
				} 
				// Example: countdown starts at 60 and the first tick runs at once and shows 59;
				// after the sixtieth tick it reaches 0, the timer cancels itself, and message 4
				// re-enables the button.
				countdown = 60;
				exitTimer = new Timer();
				
				getCodeButton.setClickable(false);
				// 每秒倒计时一次，归零后停止
				TimerTask task = new TimerTask()
				{
					public void run()
					{
						countdown--;
						// The timer thread must not touch views, so each tick only posts message 4
						// for the handler to redraw the button text.
						handler.sendEmptyMessage(4);
						if (countdown == 0)
						{
							exitTimer.cancel();
						}
					}
				};
				exitTimer.schedule(task,0,1000);	

			} else if (msg.what == 3) {
				Toast.makeText(ResetRechargePwdActivity.this, "修改密码成功!",
						Toast.LENGTH_LONG).show();
				finish();
			} else if (msg.what == 4) { //打开获取验证码的点击
				getCodeButton.setText(countdown + "秒后点击获取");
				if (countdown == 0) {
					getCodeButton.setClickable(true);
					getCodeButton.setText("获取验证码");
				}
			}  else if (msg.what == 5) {
				// Shown when checkMember gets result code 915 or 10005; no code is requested in
				// that case.
				final AlertDialog dialog = new AlertDialog.Builder(ResetRechargePwdActivity.this).create();
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.dialog_err);
				TextView tvTitle = (TextView)window.findViewById(R.id.tv_title);
				TextView tvContent = (TextView)window.findViewById(R.id.tv_content);
				tvTitle.setText("温馨提示");
				tvContent.setText("对不起，您不是本店储值卡会员");
				Button btnOk = (Button)window.findViewById(R.id.btn_ok);
				btnOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
			} 
		}
	}; // end of handler

	/**
	 * Trimmed phone text read at each button press; message 1 reads it later to send the code, so
	 * it must be set before checkMember starts.
	 */
	String inputPhone;

	private String resultCode = "";

	private String phoneNum;

	private int reserved = 1314;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_recharge_pwd);
		source = this.getIntent().getStringExtra("which");
		phoneNum = this.getIntent().getStringExtra("phoneNum");
		initViews();

	}

	private void initViews() {
		activities.add(this);
		leftIcon = (ImageView) this.findViewById(R.id.title_iv_left);
		rightIcon = (ImageView) this.findViewById(R.id.title_iv_right);
		leftIcon.setVisibility(android.view.View.VISIBLE);
		rightIcon.setVisibility(android.view.View.GONE);
		titleText = (TextView) this.findViewById(R.id.title_text_center);
		titleText.setText("重置支付密码");
		leftIcon.setOnClickListener(this);
		this.findViewById(R.id.submit).setOnClickListener(this);
		phoneInput = (EditText) findViewById(R.id.userName);
		// phoneNum comes from the "phoneNum" extra, and a non-empty value pre-fills the phone
		// field.
		if(!phoneNum.equals("")){
			phoneInput.setText(phoneNum);
		}
		codeInput = (EditText) findViewById(R.id.code);
		passwordInput = (EditText) findViewById(R.id.passWord);
		rePasswordInput = (EditText) findViewById(R.id.rePassWord);
		getCodeButton = (Button) findViewById(R.id.getCode);
		getCodeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_iv_left:
			// The screen finishes first, and only for the two known sources is the caller screen
			// started again; any other source just closes.
			finish();
			if(source.equals("ConsumptionActivity")){
				Intent intent = new Intent(this,ConsumptionActivity.class);
				startActivity(intent);
			}else if(source.equals("RechargeActivity")){
				Intent intent = new Intent(this,RechargeActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.addAppBtn:
			dialog.dismiss();
			inputPhone = phoneInput.getText().toString().trim();
			if (!InputValidator.isPhoneNumber(inputPhone)) {
				Toast.makeText(ResetRechargePwdActivity.this, "输入的手机号不正确", Toast.LENGTH_LONG)
						.show();
				return;
			}
			// A code is sent only when no countdown is running.
			if(countdown == 0){
			sendCode(inputPhone, ApiFacade.operatorId);
			}
			break;
		case R.id.getCode:
			inputPhone = phoneInput.getText().toString().trim();
			if (!InputValidator.isPhoneNumber(inputPhone)) {
				Toast.makeText(ResetRechargePwdActivity.this, "输入的手机号不正确", Toast.LENGTH_LONG)
						.show();
				return;
			}
			// No code is requested here: checkMember must confirm membership first, and message 1
			// then calls sendCode.
			checkMember(inputPhone);

			break;
		case R.id.submit:
			inputPhone = phoneInput.getText().toString().trim();
			String password = passwordInput.getText().toString().trim();
			String rePassword = rePasswordInput.getText().toString().trim();
			String code = codeInput.getText().toString().trim();

			// Checks run in this order: phone, code, new password, repeat, then match; the first
			// failure shows a toast and stops the submit.
			if (!InputValidator.isPhoneNumber(inputPhone)) {
				Toast.makeText(ResetRechargePwdActivity.this, "输入的手机号不正确", Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (code.trim().equals("")) {
				Toast.makeText(ResetRechargePwdActivity.this, "请输入验证码!",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (password.equals("")) {
				Toast.makeText(ResetRechargePwdActivity.this, "请输入新密码!",
						Toast.LENGTH_LONG).show();
				return;
			}

			if (rePassword.equals("")) {
				Toast.makeText(ResetRechargePwdActivity.this, "请再次输入新密码!",
						Toast.LENGTH_LONG).show();
				return;
			}

			if (!rePassword.equals(password)) {
				Toast.makeText(ResetRechargePwdActivity.this, "两次输入的密码不一致!",
						Toast.LENGTH_LONG).show();
				return;
			}

			resetPassword(inputPhone, code, password, ApiFacade.operatorId);
			break;

		}
	}

	// submit
	private void resetPassword(final String phone, final String code,
			final String password, final String operator) {
		new Thread(new Runnable() {
			public void run() {

				// Mode 1 submits the code with the new password, while sendCode uses mode 0 with
				// an empty code and password to only request a code. A null response sends no
				// message.
				ApiResponse response = ApiFacade.setPayPassword(phone, code, password, 1);
				if (response != null && response.isSuccess()) {
					handler.sendEmptyMessage(3);
				} else if (response != null) {
					String errorCode = response.getErrorCode();
					// Error code 947 gets a fixed message about too many wrong codes today; other
					// failures show the server's message.
					if (errorCode.equals("947")) {
						handler.obtainMessage(0,
								new String("验证码连续输错次数超限，今日暂停修改支付密码。"))
								.sendToTarget();
					} else {
						handler.obtainMessage(0, response.getMessage()).sendToTarget();
					}
				}
			}
		}).start();

	}

	/**
	 * 发送验证码
	 * 
	 * @param phone
	 * @param operator
	 */
	private void sendCode(final String phone, final String operator) {
		new Thread(new Runnable() {
			public void run() {

				ApiResponse response = ApiFacade.setPayPassword(phone, "", "", 0);
				if (response != null && response.isSuccess()) {
					// Message 2 starts the countdown only after the server confirms the code was
					// sent.
					handler.sendEmptyMessage(2);
				} else if (response != null) {
					handler.obtainMessage(0, response.getMessage()).sendToTarget();
				}
			}
		}).start();

	}

	/**
	 * Looks up the member card for the phone and keeps its first returned value in resultCode to
	 * choose between the not-member dialog and sending a code.
	 */
	private void checkMember(final String phoneNum) {
		new Thread(new Runnable() {
			public void run() {
				ApiResponse response = ApiFacade.getMemberCard(phoneNum);
				if (response != null && response.isSuccess()) {
					resultCode = response.singleDatas[0];
					// 未查询到会员信息
					if(resultCode.equals("915") || resultCode.equals("10005")){
						handler.sendEmptyMessage(5);
					}else
					handler.sendEmptyMessage(1);
				} else if (response != null) {
					handler.obtainMessage(0, response.getMessage()).sendToTarget();
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The countdown timer is stopped before leaving so its ticks stop posting to the
			// handler.
			if (ResetRechargePwdActivity.exitTimer != null) {
				ResetRechargePwdActivity.exitTimer.cancel(); // 退出计时器
			}
			finish();
			if(source.equals("ConsumptionActivity")){
				Intent intent = new Intent(this,ConsumptionActivity.class);
				startActivity(intent);
			}else if(source.equals("RechargeActivity")){
				Intent intent = new Intent(this,RechargeActivity.class);
				startActivity(intent);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
