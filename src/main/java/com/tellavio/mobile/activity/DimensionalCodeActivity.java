/*
 * A payment screen where the amount is typed on an on-screen keypad and then collected either by
 * scanning the payer's code with the camera or by opening a screen that shows a code. Each resume
 * reloads four config values from preferences into ApiFacade statics and, if they look incomplete,
 * starts a timer that fetches them. A scan result returns through onActivityResult to submitPay,
 * which calls the API on a background thread and drives stateHandler. A submitted order starts a
 * 40-second countdown and a poll of getPayStatus, and either the poll or PayResultReceiver can end
 * the wait. waitingPay and pendingOrderId are the state these paths share.
 */
package com.tellavio.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rennelio.pay.view.LoadingDialog;
import com.rennelio.pay.zxing.CaptureActivity;
import com.rennelio.pay.zxing.DesKeyResult;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.Order;
import com.tellavio.mobile.pos.util.CommonUtil;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.util.DialogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 二维码收款
 */
public class DimensionalCodeActivity extends ParentActivity implements
		View.OnClickListener {
	/**
	 * Action that PayResultReceiver listens for; the registration in onCreate also requires
	 * senders to hold the named permission.
	 */
	private final static String PAY_RECEIVER_ACTION = "com.tellavio.mobile.activity.payreceiver";

	LoadingDialog payWaitDialog;

	/**
	 * The keypad builds the amount here and amountEdit only mirrors it; the OK check and startPay
	 * read this string, not the edit text.
	 */
	private String inputAmount = "";
	/**
	 * 扫描二维码
	 */
	private int MODE_CAPTURE = 0;
	/**
	 * 展示二维码
	 */
	private int MODE_SHOW = 1;

	/**
	 * Set by the radio group: the first child selects capture, any other child selects show.
	 */
	private int payMode = MODE_CAPTURE;
	// 模式选择按钮组
	private RadioGroup payGroup;

	// 屏幕相关
	private Display display;

	private EditText amountEdit;
	private View delAmountView;

	private Button okButton;

	private View keyDotView;

	// 渠道服务定时器
	private TimerTask refreshTask;

	/**
	 * True only from MSG_SUBMITTED until paid or timeout; the receiver and the poll both check it,
	 * so whichever sees success first clears it and the other does nothing more.
	 */
	private boolean waitingPay = false;
	private String pendingOrderId = "";

	/**
	 * Only changes the OK button's background: ok drawable for non-empty text, cancel drawable for
	 * empty; the button stays clickable either way.
	 */
	TextWatcher buttonStateWatcher = new TextWatcher() {
		private int selectionStart;
		private int selectionEnd;

		private CharSequence lastText;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// afterTextChanged reads this, relying on Android calling onTextChanged first with the
			// full current text.
			lastText = s;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			selectionStart = amountEdit.getSelectionStart();
			selectionEnd = amountEdit.getSelectionEnd();
			if (lastText.length() > 0) {
				okButton.setBackgroundResource(R.drawable.posbtnok);
			} else {
				okButton.setBackgroundResource(R.drawable.posbtncancel_normal);
			}
		}
	};
	PayResultReceiver payReceiver;
	/**
	 * 初始化渠道服务信息
	 */
	private Boolean needInit = true;

	// 页面消息处理 - 初始化服务失败提示
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message hides progress first, so the what=1 sent after a successful refresh
			// only dismisses the spinner.
			hideProgress();
			switch (msg.what) {
			case 0:
				DialogUtils.showErrorDialog(DimensionalCodeActivity.this,
						msg.obj.toString());
				break;
			}
		}
	};
	/**
	 * Caps the field at 11 characters and shows the delete view only while text is present.
	 */
	TextWatcher amountLengthWatcher = new TextWatcher() {
		private int selectionStart;
		private int selectionEnd;
		private CharSequence lastText;

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			lastText = s;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			delAmountView.setVisibility(View.VISIBLE);

			selectionStart = amountEdit.getSelectionStart();
			selectionEnd = amountEdit.getSelectionEnd();
			if (lastText.length() > 11) {
				// Removes the character just before the cursor, e.g. cursor at 12 deletes range
				// 11..12; the setText below re-enters this watcher, but at 11 characters the
				// branch is not taken again.
				s.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionStart;
				amountEdit.setText(s);
				amountEdit.setSelection(tempSelection);
			}

			if (lastText.length() == 0) {
				delAmountView.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dimensional_code);

		initViews();

		if (payWaitDialog == null) {
			payWaitDialog = new LoadingDialog(this);
		}

		// Unregistered in onDestroy.
		payReceiver = new PayResultReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(PAY_RECEIVER_ACTION);
		registerReceiver(payReceiver, filter, "com.tellavio.mobile.activity.permission.PAY_RESULT", null);

	}

	private TextView titleText;

	private void initViews() {
		// Adds this activity to the activities list.
		activities.add(this);
		inputAmount = "";
		display = this.getWindowManager().getDefaultDisplay();

		payGroup = (RadioGroup) findViewById(R.id.rg_pay);
		payGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (group.getChildAt(0).getId() == checkedId) {
					payMode = MODE_CAPTURE;
				} else {
					payMode = MODE_SHOW;
				}
			}

		});

		amountEdit = (EditText) findViewById(R.id.amountEditText);
		amountEdit.addTextChangedListener(amountLengthWatcher);
		delAmountView = findViewById(R.id.delamount);
		delAmountView.setOnClickListener(this);

		((Button) findViewById(R.id.key0)).setOnClickListener(new KeypadListener());
		((Button) findViewById(R.id.key1)).setOnClickListener(new KeypadListener());
		((Button) findViewById(R.id.key2)).setOnClickListener(new KeypadListener());
		((Button) findViewById(R.id.key3)).setOnClickListener(new KeypadListener());
		((Button) findViewById(R.id.key4)).setOnClickListener(new KeypadListener());
		((Button) findViewById(R.id.key5)).setOnClickListener(new KeypadListener());
		((Button) findViewById(R.id.key6)).setOnClickListener(new KeypadListener());
		((Button) findViewById(R.id.key7)).setOnClickListener(new KeypadListener());
		((Button) findViewById(R.id.key8)).setOnClickListener(new KeypadListener());
		((Button) findViewById(R.id.key9)).setOnClickListener(new KeypadListener());
		((Button) findViewById(R.id.key10)).setOnClickListener(new KeypadListener());
		// key10View acts as backspace and key10 as the dot; all keypad buttons above share
		// KeypadListener logic.
		keyDotView = findViewById(R.id.key10View);
		keyDotView.setOnClickListener(new KeypadListener());

		((ImageView) findViewById(R.id.title_iv_left))
				.setImageResource(R.drawable.home);
		findViewById(R.id.title_iv_left).setOnClickListener(this);
		((ImageView) findViewById(R.id.title_iv_right))
				.setImageResource(R.drawable.title_back);

		// Registered after amountLengthWatcher, so on each change the length cap runs before the
		// button look updates.
		amountEdit.addTextChangedListener(buttonStateWatcher);
		titleText = (TextView) findViewById(R.id.title_text_center);
		titleText.setText("二维码收单");
		okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		// Starts with the cancel look because the field starts empty.
		okButton.setBackgroundResource(R.drawable.posbtncancel_normal);

		findViewById(R.id.title_iv_rightorder).setVisibility(View.VISIBLE);
		findViewById(R.id.title_iv_rightorder).setOnClickListener(this);
		
		findViewById(R.id.title_iv_right).setVisibility(View.GONE);
	}

	/**
	 * 绑定渠道服务
	 */
	private void refreshQrSettings() {
		// The task runs on the timer thread at once and then every 12 s; it stops when all four
		// statics are set, after a successful fetch, or when the server returns an error, so only
		// a null response leads to another try.
		showProgress(62);
		exitTimer = new Timer();
		refreshTask = new TimerTask() {

			@Override
			public void run() {
				if (ApiFacade.pageSize > 0 && !ApiFacade.remark.equals("")
						&& !ApiFacade.nickname.equals("")
						&& !ApiFacade.avatarUrl.equals("")) {
					hideProgress();
					exitTimer.cancel();
					return;
				}
				ApiResponse res = ApiFacade.getQrCodeConfig();
				if (res != null && res.isSuccess()) {
					// serialNumber is forced to 1; whatever remark and nickname hold after the
					// config call are saved as submitIp and batch.
					ApiFacade.pageSize = 1;
					PreferenceUtil.putInt("serialNumber",
							ApiFacade.pageSize);
					PreferenceUtil.putValue("submitIp", ApiFacade.remark);

					PreferenceUtil.putValue("batch", ApiFacade.nickname);

					if(ApiFacade.avatarUrl.equals("")){
						// 获取秘钥
						DesKeyResult keyResult = ApiFacade.getDesKey();
						// The key is written to avatarUrl and to the desKey preference, which
						// onResume reads back into avatarUrl.
						ApiFacade.avatarUrl = keyResult.getData();
						if (keyResult != null && keyResult.isSuccess()) {
							// 存储秘钥
							keyResult.getData();
							PreferenceUtil
									.putValue("desKey", keyResult.getData());
						}

					}
					
					uiHandler.sendEmptyMessage(1);
					exitTimer.cancel();
				} else if (res != null) {
					exitTimer.cancel();
					uiHandler.obtainMessage(0, res.getErrorMsg()).sendToTarget();
				}
				// Reset after every run so a later onResume can start a new refresh.
				needInit = true;
			}

		};
		exitTimer.schedule(refreshTask, 0, 12000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any pending refresh and releases the receiver registered in onCreate.
		if (exitTimer != null) {
			exitTimer.cancel();
		}
		if (payReceiver != null) {
			unregisterReceiver(payReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are the source of these statics on every resume.
		ApiFacade.remark = PreferenceUtil.getString("submitIp");
		ApiFacade.avatarUrl = PreferenceUtil.getString("desKey");
		ApiFacade.nickname = PreferenceUtil.getString("batch");
		ApiFacade.pageSize = PreferenceUtil.getInt("serialNumber");

		// Refresh runs when serialNumber is 0 or above 99998, or submitIp or desKey is empty;
		// batch is not checked here but is checked by OK.
		if ((ApiFacade.pageSize > 99998 || ApiFacade.pageSize == 0
				|| ApiFacade.remark.equals("") || ApiFacade.avatarUrl
				.equals(""))
				&& needInit) {
			needInit = false;
			refreshQrSettings();
		}
		// startPay already emptied inputAmount, so after returning from a payment screen both are
		// empty.
		amountEdit.setText("");
	}

	long lastClickTime = 0L;

	@Override
	public void onClick(View v) {
		// 防止连续点击
		if(lastClickTime == 0){
			 lastClickTime = System.currentTimeMillis();
		}else{
			  long currentClickTime = System.currentTimeMillis();
			  if(currentClickTime - lastClickTime <= 650){
				  Toast.makeText(this, "请不要频繁操作!", Toast.LENGTH_SHORT).show();
				  return;
				  
			  }
			  lastClickTime = currentClickTime;
			
		}
		
		switch (v.getId()) {
		case R.id.ok:
			// 点击确定按钮
			Log.w("tellavio_log",
					"serialNumber-" + ApiFacade.pageSize + ";submitIp-"
							+ ApiFacade.remark + ";batch-"
							+ ApiFacade.nickname + ";desKey-"
							+ (ApiFacade.avatarUrl == null
									|| ApiFacade.avatarUrl.length() == 0 ? "" : "***"));
			// The desKey value is masked in the log. OK needs serialNumber in 1..999 and submitIp,
			// batch and desKey all non-empty; "0." and "0.00" also count as zero since they parse
			// to 0.
			if (ApiFacade.pageSize > 0 && ApiFacade.pageSize < 1000
					&& !ApiFacade.remark.equals("")
					&& !ApiFacade.nickname.equals("")
					&& !ApiFacade.avatarUrl.equals("")) {
				if (inputAmount.trim().equals("") || inputAmount.trim().equals("0.0")
						|| inputAmount.trim().equals(".")
						|| Double.parseDouble(inputAmount.trim()) == 0) {
					Toast.makeText(DimensionalCodeActivity.this, "输入的消费金额要大于零!",
							Toast.LENGTH_LONG).show();
				} else {
					startPay();

				}
			} else {
				uiHandler.obtainMessage(0, "请稍候,正在获取二维码数据!").sendToTarget();
			}

			break;

		case R.id.title_iv_left:
			// 点击返回首页
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
			break;
		case R.id.title_iv_rightorder:
			// 查看二维码订单
			Intent intent2 = new Intent(this, OrderActivity.class);		
			// Result codes 1 and 2 from this screen make onActivityResult finish this activity.
			intent2.putExtra("type", "dimensionalCode");
			startActivityForResult(intent2,1);
			break;	
		case R.id.delamount:
			// Clears both the keypad buffer and the field.
			inputAmount = "";
			amountEdit.setText("");
			break;
		}

	}

	private void submitPay(final String amount, final String data,
			final String orderId) {

		// Runs off the UI thread and reports only through stateHandler. With no stored desKey, it
		// fetches one, saves it and calls submitPay again, whose new thread then finds the key; a
		// failed fetch posts MSG_FAIL.
		new Thread() {
			@Override
			public void run() {
				String desKey = PreferenceUtil.getString("desKey");
				if ("".equals(desKey)) {
					// 获取秘钥
					DesKeyResult keyResult = ApiFacade.getDesKey();
					if (keyResult.isSuccess()) {
						// 存储秘钥
						PreferenceUtil.putValue("desKey", keyResult.getData());
						submitPay(amount, data, orderId);
					} else {
						stateHandler.obtainMessage(MSG_FAIL,
								"秘钥获取失败：" + keyResult.getMessage()).sendToTarget();
					}
				} else {
					// Resets both countdowns and shows the waiting text before the network call.
					stateHandler.sendEmptyMessage(MSG_WAITING);
					DesKeyResult keyResult = ApiFacade.qrCodePay(desKey,
							amount, data, orderId);

					if (keyResult.isSuccess()) {
						// pendingOrderId is set before MSG_SUBMITTED turns waitingPay on, so the
						// receiver can match the id once waiting starts.
						pendingOrderId = orderId;
						stateHandler.sendEmptyMessage(MSG_SUBMITTED);

						// The first poll goes out after 1 s, so MSG_SUBMITTED, sent immediately,
						// has already set waitingPay when it arrives.
						Message msgBack = Message.obtain(stateHandler,
								MSG_POLL, orderId);
						stateHandler.sendMessageDelayed(msgBack, 1000);
					} else {
						stateHandler.obtainMessage(MSG_FAIL,
								keyResult.getMessage()).sendToTarget();
					}
				}
			}
		}.start();
	}

	// 支付结果
	class PayResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 1、获取消息参数
			boolean isPass = intent.getBooleanExtra("pay_success", false);
			String orderId = intent.getStringExtra("order_id");
			String desc = intent.getStringExtra("pay_result");

			// Ignored unless pay_success is true, a payment is being waited on and order_id equals
			// the pending id.
			if (isPass && waitingPay && pendingOrderId.equals(orderId)) {
				waitingPay = false;
				stateHandler.obtainMessage(MSG_PAID, desc).sendToTarget();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 1 and 2 finish regardless of request code; otherwise only a 10001/10002 reply with
		// data goes to submitPay, using the amount from the returned "money" extra since startPay
		// cleared inputAmount.
		if(resultCode==1){
			finish();
		}else if(resultCode==2){
			finish();
		}else{
			if (requestCode == 10001 && resultCode == 10002 && data != null) {
				String result = data.getStringExtra("data");
				String amount = data.getStringExtra("money");
				String orderSn = data.getStringExtra("orderId");
				submitPay(amount, result,orderSn);
			}
		}	
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	private class KeypadListener implements View.OnClickListener {

		public KeypadListener() {

		}

		/**
		 * key10 maps to "10" (dot), key10View to "11" (backspace), and every other key to its
		 * button text; keys do nothing while amountEdit is hidden.
		 */
		public void onClick(View v) {
			String key = "";
			if (v.getId() == R.id.key10) {
				key = "10";
			} else if (v.getId() == R.id.key10View) {
				key = "11";
			} else {
				key = ((Button) v).getText().toString();
			}

			if (amountEdit.getVisibility() == View.VISIBLE) {

				if (key.equals("10")) {
					// A second dot is ignored; a dot on an empty buffer becomes "0.".
					if (!inputAmount.contains(".")) {
						inputAmount += ".";
						if (inputAmount.indexOf(".") == 0 && inputAmount.length() == 1) {
							inputAmount = "0" + inputAmount;
						}

						amountEdit.setText("" + inputAmount.trim());

						amountEdit.setSelection((inputAmount.length()));
					}

				} else if (key.equals("11")) {
					// Drops the last character, e.g. "0." becomes "0"; an empty buffer stays
					// empty.
					if (!inputAmount.equals("")) {
						inputAmount = inputAmount.substring(0, inputAmount.length() - 1);
					}
					amountEdit.setText(inputAmount);
					amountEdit.setSelection((inputAmount.length()));
				} else {
					String dot = "";
					// Allows at most two decimals: "12.34" ignores further digits, while "12."
					// splits into one part and gives empty decimals.
					if (inputAmount.contains(".")) {
						try {
							dot = inputAmount.split("\\.").length > 1 ? inputAmount
									.split("\\.")[1] : "";
							if (dot.length() >= 2) {
								return;
							}
						} catch (Exception e2) {
							e2.printStackTrace();
						}

					}
					// A buffer already 9 characters long, dot included, rejects digits.
					if (inputAmount.length() >= 9) {
						Toast.makeText(DimensionalCodeActivity.this,
								"输入的消费金额过大!", Toast.LENGTH_LONG).show();
					} else {
						inputAmount += key;
						// Drops a leading zero unless a dot follows it: "0" plus "5" gives "5",
						// "00" gives "0", and "0.5" is kept.
						if (inputAmount.indexOf("0") == 0
								&& inputAmount.length() > 1
								&& inputAmount.indexOf(".") != 1) {
							inputAmount = inputAmount.substring(1);
						}

						String temp = inputAmount.trim();

						// Affects only the displayed text; inputAmount is unchanged.
						if (temp.indexOf(".") == 0) {
							temp = temp.replace(".", "0.");
						}
						amountEdit.setText(temp.trim());
						amountEdit.setSelection(temp.length());
					}

				}
			}
		}

	}

	// 按所选模式发起收款
	private void startPay() {

		// Capture waits for request 10001 in onActivityResult with the "amout" extra; show opens a
		// screen without a result. Both clear inputAmount, while the field keeps its text until
		// the next onResume.
		if (payMode == MODE_CAPTURE) {
			// 摄像头扫码
			 Intent cameraIntent = new Intent(this, CaptureActivity.class);
			 cameraIntent.putExtra("amout", inputAmount);
			 startActivityForResult(cameraIntent, 10001);
		} else if (payMode == MODE_SHOW) {
			// 生成二维码图片显示
			waitingPay = false;
			Intent showIntent = new Intent(this, ShowDimensionalCodeActivity.class);		
			showIntent.putExtra("amout", inputAmount);		
			startActivity(showIntent);
		}
		inputAmount = "";
	}

	/**
	 * Message codes handled by stateHandler on the main thread.
	 */
	private final int MSG_FAIL = 100;
	private final int MSG_TICK_PAY = 101;
	private final int MSG_PAID = 102;

	private final int MSG_WAITING = 103;
	private final int MSG_COUNTDOWN_END = 104;
	
	private final int MSG_SUBMITTED = 105;
	private final int MSG_TIMEOUT = 106;
	
	private final int MSG_POLL = 107;
	
	/**
	 * closeCountdown gives 4 one-second ticks before the dialog closes; payCountdown gives 40
	 * before timeout. MSG_WAITING resets both.
	 */
	private int closeCountdown = 4;
	private int payCountdown = 40;

	/**
	 * Submitted starts the pay ticks; paid, failure and timeout each stop the ticks, and failure
	 * and timeout show a message that stays for the close countdown.
	 */
	private Handler stateHandler = new Handler() {
		@Override
		public void handleMessage(Message inputMessage) {
			switch (inputMessage.what) {
			case MSG_FAIL:
				Log.i("tellavio_log", "创建失败：" + inputMessage.obj);
				payWaitDialog.showText(String.valueOf(inputMessage.obj));
				stateHandler.sendEmptyMessage(MSG_COUNTDOWN_END);
				stateHandler.removeMessages(MSG_TICK_PAY);
				break;
			case MSG_TICK_PAY:
				// From 40 it ticks down to 0 and the next tick sends MSG_TIMEOUT, about 40 s after
				// submission, since the first tick is immediate.
				if (payCountdown > 0) {
					payCountdown--;
					stateHandler.sendEmptyMessageDelayed(MSG_TICK_PAY, 1000);
					break;
				}
				stateHandler.removeMessages(MSG_TICK_PAY);
				stateHandler.sendEmptyMessage(MSG_TIMEOUT);
				break;
			case MSG_PAID:
				stateHandler.removeMessages(MSG_POLL);
				stateHandler.removeMessages(MSG_TICK_PAY);
				payWaitDialog.dismissIfShowing();
				waitingPay = false;
				pendingOrderId = "";
				
				CommonUtil.showErrorDialog(DimensionalCodeActivity.this, String.valueOf(inputMessage.obj));
				break;
			case MSG_WAITING:
				payWaitDialog.showText("等待支付结果...");
				closeCountdown = 4;
				payCountdown = 40;
				break;
			case MSG_COUNTDOWN_END:
				if (closeCountdown > 0) {
					closeCountdown--;
					stateHandler.sendEmptyMessageDelayed(
							MSG_COUNTDOWN_END, 1000);
					break;
				}
				// Reached after four delayed resends, about 4 s after the first MSG_COUNTDOWN_END.
				payWaitDialog.dismissIfShowing();
				stateHandler
						.removeMessages(MSG_COUNTDOWN_END);
				break;
			case MSG_SUBMITTED:
				waitingPay = true;
				payWaitDialog.showText("等待支付结果...");
				stateHandler.sendEmptyMessage(MSG_TICK_PAY);
				break;
			case MSG_TIMEOUT:
				waitingPay = false;
				stateHandler.removeMessages(MSG_POLL);
				payWaitDialog.showText("订单支付超时，请在订单管理中查看支付结果！");
				stateHandler
						.sendEmptyMessage(MSG_COUNTDOWN_END);
				stateHandler.removeMessages(MSG_TICK_PAY);
				break;
			case MSG_POLL:
				final String orderNo = (String)inputMessage.obj;
				// Stops polling once paid or timed out.
				if(!waitingPay){
					stateHandler.removeMessages(MSG_POLL);
					break;
				}
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						Order order = new Order();
						// The empty Order is passed in and read after the call; success posts
						// MSG_PAID with its total fee, and anything else polls again in 500 ms.
						ApiResponse response = ApiFacade.getPayStatus(orderNo, "", order);
						if(response != null && response.isSuccess() && waitingPay && order!=null && order.isSuccess()){
							waitingPay = false;
							stateHandler.removeMessages(MSG_POLL);
							stateHandler.obtainMessage(MSG_PAID, "您成功收款"+order.getTotalFee()+"元，订单号："+orderNo).sendToTarget();
						}else{
							Message msgBack = Message.obtain(stateHandler,
									MSG_POLL, orderNo);
							stateHandler.sendMessageDelayed(msgBack, 500);
						}
						
					}
				}).start();
				break;
				default:
					break;
			}
		}
	};
	
}
