/*
 * Runs a prepaid card recharge screen: the user keys a phone number on an on-screen keypad, the
 * member card is looked up, an amount is keyed, an order is created, and payment is taken in cash
 * or by card through a card device. Network calls run on plain worker threads and report back by
 * posting numbered messages to handler, whose cases change the visible views on the UI thread.
 * ControlMap keeps a stack of panel ids that back navigation pops, and message 10 calls
 * switchLayout to redraw whichever panel is now on top. Fields such as phoneNumber, typedAmount,
 * orderId, transactionId, isBankCard and retryCount carry state between the click handlers, worker
 * threads and handler cases.
 */
package com.tellavio.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.ChunkBuffer;
import com.tellavio.mobile.domain.PayInfo;
import com.tellavio.mobile.domain.SelectableItem;
import com.tellavio.mobile.domain.Ticket;
import com.tellavio.mobile.pos.util.CommonUtil;
import com.tellavio.mobile.pos.util.ElecPaymentApplicatoin;
import com.tellavio.mobile.pos.util.TlvCodec;
import com.tellavio.mobile.pos.util.TlvTags;
import com.tellavio.mobile.util.DialogUtils;
import com.tellavio.mobile.util.HttpHelper;
import com.tellavio.mobile.util.InputValidator;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RechargeActivity extends ParentActivity implements View.OnClickListener 
{
	private View amountView;

	String pendingMessage = "";

	protected int sessionState;

	/**
	 * Counts failed payment submissions seen by message 11: below 3 the payment is resubmitted,
	 * 1314 makes a failure do nothing, and any other value opens the retry dialog.
	 */
	protected int retryCount;

	/**
	 * Stack of visible panels. initViews pushes the bottom_button panel as its root, and a stack
	 * of size 1 is what makes back go to the home screen.
	 */
	protected ControlMap controlMap = new ControlMap();

	private Button creditCardButton;
	private Button cashButton;
	private Button directPayButton;
	private LinearLayout selectPayLayout;
	private LinearLayout promotionsLayout;
	private LinearLayout payLayout;

	private LinearLayout bottomButtonLayout;
	private LinearLayout transactionLayout;

	private EditText phoneEdit;
	private EditText amountEdit;
	private View deleteAmountButton;
	private EditText password1Edit;
	private View password1DelButton;
	private View passwordDelButton;
	private TextView centerText;
	private LinearLayout determiningPaymentLayout;
	private LinearLayout parentLayout;
	private LinearLayout keyBoardLayout;
	private TextView rechargeAmountText;
	private TextView titleText;
	private View memberInfoView;
	private View bottomBar;
	public EditText passwordEdit;

	/**
	 * Phone number built by KeyPadListener; phoneEdit only displays it, so code that changes the
	 * number must update this string and not just the field.
	 */
	private String phoneNumber = "";

	protected String transactionId = "";

	/**
	 * Time of the last accepted click or back press, shared by onClick and onKeyDown for the 650
	 * ms debounce; 0 means nothing has been accepted yet.
	 */
	long lastClickTime = 0L;

	private TextView paymentTypeText, rechargeCardText;

	/**
	 * True for card payments and false for cash; it chooses the branch in submitPayment, in the
	 * determinablePayments click and in handler cases 4, 5, 7 and 12.
	 */
	private boolean isBankCard;

	private View distanceLine;

	private View distanceLine2;

	/**
	 * Order id returned by createOrder; it is also placed at the end of the card device packet and
	 * compared with cancelOrderId before paying.
	 */
	private String orderId;

	private String balance = "";

	/**
	 * Status from the member card lookup. "915" and "10005" make the OK press open the password
	 * dialog and make the balance show "--"; it is cleared once a password is set.
	 */
	private String cardStatus = "";

	byte[] payData = null;

	/**
	 * Checked by message 4 before a card payment is submitted; cleared before the card lookup and
	 * at the start of each createOrder.
	 */
	Boolean requestFailed = false;

	/**
	 * Read by both back paths to warn before leaving a panel; cleared by messages 6, 7, 12 and 13.
	 */
	private boolean orderPending = false;

	private TextView balanceText;

	/**
	 * Kept so messages 7 and 13 can dismiss a success dialog that is already open before showing a
	 * new one.
	 */
	private Dialog successDialog;

	/**
	 * Key that KeyPadListener maps to "10", which adds the decimal point during amount entry;
	 * setKeyEnabled toggles only this key.
	 */
	private View keyTen;

	/**
	 * Key mapped to "11", which deletes the last typed character; nothing in this class disables
	 * it, so it works on both the phone and amount panels.
	 */
	private View keyTenView;

	private PayInfo pendingOrder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge);
		initViews();
		Log.i("onCreate", "onCreate");
	}

	/**
	 * Registers this activity in activities and rechargeActivity, looks up every view and attaches
	 * listeners; it runs once from onCreate.
	 */
	private void initViews() {
		activities.add(this);
		rechargeActivity = this;
		amountView = findViewById(R.id.amountView);
		balanceText = (TextView)findViewById(R.id.balanceText);
		rechargeCardText = (TextView)findViewById(R.id.rechargeCard);
		parentLayout = (LinearLayout)findViewById(R.id.parentView);
		promotionsLayout = (LinearLayout)findViewById(R.id.use_Promotions);
		payLayout = (LinearLayout)findViewById(R.id.use_pay);
		paymentTypeText = (TextView)findViewById(R.id.selectpayment);
		directPayButton = (Button)findViewById(R.id.directPaymentsButton);
		directPayButton.setOnClickListener(this);
		selectPayLayout = (LinearLayout)findViewById(R.id.selectPay);
		cashButton = (Button)findViewById(R.id.cash);
		creditCardButton = (Button)findViewById(R.id.creditCard);
		cashButton.setOnClickListener(this);
		creditCardButton.setOnClickListener(this);
		transactionLayout = (LinearLayout)findViewById(R.id.transactionInformation);
		bottomButtonLayout = (LinearLayout)findViewById(R.id.bottom_button);
		
		// setContainer must run before the first addView, because addView measures and animates
		// the container. bottom_button becomes the root panel at index 0, which resetToRoot keeps.
		controlMap.setContainer(parentLayout);
		controlMap.addView(R.id.bottom_button, bottomButtonLayout);

		((Button)findViewById(R.id.ok)).setOnClickListener(this);
		phoneEdit = (EditText)findViewById(R.id.phoneEditText);
		// Mode 2 makes the shared delete button clear phoneNumber together with this field; mode 1
		// below clears typedAmount instead.
		phoneEdit.addTextChangedListener(new ClearableWatcher(2, phoneEdit));
		amountEdit = (EditText)findViewById(R.id.amountEditText);
		amountEdit.addTextChangedListener(new ClearableWatcher(1, amountEdit));
		deleteAmountButton = findViewById(R.id.delamount);
		// ClearableWatcher replaces this listener the first time either field gets text, so
		// afterwards the button clears a field instead of going through onClick.
		deleteAmountButton.setOnClickListener(this);

		this.centerText = ((TextView)findViewById(R.id.centerText));
		determiningPaymentLayout = (LinearLayout)findViewById(R.id.determiningPayment);
		keyBoardLayout = (LinearLayout)findViewById(R.id.keyBoard);
		rechargeAmountText = (TextView)findViewById(R.id.rechargeAmount);
		titleText = (TextView)findViewById(R.id.title_text_center);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText("请输入预存手机号");
		memberInfoView = findViewById(R.id.memberInformationView);
		bottomBar = findViewById(R.id.rl_bottom2);
		distanceLine = findViewById(R.id.distance);
		distanceLine2 = findViewById(R.id.distance2);
		((Button)findViewById(R.id.cancelOrder)).setOnClickListener(this);
		((Button)findViewById(R.id.determinablePayments)).setOnClickListener(this);
		((Button)findViewById(R.id.key0)).setOnClickListener(new KeyPadListener());
		((Button)findViewById(R.id.key1)).setOnClickListener(new KeyPadListener());
		((Button)findViewById(R.id.key2)).setOnClickListener(new KeyPadListener());
		((Button)findViewById(R.id.key3)).setOnClickListener(new KeyPadListener());
		((Button)findViewById(R.id.key4)).setOnClickListener(new KeyPadListener());
		((Button)findViewById(R.id.key5)).setOnClickListener(new KeyPadListener());
		((Button)findViewById(R.id.key6)).setOnClickListener(new KeyPadListener());
		((Button)findViewById(R.id.key7)).setOnClickListener(new KeyPadListener());
		((Button)findViewById(R.id.key8)).setOnClickListener(new KeyPadListener());
		((Button)findViewById(R.id.key9)).setOnClickListener(new KeyPadListener());

		keyTen = findViewById(R.id.key10);
		keyTen.setOnClickListener(new KeyPadListener());
		keyTenView = findViewById(R.id.key10View);
		keyTenView.setOnClickListener(new KeyPadListener());

		((ImageView)findViewById(R.id.title_iv_left)).setImageResource(R.drawable.home);
		findViewById(R.id.title_iv_left).setOnClickListener(this);
		((ImageView)findViewById(R.id.title_iv_right)).setImageResource(R.drawable.title_rightback);
		findViewById(R.id.title_iv_right).setOnClickListener(this);
		findViewById(R.id.title_iv_rightorder).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.title_txt_right)).setText("重置密码");
		findViewById(R.id.title_iv_rightorder).setOnClickListener(this);
		// The back arrow starts hidden, although its click case in onClick stays wired.
		findViewById(R.id.title_iv_right).setVisibility(View.GONE);
	}

	/**
	 * Enabled only while the amount is being typed. Disabling it during phone entry matters
	 * because KeyPadListener's phone branch has no case for this key and would append the text
	 * "10" to phoneNumber.
	 */
	public void setKeyEnabled(Boolean enable) {
		if (enable) {
			keyTen.setEnabled(true);
		}
		else {
			keyTen.setEnabled(false);
		}
	}

	/**
	 * Card payment is offered only when ApiFacade.autoLogin is set; the check runs again on every
	 * resume, so the button follows the current value each time the screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!ApiFacade.autoLogin) {
			creditCardButton.setClickable(false);
			creditCardButton.setBackgroundResource(R.drawable.btn_bg_enabled);
		}
		else {
			creditCardButton.setClickable(true);
			creditCardButton.setBackgroundResource(R.drawable.btn_help);
		}
	}

	/**
	 * Used by message 16 to show the amount. The result prints through String.valueOf, so "12.5"
	 * shows as 12.5, while the OK path shows 12.50 through formatAmount.
	 */
	private Double parseAmount(String amount) {
		double amountDouble = Double.parseDouble(amount.trim());
		return this.roundToCents(amountDouble);
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value, so 2.675, stored just below that,
	 * rounds HALF_UP to 2.67. The last step multiplies by 100, rounds and divides to turn the
	 * two-decimal value back into the nearest double.
	 */
	public double roundToCents(double d) {
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		double d1 = bd.doubleValue();
		return Math.round(d1 * 100L) / 100.0;
	}

	@Override
	public void onClick(View v) {
		// A click within 650 ms of the last accepted one is refused with a toast and does not move
		// lastClickTime, so during rapid tapping the first tap after the 650 ms window is
		// accepted.
		if (lastClickTime == 0) {
			lastClickTime = System.currentTimeMillis();
		}
		else {
			if (System.currentTimeMillis() - lastClickTime <= 650) {
				Toast.makeText(RechargeActivity.this, "请不要频繁操作!", Toast.LENGTH_SHORT).show();
				return;
			}
			lastClickTime = System.currentTimeMillis();
		}

		switch (v.getId()) {

		// Cancels on a worker thread using transactionId. Success and error code "7019" both lead
		// to message 6, which pops the panel; "7020" and "7021" also queue message 9 for
		// checkReversal(true) ahead of the error dialog. A null response posts no message.
		case R.id.cancelOrder:
			showProgress(26);
			new Thread(new Runnable() {

				@Override
				public void run() {
					ApiResponse apiResponse = ApiFacade.cancelOrder(transactionId);
					if (apiResponse != null && apiResponse.isSuccess()) {
						handler.sendEmptyMessage(6);
					}
					else if (apiResponse != null) {
						if (apiResponse.getErrorCode().equals("7019")) {
							handler.sendEmptyMessage(6);
						}
						else {
							if (apiResponse.getErrorCode().equals("7020") || apiResponse.getErrorCode().equals("7021")) {
								retryPending = true;
								retryMode = 1;
								handler.sendEmptyMessage(9);
							}
							handler.obtainMessage(0, apiResponse.getErrorMsg()).sendToTarget();
						}
					}
				}
			}).start();

			break;
		case R.id.determinablePayments:
			// An orderId equal to cancelOrderId is treated as already cancelled, and message 3
			// resets the screen and closes the activity.
			if (cancelOrderId.equals(orderId)) {
				Toast.makeText(RechargeActivity.this, "订单已经被取消,请重新创建订单!", Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(3);
			} else {
				retryCount = 0;
				if (isBankCard) {
					if (ensurePosReady()) {
						startCardPayment(amountEdit.getText().toString().trim());
					}
				} else {
					submitPayment();
				}
			}

			break;
		// Card mode with the order created straight away, without going through message 5.
		case R.id.directPaymentsButton:
			this.paymentTypeText.setText("红包支付");
			this.isBankCard = true;
			createOrder("");
			break;
		// Message 5 runs on the UI thread after this click handler returns, so the label set just
		// after the send is already in place when payment starts.
		case R.id.cash:
			this.isBankCard = false;
			handler.sendEmptyMessage(5);
			this.paymentTypeText.setText("现金支付");
			break;
		// connectRequested is set before message 5 reaches ensurePosReady.
		case R.id.creditCard:
			this.isBankCard = true;
			connectRequested = true;
			handler.sendEmptyMessage(5);
			this.paymentTypeText.setText("刷卡支付");
			break;
		// OK has two roles, chosen by which field is visible: confirming the typed amount, or
		// looking up the member card for the typed phone number.
		case R.id.ok:
			this.centerText.setText("");
			if (this.amountEdit.getVisibility() == View.VISIBLE) {

				// "" and "." are caught by the equality tests before parseDouble, which would
				// throw on them; "0.00" reaches the parse and fails the zero test.
				if (this.typedAmount.trim().equals("") || this.typedAmount.trim().equals(".") || this.typedAmount.trim().equals("0.0") || Double.parseDouble(this.typedAmount.trim()) == 0) {
					Toast.makeText(this, "输入的消费金额要大于零!", Toast.LENGTH_LONG).show();
					return;
				}
				// Card statuses 915 and 10005 must set a password first. After it succeeds, message 16
				// runs the same steps as the else branch below.
				if (this.cardStatus.equals("915") || this.cardStatus.equals("10005")) {
					showSetPasswordDialog();
				}
				else {
					// Clears the ids of any earlier order so createOrder starts fresh; pushing
					// use_Promotions adds the payment selection panel to the back stack.
					tradeType = 3;
					transactionId = "";
					orderId = "";
					pendingOrder = null;

					this.directPayButton.setVisibility(View.GONE);
					this.rechargeAmountText.setText("\u00a5" + formatAmount(typedAmount));
					this.phoneEdit.setVisibility(View.GONE);
					this.phoneEdit.setText("");
					this.amountEdit.setVisibility(View.GONE);
					this.setKeyEnabled(false);
					this.deleteAmountButton.setVisibility(View.GONE);
					this.bottomBar.setVisibility(View.GONE);
					this.distanceLine2.setVisibility(View.VISIBLE);
					this.distanceLine.setVisibility(View.GONE);
					this.selectPayLayout.setVisibility(View.VISIBLE);
					this.titleText.setText("请选择付款方式");
					this.centerText.setText("请选择付款方式:");
					this.keyBoardLayout.setVisibility(View.GONE);
					controlMap.addView(R.id.use_Promotions, promotionsLayout);
					createOrder("");
				}
			} else if (this.phoneEdit.getVisibility() == View.VISIBLE) {
				this.tradeType = 3;
				if (this.phoneEdit.getText().toString().equals("")) {
					Toast.makeText(this, "请输入预存手机号!", Toast.LENGTH_LONG).show();
				} else {
					// Validates phoneNumber, the keypad's backing string, while the empty check
					// above reads the field; the two match as long as only the keypad and
					// ClearableWatcher change them.
					if (!InputValidator.isMobileNumber(this.phoneNumber.trim())) {
						Toast.makeText(this, "您输入的手机号格式不正确!", Toast.LENGTH_LONG).show();
						return;
					}
					requestFailed = false;
					showProgress(4);
					new Thread(new Runnable() {

						@Override
						public void run() {
							ApiResponse apiResponse = ApiFacade.getMemberCard(phoneNumber);
							if (apiResponse != null && apiResponse.isSuccess()) {

								// The card status and balance are written on the worker thread
								// before message 14 is posted, so the handler reads the new
								// values.
								cardStatus = apiResponse.singleDatas[0];
								balance = apiResponse.singleDatas[1];
								handler.sendEmptyMessage(14);
							} else if (apiResponse != null) {
								// Error code "931" posts message 17, a toast, instead of the error
								// dialog.
								if (apiResponse.getErrorCode().equals("931")) {
									handler.sendEmptyMessage(17);
								} else {
									handler.obtainMessage(0, apiResponse.getErrorMsg()).sendToTarget();
								}
							}
						}
					}).start();
				}
			}
			break;
		// The delete buttons of the password dialog use this activity as their listener, so they
		// share the 650 ms debounce.
		case R.id.password1_del:
			if (password1Edit != null) {
				password1Edit.setText("");
			}
			break;
		case R.id.password_del:
			if (passwordEdit != null) {
				passwordEdit.setText("");
			}
			break;
		// Goes home through a new HomeActivity intent; this activity is not finished here.
		case R.id.title_iv_left:
			Intent intent = new Intent(RechargeActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
			break;
		case R.id.title_iv_right:
			// A single-entry stack means the phone panel is on top, so back leaves for home;
			// otherwise the top panel is unlocked and popped, unless an order is pending.
			if (controlMap.getSize() == 1) {
				Intent homeBackIntent = new Intent(RechargeActivity.this, HomeActivity.class);
				homeBackIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(homeBackIntent);
			} else {
				if (orderPending) {
					Toast.makeText(RechargeActivity.this, "请先取消订单!", Toast.LENGTH_SHORT).show();
				} else {
					controlMap.unlock();
					controlMap.popView();
				}
			}
			break;
		case R.id.title_iv_rightorder:
			Intent resetPwdIntent = new Intent(RechargeActivity.this, ResetRechargePwdActivity.class);
			resetPwdIntent.putExtra("which", "RechargeActivity");
			// The current phoneNumber is passed under "phoneNum" and is empty if no number has
			// been typed yet.
			resetPwdIntent.putExtra("phoneNum", phoneNumber);
			Log.d("trace", "phone====" + phoneNumber);
			startActivity(resetPwdIntent);
			break;
		}
	}

	/**
	 * Checks the amount, then sends the payment request to the card device on PosThread. The
	 * amount is formatted with %.2f, so 0.004 gives "0.00" and is rejected, and text longer than
	 * 13 characters is rejected as too large.
	 */
	public void startCardPayment(String amountString) {
		printMode = 1;
		String money = amountString.toString();
		String showMoney;
		double moneyDouble;
		if (money.equals("")) {
			Toast.makeText(this, R.string.pay_not_null, Toast.LENGTH_LONG).show();
		} else if(money.equals(".")) {
			Toast.makeText(this, R.string.pay_error, Toast.LENGTH_LONG).show();
		} else {
			moneyDouble = Double.parseDouble(money);
			// %.2f rounds to two decimals, so "12.5" gives "12.50", which then passes every check
			// below.
			showMoney = String.format("%.2f", moneyDouble);
			Log.i("showMoney", "-1--" + showMoney);
			if (moneyDouble <= 0) {
				Toast.makeText(RechargeActivity.this, "支付金额不对,请退出请重启应用!", Toast.LENGTH_LONG).show();
			} else if (showMoney.equals("0.00")) {
				Toast.makeText(this, R.string.money_not_no, Toast.LENGTH_LONG).show();
			} else if (showMoney.length() > 13) {
				Toast.makeText(RechargeActivity.this, R.string.money_too_much, Toast.LENGTH_LONG).show();
			} else {
				Log.i(logTag, "发起消费");
				if(!HttpHelper.isNetworkAvailable(this)) {
					Toast.makeText(RechargeActivity.this, "网络没有连接,请检查网络!", Toast.LENGTH_LONG).show();
					return;
				}
				cardPayAmount = showMoney;
				// The device packet is the formatted amount, the merchant number, the terminal
				// number, the literal 16 and orderId joined into one hex string and parsed into
				// bytes; a change to any piece moves every piece after it.
				String amount = CommonUtil.formatAmountField(showMoney);
				Log.i(logTag, "传给pos机的消费金额" + amount);
				Log.i(logTag, "商户编号：" + paymentApp.getMerchantNo() + "终端编号：" + paymentApp.getTerminalNo());
				byte[] data = CommonUtil.parseHexString(new StringBuilder().append(amount).append(paymentApp.getMerchantNo())
						.append(paymentApp.getTerminalNo()).append(16).append(orderId).toString());
				Log.i(logTag, "消费组包:" + new String(data));
				Log.i(logTag, "消费组包:" + CommonUtil.bytesToHex(data));
				// Locks the panel stack so back presses cannot pop the current panel while the
				// device operation runs. createOrder and submitPayment unlock it on success.
				controlMap.lock();
				// payItem carries orderId into the device step; submitPayment sets it back to null
				// when it starts.
				payItem = new SelectableItem();
				payItem.setLabel(orderId);
				new PosThread(1, data, null, null).start();
			}
		}
	}

	/**
	 * Shares the onClick debounce. Unlike the title-bar back button, it calls popView after the
	 * pending-order toast and does not unlock first, so while the stack is locked the pop returns
	 * without changing anything.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {  
        if ((keyCode == KeyEvent.KEYCODE_BACK)) 
        { 	
        	if (lastClickTime == 0) {
    			lastClickTime = System.currentTimeMillis();
    		}
    		else {
    			if (System.currentTimeMillis() - lastClickTime <= 650) {
    				Toast.makeText(RechargeActivity.this, "请不要频繁操作!", Toast.LENGTH_SHORT).show();
    				return true;
    			}
    			lastClickTime = System.currentTimeMillis();
    		}
    		Log.d("trace", "controlMap.getSize()=======" + controlMap.getSize());
        	if(this.controlMap.getSize() == 1){
        		Intent intent = new Intent(RechargeActivity.this, HomeActivity.class);
    			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    			startActivity(intent);
        	}else{
        		if (orderPending) {
    				Toast.makeText(RechargeActivity.this, "请先取消订单!", Toast.LENGTH_SHORT).show();
    			}
    			controlMap.popView();
        	}
			// Returning true consumes the back key, so the system never finishes this activity on
			// back.
			return true;  
        }else{  
            return super.onKeyDown(keyCode, event);  
        } 
    } 
	
	/**
	 * Returns two decimals: "12.5" gives "12.50", and "0.5" gives ".50" from the ".00" pattern,
	 * then "0.50" after the prefix step. A positive value that rounds to zero, such as 0.004,
	 * gives ".00" and then an empty string, while an empty or zero input gives "0.00". createOrder
	 * and submitPayment send this result to the server.
	 */
	private String formatAmount(String amount) {
		String fAmount;
		System.out.println(amount + "-------!------");
		if (amount.trim().equals("") || amount.trim().equals("0.0") || Double.parseDouble(amount.trim()) == 0) {
			fAmount = "0.00";
		} else {
			double value = 0;
			try {
				value = Double.parseDouble(amount);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DecimalFormat df = new DecimalFormat(".00");
			fAmount = df.format(value);
			if (fAmount.equals("0") || fAmount.equals("0.0") || fAmount.equals("0.00") || fAmount.equals(".00") || fAmount.equals(".0")) {
				fAmount = "";
			}
			
			if (fAmount.indexOf(".") != -1 && fAmount.indexOf(".") == 0) {
				fAmount = fAmount.replace(".", "0.");
			}
		}
		return fAmount;
	}

	/**
	 * Creates the recharge order on a worker thread, with a new Ticket in currentOrder that
	 * handler cases 5, 7, 8 and 12 later edit. On success both transactionId and orderId take the
	 * returned id and the panel stack is unlocked; message 1 has no handler case, so it only hides
	 * the progress indicator. Error "7009" copies orderId into transactionId and posts 101, which
	 * likewise only hides progress.
	 */
	private void createOrder(String password) {
		requestFailed = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				showProgress(27);
				currentOrder = new Ticket();
				ApiResponse apiResponse = ApiFacade.createRecharge(phoneNumber, formatAmount(amountEdit.getText().toString()) + "", "cardload", currentOrder, isBankCard);
				if (apiResponse != null && apiResponse.isSuccess()) {
					try {
						transactionId = apiResponse.getSingleData();
						orderId = apiResponse.getSingleData();
						handler.sendEmptyMessage(1);
						controlMap.unlock();
					} catch (Exception e) {
						e.printStackTrace();
						handler.obtainMessage(0, e.toString()).sendToTarget();
					}
				}
				else if (apiResponse != null) {
					if (apiResponse.getErrorCode().equals("7009")) {
						transactionId = orderId;
						handler.sendEmptyMessage(101);
					} else {
						handler.obtainMessage(0, apiResponse.getErrorMsg()).sendToTarget();
					}
				}
			}
		}).start();
	}

	/**
	 * Shown by message 11 once the automatic resubmits are used up; it cannot be dismissed with
	 * back. OK resets retryCount to 0, which allows another three automatic resubmits.
	 */
	public void showSubmitRetryDialog() {
		final AlertDialog retryDialog = new AlertDialog.Builder(this).create();
		retryDialog.setCancelable(false);
		retryDialog.show();
		Window window = retryDialog.getWindow();
		window.setContentView(R.layout.dialog_redsubmitted);
		((Button)window.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retryCount = 0;
				submitPayment();
				retryDialog.dismiss();
			}
		});
		((Button)window.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a card, cancel still resubmits once with retryCount 1314, so a further
				// failure in message 11 does nothing, and it shows the success dialog through
				// message 13 without waiting for that result. For cash it only closes the dialog.
				if (isBankCard) {
					retryCount = 1314;
					submitPayment();
					handler.sendEmptyMessage(13);
				}
				retryDialog.dismiss();
			}
		});
	}

	/**
	 * Submits the payment on a worker thread. For a card, the device data come from the
	 * ElecPaymentApplicatoin key buffer parsed as TLV, and the card number, track, PIN and IC
	 * values are found by tag and turned into strings with the platform charset. Cash sends empty
	 * strings in those four places. Both send formatAmount of the field text and orderId.
	 */
	public void submitPayment() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				payItem = null;
				sessionState = 0;
				ApiResponse apiResponse;
				if (isBankCard) {
					showProgress(14);
					payData = ElecPaymentApplicatoin.getInstance().getKey();
					List<ChunkBuffer> chunks = TlvCodec.parseTlv(payData);
					byte[] pinData = TlvCodec.findTlvValue(TlvTags.PIN_DATA, chunks);
					byte[] trackData = TlvCodec.findTlvValue(TlvTags.TRACK_DATA, chunks);
					byte[] icData = TlvCodec.findTlvValue(TlvTags.IC_DATA, chunks);
					byte[] cardNo = TlvCodec.findTlvValue(TlvTags.CARD_NO, chunks);
					apiResponse = ApiFacade.submitPayment("bankcard", phoneNumber,
							formatAmount(amountEdit.getText().toString()) + "", orderId, "cardload",
							new String(cardNo), new String(trackData), new String(pinData), new String(icData));
				} else {
					showProgress(11);
					apiResponse = ApiFacade.submitPayment("cash", phoneNumber, formatAmount(amountEdit.getText().toString()) + "", orderId,
							"cardload", "", "", "", "");
				}
				// Success stores the returned transaction id and posts 101, which only hides
				// progress, then 13 for a card, which shows the success dialog, or 12 for cash,
				// which shows it and resets print counters. This is the only branch that unlocks
				// the stack.
				if (apiResponse != null && apiResponse.isSuccess()) {
					transactionId = apiResponse.singleDatas[0];
					handler.sendEmptyMessage(101);
					if (isBankCard) {
						transactionId = apiResponse.singleDatas[0];
						handler.sendEmptyMessage(13);
					}
					else {
						transactionId = apiResponse.singleDatas[0];
						handler.sendEmptyMessage(12);
					}
					controlMap.unlock();
				}
				else if (apiResponse != null) {
					// "7008" goes straight to the error dialog with no retry; "7009" posts the
					// same messages as success but leaves the stack locked; any other error goes
					// to message 11, which may resubmit.
					if (apiResponse.getErrorCode().equals("7008")) {
						handler.obtainMessage(0, apiResponse.getErrorMsg()).sendToTarget();
					}
					else if (apiResponse.getErrorCode().equals("7009")) {
						transactionId = orderId;
						handler.sendEmptyMessage(101);

						transactionId = apiResponse.singleDatas[0];
						if (isBankCard)
							handler.sendEmptyMessage(13);
						else {
							handler.sendEmptyMessage(12);
						}
					} else {
						handler.obtainMessage(11, apiResponse.getErrorMsg()).sendToTarget();
					}
				}
			}
		}).start();
	}

	/**
	 * Shared by every keypad button and holds no state; each press edits typedAmount or
	 * phoneNumber, whichever field is visible, and then rewrites that field from the string.
	 */
	private class KeyPadListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String text;
			// The two special keys become the codes "10" (decimal point) and "11" (backspace);
			// every other key sends its button label.
			if (v.getId() == R.id.key10) {
				text = "10";
			}
			else if (v.getId() == R.id.key10View){
				text = "11";
			}
			else {
				text = (String)((Button)v).getText();
			}
			// Amount entry keeps the typed text in typedAmount rather than reading the field back.
			// One dot is allowed, at most two decimals, and at most 9 characters. A lone leading
			// "0" is dropped, so an amount below one starts with the dot. For example, "." then
			// "5" stores ".5" and shows "0.5".
			if (RechargeActivity.this.amountEdit.getVisibility() == View.VISIBLE) {
				if (text.equals("10")) {
					if (!RechargeActivity.this.typedAmount.contains(".")) {
						RechargeActivity.this.typedAmount += ".";
						RechargeActivity.this.amountEdit.setText(RechargeActivity.this.typedAmount.trim() + "");
						RechargeActivity.this.amountEdit.setSelection(RechargeActivity.this.typedAmount.length());
					}
				} else if (text.equals("11")) {
					if (!RechargeActivity.this.typedAmount.equals("")) {
						RechargeActivity.this.typedAmount = RechargeActivity.this.typedAmount.substring(0, RechargeActivity.this.typedAmount.length() - 1);
					}
					RechargeActivity.this.amountEdit.setText(RechargeActivity.this.typedAmount);
					RechargeActivity.this.amountEdit.setSelection(RechargeActivity.this.typedAmount.length());
				} else {
					if (RechargeActivity.this.typedAmount.contains(".")) {
						try {
							// When typedAmount ends with the dot, split gives one element, so the
							// index throws. The empty catch then lets the digit through.
							if (RechargeActivity.this.typedAmount.split("\\.")[1].length() >= 2) {
								return;
							}
						} catch (Exception e) {
						}
					}
					// The limit counts the dot, so the longest amount with cents has 9 characters,
					// such as "123456.78".
					if (RechargeActivity.this.typedAmount.length() < 9) {
						RechargeActivity.this.typedAmount += text;

						String filterAmount = RechargeActivity.this.typedAmount.trim();
						if (filterAmount.equals("0")) {
							filterAmount = "";
							RechargeActivity.this.typedAmount = "";
						}
						if (filterAmount.indexOf(".") != -1 && filterAmount.indexOf(".") == 0) {
							filterAmount = filterAmount.replace(".", "0.");
						}
						RechargeActivity.this.amountEdit.setText(filterAmount);
						RechargeActivity.this.amountEdit.setSelection(filterAmount.length());
					} else {
						Toast.makeText(RechargeActivity.this, "输入的消费金额过大!", Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (RechargeActivity.this.phoneEdit.getVisibility() == View.VISIBLE) {
				// In phone mode the dot key is disabled, so text is a digit or the backspace code;
				// digits stop at 11 with a format toast.
				if (text.equals("11")) {
					if (!RechargeActivity.this.phoneNumber.equals("")) {
						RechargeActivity.this.phoneNumber = RechargeActivity.this.phoneNumber.substring(0, RechargeActivity.this.phoneNumber.length() - 1);
					}
					RechargeActivity.this.phoneEdit.setText(RechargeActivity.this.phoneNumber);
					RechargeActivity.this.phoneEdit.setSelection(RechargeActivity.this.phoneNumber.length());
				} else if (RechargeActivity.this.phoneNumber.length() >= 11) {
					Toast.makeText(RechargeActivity.this, "您输入的手机号格式不正确!", Toast.LENGTH_LONG).show();
				} else {
					RechargeActivity.this.phoneNumber += text;
					RechargeActivity.this.phoneEdit.setText(RechargeActivity.this.phoneNumber);
					RechargeActivity.this.phoneEdit.setSelection(RechargeActivity.this.phoneNumber.length());
				}
			}
		}

		public KeyPadListener() {
		}
	}

	/**
	 * Called by message 10 with the new top panel id after a pop, and sets the views to match that
	 * panel. use_pay only logs, and an id with no case changes nothing.
	 */
	private void switchLayout(Integer id) {
		switch (id.intValue()) {
		case R.id.use_pay:
			Log.i("controlView", "use_pay");
			break;
		case R.id.use_Promotions:
			Log.i("controlView", "use_Promotions");
			this.phoneEdit.setVisibility(View.GONE);
			this.amountEdit.setVisibility(View.GONE);
			this.setKeyEnabled(false);
			this.deleteAmountButton.setVisibility(View.GONE);
			this.bottomBar.setVisibility(View.GONE);
			this.distanceLine2.setVisibility(View.VISIBLE);
			this.centerText.setText("请选择付款方式");
			this.determiningPaymentLayout.setVisibility(View.GONE);
			this.keyBoardLayout.setVisibility(View.GONE);
			this.selectPayLayout.setVisibility(View.VISIBLE);
			this.amountView.setVisibility(View.VISIBLE);
			break;
		case R.id.transactionInformation:
			Log.i("controlView", "transactionInformation");
			this.directPayButton.setVisibility(View.GONE);
			this.phoneEdit.setVisibility(View.GONE);
			this.bottomBar.setVisibility(View.VISIBLE);
			this.distanceLine.setVisibility(View.VISIBLE);
			this.amountEdit.setVisibility(View.VISIBLE);
			this.setKeyEnabled(true);
			if(this.amountEdit.getText().toString().equals("")){
				this.deleteAmountButton.setVisibility(View.GONE);
			}else{
				this.deleteAmountButton.setVisibility(View.VISIBLE);
			}
			
			this.centerText.setText("");
			this.titleText.setText("请输入充值金额:");
			this.determiningPaymentLayout.setVisibility(View.GONE);
			this.keyBoardLayout.setVisibility(View.VISIBLE);
			this.amountView.setVisibility(View.VISIBLE);
			this.selectPayLayout.setVisibility(View.GONE);
			Log.i("TAG", "-----3----");
			break;
		// Going back to the phone panel throws away the typed amount and refills the field from
		// phoneNumber.
		case R.id.bottom_button:
			this.selectPayLayout.setVisibility(View.GONE);
			Log.i("controlView", "bottom_button");
			this.phoneEdit.setVisibility(View.VISIBLE);
			this.amountEdit.setVisibility(View.GONE);
			this.setKeyEnabled(false);
			this.deleteAmountButton.setVisibility(View.GONE);
			this.bottomBar.setVisibility(View.VISIBLE);
			this.distanceLine.setVisibility(View.VISIBLE);
			this.determiningPaymentLayout.setVisibility(View.GONE);
			this.centerText.setText("");
			this.amountEdit.setText("");
			this.phoneEdit.setText(this.phoneNumber);
			this.phoneEdit.setSelection(this.phoneNumber.length());
			this.typedAmount = "";
			this.titleText.setText("请输入预存手机号");
			this.keyBoardLayout.setVisibility(View.VISIBLE);
			this.amountView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Shows the delete button of the first password field while that field has text; onTextChanged
	 * keeps the latest text so afterTextChanged can test its length.
	 */
	TextWatcher passwordWatcher = new TextWatcher() {
		private CharSequence text;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			this.text = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			RechargeActivity.this.passwordDelButton.setVisibility(View.VISIBLE);
			if (this.text.length() == 0) {
				RechargeActivity.this.passwordDelButton.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Does the same for the confirm field and its own delete button.
	 */
	TextWatcher confirmWatcher = new TextWatcher() {
		private CharSequence text;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			this.text = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			RechargeActivity.this.password1DelButton.setVisibility(View.VISIBLE);
			if (this.text.length() == 0) {
				RechargeActivity.this.password1DelButton.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Created on the UI thread along with the activity, so messages posted from worker threads run
	 * there. Every message first hides the progress indicator, and numbers without a case, such as
	 * 1 and 101, do nothing more.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
			case 0:
				DialogUtils.showErrorDialog(RechargeActivity.this, msg.obj.toString());
				break;
			case 2:
				handler.sendEmptyMessage(5);
				break;
			// Full reset after a finished trade: back to the root phone panel with the stack
			// unlocked, typed amount and phone number cleared, and then the activity finishes.
			case 3:
				controlMap.resetToRoot();
				controlMap.unlock();

				directPayButton.setVisibility(View.GONE);
				phoneEdit.setVisibility(View.VISIBLE);
				amountEdit.setVisibility(View.GONE);
				setKeyEnabled(false);
				deleteAmountButton.setVisibility(View.GONE);
				bottomBar.setVisibility(View.VISIBLE);

				distanceLine.setVisibility(View.VISIBLE);
				distanceLine2.setVisibility(View.GONE);

				determiningPaymentLayout.setVisibility(View.GONE);
				centerText.setText("");
				selectPayLayout.setVisibility(View.GONE);
				titleText.setText("请输入预存手机号");
				keyBoardLayout.setVisibility(View.VISIBLE);
				amountView.setVisibility(View.VISIBLE);
				
				typedAmount = "";
				phoneNumber = "";

				amountEdit.setText(typedAmount.trim() + "");
				finish();
				break;
			// Submits a card payment only when no request has failed since requestFailed was last
			// cleared.
			case 4:
				if (!requestFailed && isBankCard) {
					submitPayment();
				}
				break;
			// Sets the payment type on currentOrder and fills the "${payType}" placeholder in its
			// remark before payment starts. A second pass finds no placeholder left, so the first
			// payment type chosen stays in the remark.
			case 5:
				if (!isBankCard) {
					if((currentOrder != null)) {
						currentOrder.setTrxType("CASH");
						currentOrder.setRemark(currentOrder.getRemark().replace("${payType}", "现金"));
					}
				} else {
					if((currentOrder != null)) {
						currentOrder.setTrxType("BANKCARD");
						currentOrder.setRemark(currentOrder.getRemark().replace("${payType}", "刷卡"));
					}
				}
				retryCount = 0;
				if (isBankCard) {
					if (ensurePosReady()) {
						startCardPayment(amountEdit.getText().toString().trim());
					}
				} else {
					submitPayment();
				}
				break;
			// The order is cancelled: unlocking lets popView leave the payment selection panel.
			case 6:
				controlMap.unlock();
				controlMap.popView();
				orderPending = false;
				Toast.makeText(RechargeActivity.this, "已经取消订单!", Toast.LENGTH_LONG).show();
				break;
			// Account payment: tags currentOrder as ACCOUNT, forwards to 12 for a card when
			// autoLogin is set, and replaces any open success dialog with a new one.
			case 7:
				showProgress(12);
				currentOrder.setTrxType("ACCOUNT");
				currentOrder.setRemark(currentOrder.getRemark().replace("${payType}", "账户"));
				if (ApiFacade.autoLogin) {
					if(isBankCard){
						handler.sendEmptyMessage(12);
					}else{
						hideProgress();
						System.out.println("------showProgress------");
					}
				} else {
					hideProgress();
				}
				cardPayOrder = null;
				orderPending = false;
				if (successDialog != null) {
					successDialog.dismiss();
				}
				showSuccessDialog();
				break;
			// Tags the order as cash and hides every entry view, leaving only the payment prompt
			// text.
			case 8:
				currentOrder.setTrxType("CASH");
				currentOrder.setRemark(currentOrder.getRemark().replace("${payType}", "现金"));
				retryCount = 0;
				amountView.setVisibility(View.INVISIBLE);
				phoneEdit.setVisibility(View.GONE);
				amountEdit.setVisibility(View.GONE);
				setKeyEnabled(false);
				deleteAmountButton.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
				distanceLine.setVisibility(View.GONE);
				determiningPaymentLayout.setVisibility(View.GONE);
				centerText.setText("请选择付款方式");
				keyBoardLayout.setVisibility(View.GONE);
				break;
			case 9:
				checkReversal(true);
				break;
			case 10:
				// 123 means the view stack is empty
				if (controlMap.topId().intValue() != 123) {
					Log.i("size", "--包含有---最后一个--" + controlMap.topId());
					switchLayout(controlMap.topId());
				}
				break;
			case 11:
				if ("请登录后继续操作".equals(msg.obj.toString())) {
					DialogUtils.showErrorDialog(RechargeActivity.this, msg.obj.toString());
					return;
				}
				Log.d("reSubmitted", "------弹框了噢噢噢噢哦----------");
				// Trace with retryCount 0 before the first try: failures one to three see 0, 1 and
				// 2 and resubmit; the fourth sees 3 and opens the retry dialog. The count grows
				// after every failure, 1314 included. A message equal to the login-required text
				// shows the error dialog instead and leaves the count unchanged.
				if (retryCount < 3) {
					submitPayment();
				}
				else if (retryCount == 1314)
				{
				}
				else {
					showSubmitRetryDialog();
				}
				retryCount += 1;
				break;
			// Resets the print counters, then for a card prints with the label "商家" when autoPrint
			// is set; cash shows the success dialog instead.
			case 12:
				showProgress(12);
				orderPending = false;
				printCount = 0;
				imagePrintCount = 0;
				if (!isBankCard) {
					showSuccessDialog();
				}
				if (isBankCard) {
					if (autoPrint) {
						printOrder("商家", currentOrder);
					} else {
						hideProgress();
					}
				} else {
					hideProgress();
				}
				break;
			case 13:
				orderPending = false;
				if (successDialog != null) {
					successDialog.dismiss();
				}
				showSuccessDialog();
				break;
			// Phone lookup succeeded, so the screen moves to amount entry and pushes that panel.
			// Balance shows "--" for card statuses 915 and 10005.
			case 14:
				phoneEdit.setVisibility(View.GONE);
				amountEdit.setVisibility(View.VISIBLE);
				setKeyEnabled(true);
				if (amountEdit.getText().toString().equals("")) {
					deleteAmountButton.setVisibility(View.GONE);
				} else {
					deleteAmountButton.setVisibility(View.VISIBLE);
				}
				bottomBar.setVisibility(View.VISIBLE);
				distanceLine.setVisibility(View.VISIBLE);
				selectPayLayout.setVisibility(View.GONE);
				titleText.setText("请输入充值金额:");
				controlMap.addView(R.id.transactionInformation, transactionLayout);
				rechargeCardText.setText(phoneNumber);
				rechargeAmountText.setText("");
				if (cardStatus.equals("915") || cardStatus.equals("10005")) {
					balanceText.setText("--");
				}
				else {
					balanceText.setText(balance);
				}

				break;
			case 15:
				showSetPasswordDialog();
				break;
			// Runs after a password is set and makes the same panel change as the OK press, with
			// createOrder started first. The amount shown here comes from parseAmount rather than
			// formatAmount.
			case 16:
				createOrder("");
				deleteAmountButton.setVisibility(View.GONE);
				
				tradeType = 3;
				transactionId = "";
				orderId = "";
				pendingOrder = null;

				directPayButton.setVisibility(View.GONE);
				rechargeAmountText.setText("\u00a5" + String.valueOf(parseAmount(typedAmount)));
				phoneEdit.setVisibility(View.GONE);
				phoneEdit.setText("");
				amountEdit.setVisibility(View.GONE);
				setKeyEnabled(false);
				bottomBar.setVisibility(View.GONE);
				distanceLine2.setVisibility(View.VISIBLE);
				distanceLine.setVisibility(View.GONE);
				selectPayLayout.setVisibility(View.VISIBLE);
				titleText.setText("请选择付款方式");
				centerText.setText("请选择付款方式:");
				keyBoardLayout.setVisibility(View.GONE);
				controlMap.addView(R.id.use_Promotions, promotionsLayout);
				break;
			case 17:
				Toast.makeText(RechargeActivity.this, "该功能已关闭或未开通", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The password must be at least 6 characters after trimming, and both entries must match. On
	 * success cardStatus is cleared, so the next OK press skips this dialog, and message 16
	 * creates the order.
	 */
	protected void showSetPasswordDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setCancelable(true);
		dialog.show();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_setpassword);
		TextView titleView = (TextView)window.findViewById(R.id.tv_title);
		final TextView mismatchTitleView = (TextView)window.findViewById(R.id.tv_title1);
		this.passwordEdit = ((EditText)window.findViewById(R.id.password));
		this.passwordEdit.addTextChangedListener(this.passwordWatcher);
		this.password1Edit = ((EditText)window.findViewById(R.id.password1));
		this.password1Edit.addTextChangedListener(this.confirmWatcher);
		this.password1DelButton = window.findViewById(R.id.password1_del);
		this.passwordDelButton = window.findViewById(R.id.password_del);
		this.passwordDelButton.setOnClickListener(this);
		this.password1DelButton.setOnClickListener(this);

		// Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's text fields bring up the soft keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Button okButton = (Button)window.findViewById(R.id.btn_ok);
		okButton.setText("确定");
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rejecting a length of 5 or less makes 6 trimmed characters the minimum; the
				// match test also trims, so leading and trailing spaces are ignored.
				if (password1Edit.getText().toString().trim().length() <= 5) {
					Toast.makeText(RechargeActivity.this, "密码过短,请重新输入!", Toast.LENGTH_LONG).show();
				} else if (!password1Edit.getText().toString().trim().equals(passwordEdit.getText().toString().trim())) {
					mismatchTitleView.setVisibility(View.VISIBLE);
					titleView.setVisibility(View.GONE);
				} else {
					mismatchTitleView.setVisibility(View.GONE);
					titleView.setVisibility(View.VISIBLE);
					showProgress(59);
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Only passwordEdit's value is sent; the confirm field was only used
							// for the comparison above.
							ApiResponse apiResponse = ApiFacade.setCardPassword(phoneNumber, passwordEdit.getText().toString()
									.trim(), "");
							if (apiResponse != null && apiResponse.isSuccess()) {
								dialog.dismiss();
								cardStatus = "";
								handler.sendEmptyMessage(16);
							}
							else if (apiResponse != null) {
								handler.obtainMessage(0, apiResponse.getErrorMsg())
										.sendToTarget();
							}
						}
					}).start();
				}
			}
		});
		Button cancelButton = (Button)window.findViewById(R.id.btn_cancel);
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		// The keyboard request for the confirm field runs 398 ms later on a Timer thread, after
		// the dialog has been shown.
		Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				InputMethodManager imm = (InputMethodManager)passwordEdit.getContext()
						.getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(password1Edit, 0);
			}
		};
		timer.schedule(task, 398);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("kill", "------kill----");
	}

	/**
	 * Success dialog that back and outside touches cannot close. Its OK posts message 3, which
	 * resets the screen and finishes the activity; the dismiss here runs before that message is
	 * handled.
	 */
	private void showSuccessDialog() {
		View view = getLayoutInflater().inflate(R.layout.successdialog, null);
		((TextView)view.findViewById(R.id.tv_content)).setText("交易成功!");

		successDialog = new Dialog(this, R.style.dialog);
		successDialog.setCanceledOnTouchOutside(false);
		successDialog.show();
		successDialog.setContentView(view);
		successDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		successDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		successDialog.setCancelable(false);

		((Button)view.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handler.sendEmptyMessage(3);
				successDialog.dismiss();
			}
		});
	}

	/**
	 * Maps panel ids to views while viewIds keeps the ids in push order, with the last id as the
	 * top panel. put, get and remove go through addView, getView and removeView, so a plain Map
	 * call still runs the slide animation. While locked, popView leaves the stack unchanged.
	 */
	class ControlMap extends HashMap {
		List<Integer> viewIds = new ArrayList();
		Boolean locked = false;
		private LinearLayout container;

		public ControlMap() {
		}

		@Override
		public Object put(Object key, Object value) {
			return addView((Integer)key, (View)value);
		}

		@Override
		public Object get(Object key) {
			return getView(key);
		}

		@Override
		public Object remove(Object key) {
			return removeView(key);
		}

		public View getView(Object key) {
			return (View)super.get(key);
		}

		/**
		 * An id already present is not pushed again, but its view is replaced in the map and the
		 * slide still runs. The container is measured with unspecified specs so the view's height
		 * is known before layout, and the whole container then slides down by that height over 550
		 * ms.
		 */
		public View addView(Integer id, View view) {
			if (viewIds.size() == 0) {
				viewIds.add(id);
			} else if (!viewIds.contains(id)) {
				this.viewIds.add(id);
				Log.i("size", "--包含有" + id + "--" + viewIds.toString());
			} else {
				Log.i("size", "--xxxx包含有" + id + "--" + viewIds.toString());
			}
			view.setVisibility(View.VISIBLE);
			
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			container.measure(w, h);
			int height = view.getMeasuredHeight();

			TranslateAnimation animation = new TranslateAnimation(0, 0, -height, 0);
			animation.setDuration(550);
			animation.setInterpolator(new LinearInterpolator());
			view.setVisibility(View.VISIBLE);
			animation.setAnimationListener(new SlideAnimationListener(view, true));
			animation.setFillAfter(true);
			container.startAnimation(animation);
			return (View)super.put(id, view);
		}

		/**
		 * Removes only the map entry; viewIds is not changed, so the id keeps its place in the
		 * stack order.
		 */
		public View removeView(Object key) {
			return (View)super.remove(key);
		}

		/**
		 * Returns 0 for an empty stack and the unchanged top while locked. With more than one
		 * entry it removes the top id, slides the container up by the popped view's height, hides
		 * that view when the slide ends and posts message 10 so switchLayout redraws the new top.
		 * With one entry it only posts message 10.
		 */
		public Integer popView() {
			Integer id = 0;
			Log.d("trace", "index==========" + viewIds);
			if (viewIds.size() == 0) {
				return id;
			}
			if (locked) {
				return viewIds.get(viewIds.size() - 1);
			}
			if (viewIds.size() != 1) {
				View view = getView(viewIds.get(viewIds.size() - 1));
				// remove gets an Integer, so List.remove(Object) runs and removes the id by value,
				// not by index; this works because addView keeps the ids unique.
				viewIds.remove(viewIds.get(viewIds.size() - 1));
				
				amountView.setVisibility(View.VISIBLE);
				phoneEdit.setVisibility(View.VISIBLE);
				distanceLine2.setVisibility(View.GONE);
				
				int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				container.measure(w, h);
				int height = view.getMeasuredHeight();
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -height);
				animation.setDuration(550);
				animation.setInterpolator(new LinearInterpolator());
				animation.setFillAfter(true);
				container.startAnimation(animation);
				animation.setAnimationListener(new SlideAnimationListener(view, false));
				handler.sendEmptyMessage(10);
				return viewIds.get(viewIds.size() - 1);
			}
			handler.sendEmptyMessage(10);
			return viewIds.get(viewIds.size() - 1);
		}

		/**
		 * Keeps only the first pushed id, shows its view and hides every other mapped view.
		 * viewIds must not be empty, or get(0) throws.
		 */
		public void resetToRoot() {
			Integer id = viewIds.get(0);
			viewIds.clear();
			viewIds.add(id);
			Iterator iterator = entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry)iterator.next();
				Integer key = (Integer)entry.getKey();
				View view = (View)entry.getValue();
				if ((key.equals(id))) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
			clearAmountIfRoot();
		}

		protected void clearAmountIfRoot() {
			if (RechargeActivity.this.controlMap.topId().equals(R.id.amountView)) {
				RechargeActivity.this.typedAmount = "";
				RechargeActivity.this.amountEdit.setText("");
			}
		}

		public Integer topId() {
			if (viewIds.size() == 0) {
				return 123;
			}
			return viewIds.get(viewIds.size() - 1);
		}

		public int getSize() {
			return viewIds.size();
		}

		public void lock() {
			this.locked = true;
		}

		public void unlock() {
			this.locked = false;
		}

		public void setContainer(LinearLayout parentLayout) {
			this.container = parentLayout;
		}

		/**
		 * When a slide ends it clears the container's animation, so the fillAfter offset no longer
		 * holds, and it hides the view when keepVisible is false, as popView passes for the panel
		 * it removes.
		 */
		public class SlideAnimationListener implements Animation.AnimationListener {
			View view;
			Boolean keepVisible;

			public SlideAnimationListener(View view, boolean keepVisible) {
				this.view = view;
				this.keepVisible = keepVisible;
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ControlMap.this.container.clearAnimation();
				if (!keepVisible) {
					view.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Watches one entry field and drives the shared delete button, which is shown while that field
	 * has text and hidden once it becomes empty.
	 */
	class ClearableWatcher implements TextWatcher {

		private CharSequence lastText;
		private int selectionStart;
		private int selectionEnd;
		private int mode;
		private EditText editText;

		ClearableWatcher(int mode, EditText editText) {
			this.mode = mode;
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			this.lastText = s;
		}

		@Override
		public void afterTextChanged(final Editable editable) {
			RechargeActivity.this.deleteAmountButton.setVisibility(View.VISIBLE);
			// The listener is set again on every change to a non-empty text, so the shared delete
			// button clears whichever field last got text. A field being emptied keeps it as it is.
			if (lastText.length() > 0) RechargeActivity.this.deleteAmountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The keypad appends to typedAmount or phoneNumber, not to the field's text. The
					// backing string is cleared as well, or the next key press would bring the old
					// digits back. Mode 1 is the amount and mode 2 is the phone number.
					if (mode == 1) {
						RechargeActivity.this.typedAmount = "";
					} else if (mode == 2) {
						RechargeActivity.this.phoneNumber = "";
					}
					editText.setText("");
				}
			});
			selectionStart = editText.getSelectionStart();
			selectionEnd = editText.getSelectionEnd();
			// Text longer than 11 characters loses the character before the cursor and is set
			// back, which runs this watcher again on the shorter text. The keypad stops amounts at
			// 9 typed characters (10 shown with the "0." prefix) and phone numbers at 11, so
			// keypad input does not reach this branch.
			if (lastText.length() > 11) {
				editable.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionStart;
				editText.setText(editable);
				editText.setSelection(tempSelection);
			}
			if (lastText.length() == 0) {
				RechargeActivity.this.deleteAmountButton.setVisibility(View.GONE);
			}
		}
	}

}
