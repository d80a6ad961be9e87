/*
 * Runs a sale screen where the user types an amount on a custom keypad and can add a member phone
 * number. The user then picks red-envelope and balance deductions and pays what is left by cash or
 * bank card. Worker threads call ApiFacade in a fixed order: createOrder in startSubmit, payOrder
 * in createPayment, then submitPayment, with startAmountPay first handing card amounts to a
 * PosThread. They report back through numbered messages to messageHandler, which updates the
 * views. ViewStack records which screen layouts were pushed, slides them in and out, and can be
 * locked while an order is open. Shared fields such as amountText, phoneNumber, payInfo,
 * lastOrderId, currentOrderId and the two deduction checkboxes carry state between steps, and
 * calcFinalPayment and its sibling methods recompute the amount still owed from them.
 */
package com.tellavio.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click and checked-change listener. Only redEnvelopeCheckBox reports
 * through onCheckedChanged; cardsCheckBox and every button go through onClick.
 */
public class ConsumptionActivity extends ParentActivity implements
		OnClickListener, OnCheckedChangeListener {

	/**
	 * Shows the amount while it is typed. KeyPadListener writes amountText and mirrors it here,
	 * and the ok step copies this edit's text back into amountText.
	 */
	private EditText amountEdit;
	private View bottomLayer;
	private View distanceView;
	private View distanceView2;
	/**
	 * Set by the cash, card and direct-pay buttons; it picks the branch taken by submitPayment,
	 * message 5, message 12 and the resubmit dialog.
	 */
	private boolean isBankCardPay;// 表示是否是刷卡支付
	private TextView paymentTypeText;
	private LinearLayout selectPayLayout;
	private Button cashButton;
	private Button creditCardButton;
	private Button directPayButton;

	private TextView cardsText;// 余额支付
	private CheckBox cardsCheckBox;// 余额支付的选择框
	private View cardView;
	private TextView surplusText;
	private TextView noCardText;
	private View deleteAmountView;
	private View snDeleteView;
	private View key10ViewContainer;
	private View key10View;
	private EditText passwordEdit;
	private TextView forgotPasswordText;
	private TextView dialogTitleText;
	/**
	 * Filled from the data of a failed password check when that data is non-empty; message 15
	 * shows 5 minus this value as the tries left.
	 */
	private int wrongPasswordCount;
	private LinearLayout transactionInfoLayout;
	private LinearLayout bottomButtonLayout;
	private LinearLayout parentLayout;
	private EditText phoneEdit;
	private TextView centerText;
	private LinearLayout determiningPaymentLayout;
	private LinearLayout keyBoardLayout;
	private TextView titleCenterText;
	private TextView orderPhoneText;
	private View memberInfoView;
	/**
	 * Code of the last failed password check; message 15 switches the dialog to the lock layout
	 * for 948 and to the retry prompt for 10010.
	 */
	private String lastErrorCode;
	private LinearLayout lockLayout;
	private LinearLayout inputLayout;
	private Dialog passwordDialog;
	private Dialog successDialog;
	/**
	 * Reset to 0 at the start of every submitPayment run.
	 */
	protected int submitStep;
	Double finalPayment;// 表示最后地真实支付金额
	protected int retryCount;// 提交重试次数

	private View amountView;
	private PayInfo payInfo;
	private TextView memberConsumptionText;
	private EditText redEnvelopeEdit;
	private TextView amountsReceivableText;
	private CheckBox redEnvelopeCheckBox;// 红包抵扣
	/**
	 * Order id from the latest successful createOrder or payOrder. submitPayment and the POS
	 * packet use it, and it is compared with cancelOrderId so that a cancelled order is not paid.
	 */
	private String lastOrderId;
	private TextView redText;
	private LinearLayout promotionsLayout;
	private LinearLayout usePayLayout;
	String remark = "";
	/**
	 * Envelope count shown in redText and recomputed by calculateRedCount; showResubmitDialog also
	 * uses it to pick its layout.
	 */
	int redCount = 0;
	/**
	 * Holds the screens in push order; bottom_button, added in initViews, is the first entry and
	 * the one keepFirstOnly keeps.
	 */
	protected ViewStack viewStack = new ViewStack();
	/**
	 * Every amount calculation parses this string, so after the amount step it holds the accepted
	 * number; it is cleared whenever the flow returns to amount entry.
	 */
	private String amountText = "";// 输入得消费金额
	private String phoneNumber = "";
	/**
	 * Id passed to cancelOrder; after a successful submitPayment it becomes the first of the
	 * response's singleDatas.
	 */
	protected String currentOrderId = "";
	/**
	 * Shared by onClick and onKeyDown, so a button tap and a back press within 650 ms of each
	 * other throttle each other; 0 means no click has been recorded yet.
	 */
	long lastClickTime = 0;

	/**
	 * Set only after checkPayPassword succeeds and cleared when a phone order is started;
	 * createPayment passes it to payOrder.
	 */
	private String passwordCode = "";
	/**
	 * Last card payload read in submitPayment, parsed as TLV to extract four card fields.
	 */
	byte[] cardData = null;
	/**
	 * Cleared at the start of each createPayment and by the phone step, so only the latest
	 * payOrder result decides it.
	 */
	Boolean zeroPayFlag = false;
	private boolean orderInProgress = false;// 表示订单正在进行

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consumption);
		initViews();
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		consumptionActivity = this;
		activities.add(this);
		amountView = (View) findViewById(R.id.amountView);// 金额的那个字段
		redText = (TextView) findViewById(R.id.redText);
		memberConsumptionText = (TextView) findViewById(R.id.memberConsumptiontext);
		redEnvelopeEdit = (EditText) findViewById(R.id.redenvelopepays);
		amountsReceivableText = (TextView) findViewById(R.id.amountsReceivable);
		redEnvelopeCheckBox = (CheckBox) findViewById(R.id.redenvelopepaysCheckbox);
		// Because this box reports through onCheckedChanged, every setChecked that changes its
		// state, from code or the user, reruns refreshPayView.
		redEnvelopeCheckBox.setOnCheckedChangeListener(this);
		parentLayout = (LinearLayout) findViewById(R.id.parentView);
		promotionsLayout = (LinearLayout) findViewById(R.id.use_Promotions);
		usePayLayout = (LinearLayout) findViewById(R.id.use_pay);// 支付屏

		// 支付按钮
		paymentTypeText = (TextView) findViewById(R.id.selectpayment);
		directPayButton = (Button) findViewById(R.id.directPaymentsButton);// 直接支付
		directPayButton.setOnClickListener(this);

		selectPayLayout = (LinearLayout) findViewById(R.id.selectPay);
		cashButton = (Button) findViewById(R.id.cash);// 现金按钮
		creditCardButton = (Button) findViewById(R.id.creditCard);// 刷卡按钮

		cashButton.setOnClickListener(this);
		creditCardButton.setOnClickListener(this);

		transactionInfoLayout = (LinearLayout) findViewById(R.id.transactionInformation);// 输入电话号码之类的屏幕
		bottomButtonLayout = (LinearLayout) findViewById(R.id.bottom_button);

		// Add views to viewStack
		viewStack.setParentLayout(parentLayout);
		// bottom_button is the stack's first entry, so a stack size of 1 means the amount screen,
		// and back from there goes home.
		viewStack.addView(R.id.bottom_button, bottomButtonLayout);

		// 点击完成时
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(this);

		phoneEdit = (EditText) findViewById(R.id.phoneEditText);
		// Watcher types are 1 amount, 2 phone and 3 password; the type decides which backing
		// string the delete cross clears.
		phoneEdit.addTextChangedListener(new InputWatcher(2, phoneEdit));
		amountEdit = (EditText) findViewById(R.id.amountEditText);
		amountEdit.addTextChangedListener(new InputWatcher(1, amountEdit));
		deleteAmountView = findViewById(R.id.delamount);
		deleteAmountView.setOnClickListener(this);
		centerText = (TextView) findViewById(R.id.centerText);
		determiningPaymentLayout = (LinearLayout) findViewById(R.id.determiningPayment);
		keyBoardLayout = (LinearLayout) findViewById(R.id.keyBoard);
		orderPhoneText = (TextView) findViewById(R.id.orderPhone);
		titleCenterText = (TextView) findViewById(R.id.title_text_center);
		titleCenterText.setVisibility(View.VISIBLE);
		titleCenterText.setText("请输入消费金额");

		memberInfoView = (View) findViewById(R.id.memberInformationView);
		bottomLayer = findViewById(R.id.rl_bottom2);
		distanceView = findViewById(R.id.distance);
		distanceView2 = findViewById(R.id.distance2);

		// 余额
		cardsText = (TextView) findViewById(R.id.cardsText);
		// 余额支付的选择框
		cardsCheckBox = (CheckBox) findViewById(R.id.isCards);
		// The balance box uses a click listener rather than a checked-change one, so setChecked
		// calls on it never rerun refreshPayView.
		cardsCheckBox.setOnClickListener(this);
		cardView = findViewById(R.id.cardView);

		// 余额剩余
		surplusText = (TextView) findViewById(R.id.surplus);
		// 暂时未开通余额支付
		noCardText = (TextView) findViewById(R.id.noCard);

		Button cancelOrderButton = (Button) findViewById(R.id.cancelOrder);
		cancelOrderButton.setOnClickListener(this);

		Button determinablePayments = (Button) findViewById(R.id.determinablePayments);
		determinablePayments.setOnClickListener(this);
		// 点击键盘自定义的事件
		Button key0 = (Button) findViewById(R.id.key0);
		Button key1 = (Button) findViewById(R.id.key1);
		Button key2 = (Button) findViewById(R.id.key2);
		Button key3 = (Button) findViewById(R.id.key3);
		Button key4 = (Button) findViewById(R.id.key4);
		Button key5 = (Button) findViewById(R.id.key5);
		Button key6 = (Button) findViewById(R.id.key6);
		Button key7 = (Button) findViewById(R.id.key7);
		Button key8 = (Button) findViewById(R.id.key8);
		Button key9 = (Button) findViewById(R.id.key9);
		// Each digit key passes its button label to KeyPadListener as the digit to append.
		key0.setOnClickListener(new KeyPadListener());
		key1.setOnClickListener(new KeyPadListener());
		key2.setOnClickListener(new KeyPadListener());
		key3.setOnClickListener(new KeyPadListener());
		key4.setOnClickListener(new KeyPadListener());
		key5.setOnClickListener(new KeyPadListener());
		key6.setOnClickListener(new KeyPadListener());
		key7.setOnClickListener(new KeyPadListener());
		key8.setOnClickListener(new KeyPadListener());
		key9.setOnClickListener(new KeyPadListener());

		key10View = findViewById(R.id.key10);
		// key10 and key10View carry no digit label; KeyPadListener maps them to the codes "10"
		// (decimal point) and "11" (delete).
		key10View.setOnClickListener(new KeyPadListener());

		key10ViewContainer = findViewById(R.id.key10View);
		key10ViewContainer.setOnClickListener(new KeyPadListener());
		// header
		((ImageView) findViewById(R.id.title_iv_left))
				.setImageResource(R.drawable.home);
		findViewById(R.id.title_iv_left).setOnClickListener(this);
		((ImageView) findViewById(R.id.title_iv_right))
				.setImageResource(R.drawable.title_back);
		findViewById(R.id.title_iv_right).setOnClickListener(this);
	}

	/**
	 * Only the decimal-point key is switched. Phone screens turn it off, because its code "10"
	 * would otherwise be appended to the phone number.
	 */
	public void setKey10Enabled(Boolean flag) {
		if (flag) {
			key10View.setEnabled(true);
		} else {
			key10View.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Card payment is offered only while ApiFacade.autoLogin is true; otherwise the button is
		// made unclickable and given the disabled background. Doing this in onResume rechecks it
		// each time the screen returns.
		if (!ApiFacade.autoLogin) {
			creditCardButton.setClickable(false);
			creditCardButton.setBackgroundResource(R.drawable.btn_bg_enabled);
		} else {
			creditCardButton.setClickable(true);
			creditCardButton.setBackgroundResource(R.drawable.btn_help);
		}
	}

	/**
	 * 解析金额字符串并四舍五入保留2位小数
	 */
	private Double parseMoney(String inputAmount) {
		// Throws NumberFormatException for "", "." or any other non-number, since nothing here
		// catches it.
		return roundMoney(Double.parseDouble(inputAmount.trim()));
	}

	// 四舍五入保留2位小数
	public double roundMoney(double num) {
		// new BigDecimal(double) takes the exact binary value, so 2.675, stored just below that,
		// rounds HALF_UP to 2.67. The Math.round pass then keeps the result on two decimals as a
		// double, e.g. 12.3 stays 12.3.
		BigDecimal bd = new BigDecimal(num);
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		double d = bd.doubleValue();
		return Math.round(d * 100) / 100.0;
	}

	@Override
	public void onClick(View v) {

		// The balance box is handled before the double-click guard. After a tap, isChecked is
		// already the new state. A fresh check is undone at once and re-applied only by message 14
		// once the pay password is verified, while a zero balance deduction locks the box instead.
		// Unchecking just refreshes the totals.
		if (v.getId() == R.id.isCards) {
			// 绑定电话
			if (cardsCheckBox.isChecked()) {
				cardsCheckBox.setChecked(false);
				if (!formatMoney(payInfo.getCardAmount()).equals("0.00")) {
					showPayPasswordDialog();
				} else {
					cardsCheckBox.setChecked(false);
					cardsCheckBox.setClickable(false);
				}
			} else {
				cardsCheckBox.setChecked(false);
				refreshPayView();
			}
		} else {
			// Throttle: the first click only records the time. Later clicks within 650 ms show a
			// toast and are dropped; otherwise the time is updated.
			if (lastClickTime == 0) {
				lastClickTime = System.currentTimeMillis();
			} else {
				if ((System.currentTimeMillis() - lastClickTime) <= 650l) {
					Toast.makeText(this, "请不要频繁操作!", Toast.LENGTH_SHORT).show();
					return;
				} else {
					lastClickTime = System.currentTimeMillis();
				}
			}
			switch (v.getId()) {
			case R.id.isCards:
				if (cardsCheckBox.isChecked()) {
					cardsCheckBox.setChecked(false);
					if (!formatMoney(payInfo.getCardAmount()).equals("0.00")) {
						showPayPasswordDialog();
					} else {
						cardsCheckBox.setChecked(false);
						cardsCheckBox.setClickable(false);
					}
				} else {
					cardsCheckBox.setChecked(false);
					refreshPayView();
				}
				break;
			case R.id.title_iv_left:
				Intent homeIntent = new Intent(this, HomeActivity.class);
				homeIntent
						.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				startActivity(homeIntent);
				break;
			case R.id.title_iv_right:
				// Above the amount screen the title back button pops one screen unless an order is
				// in progress; on the amount screen it goes home.
				if (viewStack.getStackSize() != 1) {
					if (orderInProgress) {
						Toast.makeText(this, "请先取消订单!", Toast.LENGTH_SHORT).show();
					} else {
						// Unlocking first stops a lock left set from making popView return without
						// popping.
						viewStack.unlock();
						viewStack.popView();
					}
				} else {
					Intent homeBackIntent = new Intent(this, HomeActivity.class);
					homeBackIntent
							.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					startActivity(homeBackIntent);
				}
				break;
			case R.id.ok:// 点击完成时
				centerText.setText("");
				System.out.println(amountText + "-------------amount--------------");
				System.out.println("amountEditText.getText====="
						+ amountEdit.getText().toString());
				// Ok advances according to the visible edit: the amount screen moves to the phone
				// screen, and the phone screen starts order creation.
				if (amountEdit.getVisibility() == View.VISIBLE) {
					amountText = amountEdit.getText().toString();
					// Rejects empty input, a lone "." and anything that parses to zero; e.g. "0."
					// and "0.00" both parse to 0 and are refused. The string tests run first, so
					// parseDouble never sees "" or ".".
					if (amountText.trim().equals("") || amountText.trim().equals(".")||amountText.trim().equals("0.0")||Double.parseDouble(amountText.trim())==0) {
						Toast.makeText(this, "输入的消费金额要大于零!", Toast.LENGTH_LONG).show();
						return;
					}
					phoneNumber = "";
					phoneEdit.setVisibility(View.VISIBLE);
					amountEdit.setVisibility(View.GONE);
					setKey10Enabled(false);
					deleteAmountView.setVisibility(View.GONE);
					bottomLayer.setVisibility(View.VISIBLE);
					distanceView.setVisibility(View.VISIBLE);
					selectPayLayout.setVisibility(View.GONE);
					titleCenterText.setText("请输入手机号");
					// Pushes the phone screen; addView slides parentLayout in from above.
					viewStack.addView(R.id.transactionInformation,
							transactionInfoLayout);
					memberConsumptionText.setText("¥"
							+ (formatMoney(amountEdit.getText().toString())));
					// Estimates envelopes from the full amount, before any deduction is known.
					calculateRedCount(1, amountText.trim(), 0d);
					phoneEdit.setText("");
					orderPhoneText.setText("");
					// lastRefundType "0" and "2" replace the count with "not opened" and "closed"
					// texts; any other value shows the count, or "--" when it is 0.
					if(ApiFacade.lastRefundType.equals("0")){
						redText.setText("功能未开通");	
					}else if(ApiFacade.lastRefundType.equals("2")){
						redText.setText("功能已关闭");	
					}else{
						redText.setText(redCount == 0 ? "--" : redCount+""); 
					}	
				} else if (phoneEdit.getVisibility() == View.VISIBLE) {
					// Phone step: re-enable both deduction boxes and clear any earlier pay
					// password.
					redEnvelopeCheckBox.setClickable(true);// 设置红包可选
					cardsCheckBox.setClickable(true);
					redCount = 1;
					// tradeType 2 marks an order with a member phone number. In the empty-phone
					// branch it is overwritten with 1 before this click handler returns. Message 1
					// from startSubmit is handled on the main thread only after that, so it always
					// sees 1.
					tradeType = 2;
					// 判断输入的手机号格式是否正确,不对直接退出并提示,
					this.passwordCode = "";
					// A non-empty phone must pass InputValidator.isPhoneNumber; otherwise the user
					// stays on the phone screen with a toast.
					if (!phoneNumber.equals("")) {
						if (!InputValidator.isPhoneNumber(phoneNumber.trim())) {
							Toast.makeText(this, "您输入的手机号格式不正确!", Toast.LENGTH_LONG)
									.show();
							return;
						} else {
							zeroPayFlag = false;
							showProgress(4);// 显示进度条
							startSubmit();
						}

					} else {
						// Without a phone the order is created anonymously, and the payment-method
						// screen is set up at once instead of waiting for message 1, which later
						// repeats much of it. addView does not list use_Promotions twice because
						// its id is already present.
						showProgress(1);// 显示进度条
						// 发送数据
						startSubmit();
						tradeType = 1;
						directPayButton.setVisibility(View.GONE);// 去掉不间断支付
						orderPhoneText.setText(phoneNumber);
						phoneEdit.setVisibility(View.GONE);
						phoneEdit.setText("");
						amountEdit.setVisibility(View.GONE);
						setKey10Enabled(false);
						deleteAmountView.setVisibility(View.GONE);
						bottomLayer.setVisibility(View.GONE);
						distanceView2.setVisibility(View.VISIBLE);
						distanceView.setVisibility(View.GONE);
						selectPayLayout.setVisibility(View.VISIBLE);// 显示支付方式
						titleCenterText.setText("请选择付款方式");
						centerText.setText("请选择付款方式" + ":");
						keyBoardLayout.setVisibility(View.GONE);
						memberInfoView.setVisibility(View.GONE);// 去掉会员信息的显示
						viewStack.addView(R.id.use_Promotions, promotionsLayout);
						amountsReceivableText.setText("¥" + formatMoney(amountText));
						redText.setText("--");
					}
				}
				break;
			case R.id.cash:
				// Cash: createPayment registers the order, then message 2 leads through message 5
				// to submitPayment, unless a phone order has nothing left to pay.
				isBankCardPay = false;
				createPayment("");
				// 现金支付
				paymentTypeText.setText("现金支付");
				break;
			case R.id.creditCard:
				// 发送数据
				isBankCardPay = true;
				connectRequested = true;
				createPayment("");
				// 刷卡支付
				paymentTypeText.setText("刷卡支付");
				break;
			case R.id.directPaymentsButton:
				// 不间断支付
				paymentTypeText.setText("红包支付");
				isBankCardPay = true;
				createPayment("");
				break;
			case R.id.cancelOrder:
				// Cancel runs cancelOrder for currentOrderId on a worker thread.
				showProgress(26);
				new Thread(new Runnable() {
					@Override
					public void run() {
						ApiResponse response = ApiFacade
								.cancelOrder(currentOrderId);// 取消订单
						// Success and code 7019 both count as cancelled (message 6). Codes 7020
						// and 7021 set retryPending and retryMode and post message 9 before the
						// error dialog; other codes only show the error. A null response posts
						// nothing.
						if (response != null && response.isSuccess()) {
							messageHandler.sendEmptyMessage(6);// 已经取消订单
						} else if (response != null) {
							if (response.getCode().equals("7019")) {
								messageHandler.sendEmptyMessage(6);// 已经取消订单
							} else {
								if (response.getCode().equals("7020")
										|| response.getCode().equals("7021")) {
									retryPending = true;
									retryMode = 1;
									messageHandler.sendEmptyMessage(9);
								}
								messageHandler.obtainMessage(0,
										response.getMessage()).sendToTarget();
							}
						}
					}

				}).start();
				break;
			case R.id.determinablePayments:
				// 消费
				if (cancelOrderId.equals(lastOrderId)) {
					Toast.makeText(this, "订单已经被取消,请重新创建订单!", Toast.LENGTH_LONG).show();
					messageHandler.sendEmptyMessage(3);
				} else {
					// A fresh confirm restarts the counter that message 11 uses to decide on
					// automatic retries.
					retryCount = 0;
					if (isBankCardPay) {
						// Card payments need ensurePosReady to return true; otherwise nothing is
						// sent.
						if (ensurePosReady()) {
							startAmountPay(calcFinalPayment());
						}
					} else {
						submitPayment();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 提交手机号和消费金额，获取红包和余额信息
	 */
	public void startSubmit() {
		// Runs createOrder on a worker thread. payInfo is rebuilt from phoneNumber and
		// formatInputAmount, so amountText must hold a non-zero number by now or the worker
		// throws.
		new Thread(new Runnable() {
			@Override
			public void run() {
				payInfo = null;
				Log.i("actualAmount", "" + String.valueOf(parseMoney(amountText)));
				payInfo = new PayInfo(phoneNumber, formatInputAmount());
				ApiResponse response = ApiFacade.createOrder(payInfo);
				if (response != null && response.isSuccess()) {
					System.out.println("pay===代码====" + payInfo.toString());
					// On success the returned data becomes both lastOrderId and currentOrderId,
					// and message 1 builds the payment screen from payInfo.
					lastOrderId = response.getData();
					currentOrderId = response.getData();
					messageHandler.sendEmptyMessage(1);
				} else if (response != null) {
					// On failure currentOrderId falls back to lastOrderId and the server message
					// is shown; a null response posts nothing.
					currentOrderId = lastOrderId;
					messageHandler.obtainMessage(0,
							response.getMessage()).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * 绑定手机弹出的提示
	 */
	protected void showPayPasswordDialog() {
		// The dialog is shown first and its window content is set afterwards; every view below is
		// looked up in that window.
		passwordDialog = new Dialog(this, R.style.dialog);
		passwordDialog.setCancelable(true);
		passwordDialog.show();
		passwordDialog.show();
		final Window window = passwordDialog.getWindow();
		window.setContentView(R.layout.dialog_printpassword);
		dialogTitleText = (TextView) window.findViewById(R.id.tv_title);
		lockLayout = (LinearLayout) window.findViewById(R.id.layout_lock);
		inputLayout = (LinearLayout) window.findViewById(R.id.layout_input);
		snDeleteView = (ImageView) window.findViewById(R.id.sn_del);
		passwordEdit = (EditText) window.findViewById(R.id.password);
		// A type 3 watcher: its cross (sn_del) clears the password field, and text longer than 11
		// characters is trimmed back.
		passwordEdit.addTextChangedListener(new InputWatcher(3, passwordEdit));
		forgotPasswordText = (TextView) window
				.findViewById(R.id.forgotPassword);
		forgotPasswordText.getPaint().setFakeBoldText(true);
		forgotPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// The forgot-password link and the lock layout's button both open ResetRechargePwdActivity
		// with the same which and phoneNum extras; only the button also closes the dialog.
		forgotPasswordText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
								ConsumptionActivity.this,
								ResetRechargePwdActivity.class);
				intent.putExtra("which", "ConsumptionActivity");
				intent.putExtra("phoneNum", phoneNumber);
				Log.d("xiaoming", "phone====" + phoneNumber);
				startActivity(intent);
			}
		});
		((Button) window.findViewById(R.id.btn_lock_ok))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 忘记密码
						passwordDialog.dismiss();
						Intent findIntent = new Intent(
								ConsumptionActivity.this,
								ResetRechargePwdActivity.class);
						findIntent.putExtra("which", "ConsumptionActivity");
						findIntent.putExtra("phoneNum", phoneNumber);
						Log.d("xiaoming", "phone====" + phoneNumber);
						startActivity(findIntent);
					}
				});

		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setText("确定");
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 确定
				if (passwordEdit.getText().toString().trim().length() <= 5) {
					Toast.makeText(ConsumptionActivity.this, "密码过短,请重新输入!",
							Toast.LENGTH_LONG).show();
				} else {
					showProgress(60);// 显示进度条
					new Thread(new Runnable() {
						@Override
						public void run() {
							ApiResponse response = ApiFacade.checkPayPassword(
									phoneNumber,
									passwordEdit.getText().toString().trim());
							// On success the dialog closes, message 14 checks the balance box, and
							// passwordCode keeps the verified password for payOrder in
							// createPayment.
							if (response != null && response.isSuccess()) {
								passwordDialog.dismiss();// 关闭窗口
								messageHandler.sendEmptyMessage(14);
								passwordCode = passwordEdit.getText().toString()
										.trim();
							} else if (response != null) {
								lastErrorCode = response.getCode();
								// Failed checks carry in data the count that message 15 subtracts
								// from 5; empty data keeps the previous count.
								if (!response.getData().equals("")) {
									wrongPasswordCount = Integer
											.valueOf(response.getData());
								}
								messageHandler.obtainMessage(15,
										response.getMessage()).sendToTarget();
							}
						}
					}).start();
				}
			}
		});

		Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setText("取消");
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 取消
				window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				passwordDialog.dismiss();
			}
		});
		passwordDialog.show();
		// The soft keyboard is requested 398 ms after showing, from a Timer thread, so the
		// password field takes input without a tap.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) passwordEdit
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(passwordEdit, 0);
			}
		}, 398);
	}

	/**
	 * 计算红包数
	 */
	private void calculateRedCount(int type, String amount, Double showMoney) {
		// 设置红包数
		double redWeight = 0;
		// redWeight is ApiFacade.statusCode parsed as a number, or 0 when it does not parse, and a
		// weight of 0 yields no envelopes.
		try {
			redWeight = Double.parseDouble(ApiFacade.statusCode);
		} catch (Exception e) {
		}
		// Type 1 scales the entered amount and type 2 the remaining showMoney. Both use
		// ApiFacade.latitude as a minimum amount and ApiFacade.longitude as a maximum count, and 0
		// disables either. Example: weight 0.5, amount 37.8, minimum 10 and maximum 15 give
		// (int)18.9 = 18, capped to 15; an amount of 8 gives 0.
		if (type == 1) {
			if (ApiFacade.latitude != 0) {
				if (parseMoney(amount) < ApiFacade.latitude) {
					redCount = 0;
				} else {
					// The int cast truncates, so 0.5 × 3.99 = 1.995 gives 1.
					redCount = (int) ((redWeight) * (parseMoney(amount)));
				}
			} else {
				redCount = (int) ((redWeight) * (parseMoney(amount)));
			}
			if (ApiFacade.longitude != 0) {
				if (redCount >= ApiFacade.longitude) {
					redCount = (int) (ApiFacade.longitude);
				}
			}
			Log.i("Amount", "redCount-1--:" + redCount);
		} else {
			// 判断红包下线
			if (ApiFacade.latitude != 0) {
				if (showMoney < ApiFacade.latitude) {
					redCount = 0;
					Log.i("Amount", redCount + "---0。1---" + ApiFacade.latitude
							+ "---" + (showMoney * redWeight));
				} else {
					redCount = (int) ((showMoney) * (redWeight));
					Log.i("Amount", redCount + "---0.2---" + ApiFacade.latitude
							+ "---" + (showMoney * redWeight));
				}
			} else {
				redCount = (int) ((showMoney) * (redWeight));
				Log.i("Amount", redCount + "---1---" + ApiFacade.latitude
						+ "---" + (showMoney * redWeight));
			}

			// 判断红包上线
			if (ApiFacade.longitude != 0) {
				if (redCount >= ApiFacade.longitude) {
					redCount = (int) (ApiFacade.longitude);
					Log.i("Amount", redCount + "---2---" + ApiFacade.longitude
							+ "---" + (redWeight * showMoney));
				}
			}

			Log.i("Amount", "redCount-2--:" + redCount);
		}

		Log.i("redCount", redCount + "------");
	}

	/**
	 * 消费金额减去红包抵扣和余额支付后的实付金额
	 * 
	 * @return
	 */
	public String formatPayAmount() {
		// Each part falls back to 0 when it does not parse. The red-envelope and balance amounts
		// count only while their boxes are checked and payInfo exists.
		double showMoney = 0;
		try {
			showMoney = roundMoney(Double.parseDouble(amountText.trim()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		double rpValue = 0;
		try {
			rpValue = roundMoney(redEnvelopeCheckBox.isChecked() ? (payInfo != null ? Double
					.parseDouble(payInfo.getRpAmount()) : 0) : 0);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		double cardAmount = 0;
		try {
			cardAmount = roundMoney(cardsCheckBox.isChecked() ? (payInfo != null ? Double
					.parseDouble(payInfo.getCardAmount()) : 0) : 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Example: 100 − 20 − 30.5 = 49.5 formats as "49.50"; 0.5 formats as ".50" and becomes
		// "0.50"; exactly 0 formats as ".00" and returns an empty string.
		double result = showMoney - rpValue - cardAmount;
		String resultValue = new DecimalFormat(".00").format(result);
		if (resultValue.equals("0") || resultValue.equals("0.0")
				|| resultValue.equals("0.00") || resultValue.equals(".00")
				|| resultValue.equals(".0")) {
			resultValue = "";
		}

		if (resultValue.indexOf(".") == 0) {
			resultValue = resultValue.replace(".", "0.");
		}
		return resultValue;
	}

	/**
	 * 格式化输入的消费金额
	 * 
	 * @return
	 */
	public String formatInputAmount() {
		// Unlike formatPayAmount nothing is caught, so a non-numeric amountText throws here.
		// Example: "12." gives 12.0 and "12.00", "0.5" gives "0.50", and zero gives "".
		Double showMoney = roundMoney(Double.parseDouble(amountText.trim()));
		String resultValue = new DecimalFormat(".00").format(showMoney);
		if (resultValue.equals("0") || resultValue.equals("0.0")
				|| resultValue.equals("0.00") || resultValue.equals(".00")
				|| resultValue.equals(".0")) {
			resultValue = "";
		}

		if (resultValue.indexOf(".") == 0) {
			resultValue = resultValue.replace(".", "0.");
		}
		return resultValue;
	}

	/**
	 * 发送付款数据，红包数据，卡付款数据 创建订单
	 */
	private void createPayment(final String message) {
		// Cleared before the worker starts, so message 4 never sees a zero-pay decision from an
		// earlier order.
		zeroPayFlag = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				showProgress(6);// 显示进度条
				// A new Ticket goes to payOrder; messages 5, 7 and 8 later set its trxType and
				// fill the ${payType} placeholder of its receipt template.
				currentOrder = new Ticket();
				// Deductions are sent only for checked boxes, formatted by formatMoney, and
				// unchecked ones go as "0". passwordCode is empty unless the balance password was
				// verified.
				ApiResponse response = ApiFacade.payOrder(phoneNumber,
						formatInputAmount() + "", redEnvelopeCheckBox.isChecked() ? formatMoney(payInfo
								.getRpAmount()) : "0", cardsCheckBox.isChecked() ? formatMoney(payInfo
								.getCardAmount()) : "0", passwordCode, currentOrder,
						currentOrderId);

				if (response != null && response.isSuccess()) {
					// From here the order counts as in progress and the stack is locked, so the
					// title back button refuses to leave. Message 3, message 6 or a successful
					// submitPayment unlocks it again.
					orderInProgress = true;
					// Anonymous orders always continue with message 2, which forwards to message
					// 5.
					if (tradeType == 1) {// 未输入电话号码
						lastOrderId = response.getData();// 获取订单编号 。
						try {
							viewStack.lock();
							// 计算最终支付金额
							currentOrderId = response.getData();
							finalPayment = calcFinalPayment();
							messageHandler.sendEmptyMessage(2);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {// 以电话号码进入
						lastOrderId = response.getData();
						Log.i("singleData", lastOrderId);
						try {
							viewStack.lock();
							// 计算最终支付金额
							currentOrderId = response.getData();
							finalPayment = calcFinalPayment();
							// With a member phone and nothing left to pay after deductions,
							// message 7 finishes the order as an account payment. zeroPayFlag then
							// makes message 4 skip card submission. Otherwise message 2 starts the
							// payment of what is left.
							if (calcFinalPayment().doubleValue() == 0) {
								zeroPayFlag = true;
								messageHandler.sendEmptyMessage(7);// 实付金额为0
							} else {
								zeroPayFlag = false;
								messageHandler.sendEmptyMessage(2);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Runs after either branch, still on the worker thread.
					loadTicketImage();
				} else if (response != null) {
					// Code 7009 restores currentOrderId to lastOrderId and posts 101. The
					// handler's switch has no case for 101, so it only hides progress.
					if (response.getCode().equals("7009")) {
						currentOrderId = lastOrderId;
						messageHandler.sendEmptyMessage(101);
					} else {
						messageHandler.obtainMessage(0,
								response.getMessage()).sendToTarget();
					}
				}
			}
		}).start();
	}

	/**
	 * 提交失败后弹出是否重新提交的提示
	 */
	public void showResubmitDialog() {
		// A non-cancelable dialog shown once automatic retries run out. dialog_submitted is used
		// for a phone order with envelopes, dialog_redsubmitted otherwise.
		final AlertDialog resubmitDialog = new AlertDialog.Builder(this)
				.create();
		resubmitDialog.setCancelable(false);
		resubmitDialog.show();
		final Window window = resubmitDialog.getWindow();
		if (redCount > 0 && tradeType != 1) {
			window.setContentView(R.layout.dialog_submitted);
		} else {
			window.setContentView(R.layout.dialog_redsubmitted);
		}

		Log.i("redCount", redCount + "---!!!");
		((Button) window.findViewById(R.id.btn_ok))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Retrying resets the counter, so message 11 again allows automatic
						// retries.
						retryCount = 0;
						submitPayment();
						resubmitDialog.dismiss();
					}
				});
		((Button) window.findViewById(R.id.btn_cancel))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (isBankCardPay) {
							// For a card payment, cancel sets retryCount to 1314 and submits once
							// more. If that fails, message 11 neither retries (1314 ≥ 3) nor
							// reopens this dialog, and message 13 shows the success dialog at
							// once. For cash, cancel only closes the dialog.
							retryCount = 1314;
							submitPayment();
							messageHandler.sendEmptyMessage(13);
						}
						resubmitDialog.dismiss();
					}
				});
	}

	/**
	 * Runs on a worker thread. tradeType and isBankCardPay choose among four
	 * ApiFacade.submitPayment calls, all of type "sales" on lastOrderId.
	 */
	public void submitPayment() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				cardPayOrder = null;
				submitStep = 0;
				ApiResponse response = null;
				showProgress(6);
				if (tradeType == 1) {
					if (isBankCardPay) {
						// The payment application's getKey returns a TLV buffer. The values under
						// tags 9F0F, 9F0C, 9F0B and 9F03 are decoded with the platform charset and
						// sent in that argument order.
						cardData = ElecPaymentApplicatoin.getInstance().getKey();
						List<ChunkBuffer> chunks = TlvCodec.parseTlv(cardData);
						byte[] pinData = TlvCodec.findTlvValue(TlvTags.tag9F0B,
								chunks);
						byte[] expiryData = TlvCodec.findTlvValue(TlvTags.tag9F0C,
								chunks);
						byte[] cardSerialData = TlvCodec.findTlvValue(
								TlvTags.tag9F03, chunks);
						byte[] cardNumber = TlvCodec.findTlvValue(TlvTags.tag9F0F,
								chunks);

						// Anonymous card payments send cardPayAmount, the two-decimal amount set in
						// startAmountPay, with no phone. Anonymous cash sends the whole entered
						// amount.
						response = ApiFacade.submitPayment("bankcard", "", cardPayAmount
								+ "", lastOrderId, "sales", new String(cardNumber), new String(expiryData),
								new String(pinData), new String(cardSerialData));// 刷卡
					} else {
						// 现金支付 支付电话号码，支付金额，订单号，永远是sales，刷卡数据
						response = ApiFacade.submitPayment("cash", "",formatInputAmount() + "", lastOrderId, "sales", "", "", "", "");
					}
				} else if (tradeType == 2) {
					// A phone card order sends finalPayment, the Double stored by createPayment,
					// so 49.5 goes as "49.5". Anonymous card orders send the two-decimal
					// cardPayAmount instead.
					if (isBankCardPay) {
						cardData = ElecPaymentApplicatoin.getInstance().getKey();
						List<ChunkBuffer> chunks = TlvCodec.parseTlv(cardData);
						byte[] pinData = TlvCodec.findTlvValue(TlvTags.tag9F0B,
								chunks);
						byte[] expiryData = TlvCodec.findTlvValue(TlvTags.tag9F0C,
								chunks);
						byte[] cardSerialData = TlvCodec.findTlvValue(
								TlvTags.tag9F03, chunks);
						byte[] cardNumber = TlvCodec.findTlvValue(TlvTags.tag9F0F,
								chunks);

						// 信用卡支付 支付电话号码，支付金额，订单号，销售类型， 刷卡数据
						response = ApiFacade.submitPayment("bankcard", phoneNumber, finalPayment + "", lastOrderId, "sales", new String(cardNumber), new String(expiryData), new String(pinData), new String(cardSerialData));// 刷卡
					} else {// 现金支付 支付电话号码，支付金额，订单号，sales
						// Phone cash sends formatPayAmount, the remainder after the checked
						// deductions, e.g. "49.50".
						response = ApiFacade.submitPayment("cash", phoneNumber, formatPayAmount() + "","" + lastOrderId, "sales", "", "", "", "");
					}
				}
				if (response != null && response.isSuccess()) {
					// The id from singleDatas[0] replaces currentOrderId. Message 101 only hides
					// progress, then card posts 13 and cash posts 12, each showing the success
					// dialog, and the stack is unlocked.
					currentOrderId = response.singleDatas[0];
					messageHandler.sendEmptyMessage(101);
					if (tradeType == 1) {
						if (isBankCardPay) {
							currentOrderId = response.singleDatas[0];
							messageHandler.sendEmptyMessage(13);
						} else {
							currentOrderId = response.singleDatas[0];
							messageHandler.sendEmptyMessage(12);
						}
						viewStack.unlock();
					} else if (tradeType == 2) {
						currentOrderId = response.singleDatas[0];
						if (isBankCardPay) {
							messageHandler.sendEmptyMessage(13);
						} else {
							messageHandler.sendEmptyMessage(12);
						}
						viewStack.unlock();
					}
				} else if (response != null) {
					// Code 7009 is handled like success: currentOrderId comes from singleDatas[0],
					// and message 13 or 12 follows.
					if (response.getCode().equals("7009")) {
						currentOrderId = lastOrderId;
						messageHandler.sendEmptyMessage(101);
						currentOrderId = response.singleDatas[0];
						if (isBankCardPay) {
							messageHandler.sendEmptyMessage(13);
						} else {
							messageHandler.sendEmptyMessage(12);
						}
					} else {
						// Other failures go to message 11, which chooses between an automatic
						// retry and the resubmit dialog; a null response posts nothing.
						messageHandler.obtainMessage(11,
								response.getMessage()).sendToTarget();
					}

				}
			}

		}).start();
	}

	/**
	 * 启动刷卡消费(金额)
	 */
	public void startAmountPay(Double amount) {
		// 判断输入的消费金额
		printMode = 1;
		// amount comes from calcFinalPayment and is already rounded to two decimals; e.g. 49.5 is
		// formatted below as "49.50".
		String amountStr = amount.toString();
		if (amountStr.equals("")) {
			Toast.makeText(this, R.string.pay_not_null, Toast.LENGTH_LONG)
					.show();
		} else if (amountStr.equals(".")) {
			Toast.makeText(this, R.string.pay_error, Toast.LENGTH_LONG).show();
		} else {
			double moneyDouble = Double.parseDouble(amountStr);
			String showMoney = String.format("%.2f", moneyDouble);
			Log.i("showMoney", "-1--" + showMoney);
			// Non-positive amounts, amounts that format to 0.00 and formatted strings longer than
			// 13 characters are refused with a toast, and nothing is sent.
			if (moneyDouble <= 0.0) {
				Toast.makeText(this, "支付金额不对,请退出请重启应用!", Toast.LENGTH_LONG)
						.show();
			} else if (showMoney.equals("0.00")) {
				Toast.makeText(this, R.string.money_not_no, Toast.LENGTH_LONG)
						.show();
			} else if (showMoney.length() > 13) {
				Toast.makeText(this, R.string.money_too_much, Toast.LENGTH_LONG)
						.show();
			} else {
				Log.i(logTag, "发起消费");
				// 判断是否有网络
				if (!HttpHelper.isNetworkAvailable(this)) {
					Toast.makeText(this, "网络没有连接,请检查网络!",
							Toast.LENGTH_LONG).show();
				} else {
					// 开始消费
					// 这里存储最原始获取到的值 比如3.33
					cardPayAmount = showMoney;
					// 传给pos机的消费金额
					final String money = CommonUtil.formatAmountField(showMoney);
					Log.i(logTag, "传给pos机的消费金额" + money);// 传给pos机的消费金额
					Log.i(logTag, "商户编号：" + paymentApp.getMerchantNo() + "终端编号："
							+ paymentApp.getTerminalNo());
					// The packet is the amount field, merchant number, terminal number, the
					// literal 16 and lastOrderId joined in that order, then turned into bytes by
					// CommonUtil.parseHexString.
					String code = money + paymentApp.getMerchantNo() + paymentApp.getTerminalNo() + 16
							+ lastOrderId;
					byte[] sendMessage = CommonUtil.parseHexString(code);
					Log.i(logTag, "消费组包:" + new String(sendMessage));
					Log.i(logTag, "消费组包:" + CommonUtil.bytesToHex(sendMessage));

					// While locked, popView returns without popping, so back presses leave the
					// payment screen in place during the POS exchange.
					viewStack.lock();
					cardPayOrder = new SelectableItem();
					cardPayOrder.setLabel(lastOrderId);
					// PosThread mode 1 carries the packet; cardPayOrder, labelled with the order
					// id, is set before it starts.
					new PosThread(1, sendMessage, null, null).start();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back is throttled with the same 650 ms window as onClick and is always consumed; other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lastClickTime == 0) {
				lastClickTime = System.currentTimeMillis();
			} else {
				if ((System.currentTimeMillis() - lastClickTime) <= 650l) {
					Toast.makeText(this, "请不要频繁操作!", Toast.LENGTH_SHORT).show();
					return flag;
				} else {
					lastClickTime = System.currentTimeMillis();
				}
			}

			if (viewStack.getStackSize() != 1) {
				if (orderInProgress) {
					Toast.makeText(this, "请先取消订单!", Toast.LENGTH_SHORT).show();
				}
				// Unlike the title button, the in-progress toast does not stop the pop here;
				// popView itself refuses only while the stack is locked.
				viewStack.popView();
			} else {
				Intent homeBackIntent = new Intent(this, HomeActivity.class);
				homeBackIntent
						.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(homeBackIntent);
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * 切换控制界面
	 */
	private void switchControlView(Integer lastViewId) {
		// Message 10 calls this with the new top of the stack to re-apply that screen's views.
		// Returning to the amount screen also clears the amount, so entry starts over.
		switch (lastViewId) {
		case R.id.bottom_button:// 切换到金额输入界面
			selectPayLayout.setVisibility(View.GONE);
			Log.i("controlView", "bottom_button");
			phoneEdit.setVisibility(View.GONE);
			amountEdit.setVisibility(View.VISIBLE);
			setKey10Enabled(true);
			if (amountEdit.getText().toString().equals("")) {
				deleteAmountView.setVisibility(View.GONE);
			} else {
				deleteAmountView.setVisibility(View.VISIBLE);
			}
			bottomLayer.setVisibility(View.VISIBLE);
			distanceView.setVisibility(View.VISIBLE);
			determiningPaymentLayout.setVisibility(View.GONE);
			centerText.setText("");
			amountEdit.setText("");
			amountText = "";
			cardView.setVisibility(View.GONE);
			noCardText.setVisibility(View.GONE);
			titleCenterText.setText("请输入消费金额");
			redEnvelopeCheckBox.setClickable(true);
			cardsCheckBox.setClickable(true);
			keyBoardLayout.setVisibility(View.VISIBLE);
			amountView.setVisibility(View.VISIBLE);
			break;

		case R.id.transactionInformation:
			// 输入电话号码的界面
			Log.i("controlView", "transactionInformation");
			redEnvelopeCheckBox.setClickable(true);
			cardsCheckBox.setClickable(true);
			directPayButton.setVisibility(View.GONE);
			phoneEdit.setVisibility(View.VISIBLE);
			bottomLayer.setVisibility(View.VISIBLE);
			distanceView.setVisibility(View.VISIBLE);
			amountEdit.setVisibility(View.GONE);
			setKey10Enabled(false);
			deleteAmountView.setVisibility(View.GONE);
			centerText.setText("");
			// Back on the phone screen, envelopes are re-estimated from the full amount and the
			// typed phone number is discarded.
			calculateRedCount(1, amountText.trim(), 0d);
			if(ApiFacade.lastRefundType.equals("0")){
				redText.setText("功能未开通");	
			}else if(ApiFacade.lastRefundType.equals("2")){
				redText.setText("功能已关闭");	
			}else{
				redText.setText(redCount == 0 ? "--" : redCount +"");
			}		
			titleCenterText.setText("请输入手机号");
			phoneNumber = "";
			determiningPaymentLayout.setVisibility(View.GONE);
			keyBoardLayout.setVisibility(View.VISIBLE);
			amountView.setVisibility(View.VISIBLE);
			selectPayLayout.setVisibility(View.GONE);
			break;
		// use_pay only logs.
		case R.id.use_pay:
			Log.i("controlView", "use_pay");
			break;

		case R.id.use_Promotions:
			// 切换到选择支付方式界面
			Log.i("controlView", "use_Promotions");
			phoneEdit.setVisibility(View.GONE);
			amountEdit.setVisibility(View.GONE);
			setKey10Enabled(false);
			deleteAmountView.setVisibility(View.GONE);
			bottomLayer.setVisibility(View.GONE);
			distanceView2.setVisibility(View.VISIBLE);
			centerText.setText("请选择付款方式");
			determiningPaymentLayout.setVisibility(View.GONE);
			keyBoardLayout.setVisibility(View.GONE);
			selectPayLayout.setVisibility(View.VISIBLE);
			amountView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean flag) {
		// Only the red-envelope box is registered here, so any change to it recomputes every
		// total.
		refreshPayView();
	}

	/**
	 * 刷新界面上多有的数据TextView
	 */
	private void refreshPayView() {
		// Nothing happens until payInfo arrives. An RpAmount that does not parse, such as "",
		// leaves the box as it is.
		if (payInfo != null) {
			Log.d("xiaoming", "pay.getRpAmount()===" + payInfo.getRpAmount());
			try {
				// A zero red-envelope amount unchecks its box. If that changes its state,
				// refreshPayView re-enters through onCheckedChanged, and the nested run finishes
				// with the box already settled.
				if (payInfo != null && Double.parseDouble(payInfo.getRpAmount()) == 0) {
					redEnvelopeCheckBox.setChecked(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (payInfo != null && Double.parseDouble(payInfo.getCardAmount()) == 0) {
					cardsCheckBox.setChecked(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// updateCardAmount must run before the totals below, so the balance deduction
				// reflects the current red-envelope choice.
				updateCardAmount();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 余额支付和红包支付
			if (cardsCheckBox.isChecked()
					|| redEnvelopeCheckBox.isChecked()) {
				// 判断是否需要第三方支付
				if (calcFinalPayment().doubleValue() == 0) {
					redCount = 0;
					selectPayLayout.setVisibility(View.GONE);
					directPayButton.setVisibility(View.VISIBLE);
				} else {// 切换到选择支付方式的界面
					calculateRedCount(2, "", calcFinalPayment());
					selectPayLayout.setVisibility(View.VISIBLE);
					directPayButton.setVisibility(View.GONE);
				}
			}
			if (!cardsCheckBox.isChecked()
					&& !redEnvelopeCheckBox.isChecked()) {
				calculateRedCount(1, amountText.trim(), 0d);// 使用消费金额计算红包数
				selectPayLayout.setVisibility(View.VISIBLE);
				directPayButton.setVisibility(View.GONE);
			}
			try {
				// surplusText shows the balance left after the deduction as a plain Double, e.g.
				// 0.0.
				surplusText.setText("¥" + calcCardRemain() + ")");
				amountsReceivableText.setText("¥"
						+ (calcFinalPayment().doubleValue() == 0 ? "0.00" : formatPayAmount()));// 实际支付金额
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Status 915 or 10005 blanks the balance text; message 1 also hides the balance row
			// for these codes.
			if (payInfo.getCardStatus().equals("915")
					|| payInfo.getCardStatus().equals("10005")) {
				cardsText.setText("--");
			}
			// The balance box stays clickable only while the computed balance deduction is
			// non-zero.
			if (!formatMoney(payInfo.getCardAmount()).equals("0.00")) {
				cardsCheckBox.setClickable(true);
			} else {
				cardsCheckBox.setClickable(false);
			}
			if(ApiFacade.lastRefundType.equals("0")){
				redText.setText("功能未开通");	
			}else if(ApiFacade.lastRefundType.equals("2")){
				redText.setText("功能已关闭");	
			}else{
				redText.setText(redCount == 0 ? "--" : redCount +"");
			}	
		}
	}

	/**
	 * 根据红包抵扣后的剩余金额和余额，更新余额支付金额
	 * 
	 * @return
	 */
	private String updateCardAmount() {
		// Balance deduction = min(amount − red envelope, balance), and unparsable parts count as
		// 0. Example: 100 − 20 = 80 against a balance of 50 stores the balance string "50";
		// against 100 it stores "80.0". It always returns null, and callers rely on the changes to
		// payInfo and cardsText.
		double payValue = 0;
		try {
			payValue = roundMoney(Double.parseDouble(amountText.trim()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		double rpValue = 0;
		try {
			rpValue = roundMoney(redEnvelopeCheckBox.isChecked() ? (payInfo != null ? Double
					.parseDouble(payInfo.getRpAmount()) : 0) : 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		double realPayment = payValue - rpValue;// 实际需要付款的金额
		double cardBalance = 0;
		try {
			cardBalance = roundMoney(Double.parseDouble(payInfo.getCardBalance()));// 余额
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (realPayment > cardBalance) {
			payInfo.setCardAmount(payInfo.getCardBalance());
		} else {
			payInfo.setCardAmount(realPayment + "");
		}
		cardsText.setText("¥" + ((formatMoney(payInfo.getCardAmount()))));
		return null;
	}

	/**
	 * 计算余额支付
	 * 
	 * @return
	 */
	private Double calcCardRemain() {
		// Balance minus the current balance deduction, both rounded; e.g. 120 − 80 = 40.0. It
		// reads the CardAmount that updateCardAmount last stored.
		double cardAmount = 0;
		try {
			cardAmount = roundMoney(Double.parseDouble(payInfo.getCardAmount()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		double cardTotal = 0;
		try {
			cardTotal = roundMoney(Double.parseDouble(payInfo.getCardBalance()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roundMoney(cardTotal - cardAmount);
	}

	/**
	 * The same arithmetic as formatPayAmount, returned as a rounded Double so callers can compare
	 * it with 0. For example, 100 − 20 − 80 = 0.0 leads createPayment and refreshPayView to their
	 * zero-pay branches.
	 */
	private Double calcFinalPayment() {
		// 计算最终支付金额
		double showMoney = 0;
		try {
			showMoney = roundMoney(Double.parseDouble(amountText.trim()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		double rpValue = 0;
		try {
			rpValue = roundMoney(redEnvelopeCheckBox.isChecked() ? (payInfo != null ? Double
					.parseDouble(payInfo.getRpAmount()) : 0) : 0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		double cardAmount = 0;
		try {
			cardAmount = roundMoney(cardsCheckBox.isChecked() ? (payInfo != null ? Double
					.parseDouble(payInfo.getCardAmount()) : 0) : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roundMoney(showMoney - rpValue - cardAmount);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("kill", "------kill----");
	}

	/**
	 * 显示成功提示
	 */
	private void showSuccessDialog() {
		// A non-cancelable success dialog; its OK posts message 3, which resets the whole flow to
		// the amount screen.
		final View view = getLayoutInflater().inflate(
				R.layout.successdialog, null);
		((TextView) view.findViewById(R.id.tv_content)).setText("交易成功!");
		successDialog = new Dialog(this, R.style.dialog);
		successDialog.setCanceledOnTouchOutside(false);
		successDialog.show();
		successDialog.setContentView(view);
		successDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		successDialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		successDialog.setCancelable(false);

		Button ok = (Button) view.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				messageHandler.sendEmptyMessage(3);
				successDialog.dismiss();// 关掉销毁
			}
		});
	}

	/**
	 * 消费界面数字显示转换成 .00 显示
	 * 
	 * @param moneyPaid
	 * @return
	 */
	private String formatMoney(String moneyPaid) {
		String s = null;
		double d = 0;
		System.out.println(moneyPaid+"-------!------");
		// Blank, "0.0" and any value parsing to zero give "0.00", the string callers compare
		// against to test for zero. A non-blank non-number throws from this parseDouble, before
		// the try below is reached.
		if (moneyPaid.trim().equals("") || moneyPaid.trim().equals("0.0")||Double.parseDouble(moneyPaid.trim())==0) {
			
			s = "0.00" ;
		}else {
			try {
				d = Double.parseDouble(moneyPaid); // 将字符串变成小数
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Example: "3.5" gives "3.50"; "0.5" gives ".50" and then "0.50"; "0.001" is non-zero
			// but formats as ".00", so it returns "" rather than "0.00".
			s = new DecimalFormat(".00").format(d); // 只要在这里设置显示的格式化方式就可以了 可以写成
													// ("￥.00")
			if (s.equals("0") || s.equals("0.0") || s.equals("0.00")
					|| s.equals(".00") || s.equals(".0")) {
				s = "";
			}
			if (s.indexOf(".") == 0) {
				s = s.replace(".", "0.");
			}
		}
		return s;
	}

	// ---------------------view
	// stack------------------------------------------------------------
	class ViewStack extends HashMap {
		/**
		 * ViewStack maps layout ids to views through the HashMap it extends, while viewIds keeps
		 * the push order; get, put and remove are routed to getView, addView and removeView.
		 * parentLayout is the layout that gets animated and must be set before the first addView.
		 */
		private LinearLayout parentLayout;
		/**
		 * The last entry is the screen on top, and no id is listed twice.
		 */
		List<Integer> viewIds = new ArrayList<Integer>();
		/**
		 * While true, popView reports the top id without popping.
		 */
		Boolean locked = false;

		@Override
		public Object get(Object key) {
			return getView(key);
		}

		@Override
		public Object put(Object key, Object value) {
			return addView((Integer) key, (View) value);
		}

		@Override
		public Object remove(Object key) {
			return removeView(key);
		}

		public ViewStack() {
		}

		public View getView(Object key) {
			return (View) super.get(key);
		}

		/**
		 * A repeated id keeps its place in viewIds while its map entry is replaced. Measuring
		 * parentLayout unconstrained gives the pushed view's height, and parentLayout then slides
		 * from −height to 0 over 550 ms.
		 */
		public View addView(Integer id, View view) {
			if (viewIds.size() == 0) {
				viewIds.add(id);
			} else {
				if (!viewIds.contains(id)) {
					viewIds.add(id);
					Log.i("size", "--包含有" + id + "--" + viewIds.toString());
				} else {
					Log.i("size", "--xxxx包含有" + id + "--" + viewIds.toString());
				}
			}

			view.setVisibility(View.VISIBLE);
			int w = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			parentLayout.measure(w, h);
			int height = view.getMeasuredHeight();
			TranslateAnimation translateAnim = new TranslateAnimation(0.0f,
					0.0f, -height, 0.0f);
			translateAnim.setDuration(550);
			translateAnim.setInterpolator(new LinearInterpolator());
			view.setVisibility(View.VISIBLE);
			translateAnim.setAnimationListener(new ViewAnimListener(view, true));
			translateAnim.setFillAfter(true);
			parentLayout.startAnimation(translateAnim);
			return (View) super.put(id, view);
		}

		public View removeView(Object id) {
			return (View) super.remove(id);

		}

		/**
		 * 点击右上角返回键执行方法
		 * 
		 * @return
		 */
		public Integer popView() {
			// Returns 0 for an empty stack and the top id while locked. With one entry nothing is
			// removed and message 10 re-applies that screen. Otherwise the top id leaves viewIds
			// (its map entry stays), the parent slides up by the removed view's height, the view
			// is hidden when the animation ends, and message 10 applies the new top.
			Integer result = 0;
			if (viewIds.size() == 0) {
				result = 0;
			} else {
				if (!locked) {
					if (viewIds.size() == 1) {
						result = viewIds.get(viewIds.size() - 1);
						messageHandler.sendEmptyMessage(10);
					} else {
						View remove = getView(viewIds.get(viewIds.size() - 1));
						// Passing an Integer selects List.remove(Object), so the id itself is
						// removed rather than an index.
						viewIds.remove(viewIds.get(viewIds.size() - 1));
						amountView.setVisibility(View.VISIBLE);
						phoneEdit.setVisibility(View.VISIBLE);//输入电话号码
						distanceView2.setVisibility(View.GONE);
						
						int w = View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
						int h = View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED);
						parentLayout.measure(w, h);
						int height = remove.getMeasuredHeight();
						TranslateAnimation translateAnim = new TranslateAnimation(
								0.0f, 0.0f, 0.0f, -height);
						translateAnim.setDuration(550);
						translateAnim.setInterpolator(new LinearInterpolator());
						translateAnim.setFillAfter(true);
						parentLayout.startAnimation(translateAnim);
						translateAnim.setAnimationListener(new ViewAnimListener(
								remove, false));
						messageHandler.sendEmptyMessage(10);
						result = viewIds.get(viewIds.size() - 1);
					}
				} else {
					result = viewIds.get(viewIds.size() - 1);
				}
			}
			return result;
		}

		public void keepFirstOnly() {
			// Message 3 uses this to keep only the first pushed id, showing its view and hiding
			// every other mapped view. viewIds never drops below one entry after initViews,
			// because popView stops at one.
			Integer first = viewIds.get(0);
			viewIds.clear();
			viewIds.add(first);
			Set set = entrySet();
			for (Iterator iter = set.iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				Integer key = (Integer) entry.getKey();
				View view = (View) entry.getValue();
				if (key.equals(first)) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
			clearAmountIfSelected();
		}

		/**
		 * Clear selected amount in case user re-enters
		 */
		protected void clearAmountIfSelected() {
			if (viewStack.getLastViewId().equals(R.id.amountView)) {
				amountText = "";
				amountEdit.setText("");
			}
		}

		public Integer getLastViewId() {
			int size = viewIds.size();
			// 123 stands for an empty stack; message 10 skips switchControlView for it.
			return size == 0 ? 123 : viewIds.get(size - 1);
		}

		public int getStackSize() {
			return viewIds.size();
		}

		public void lock() {
			locked = true;
		}

		public void unlock() {
			locked = false;
		}

		public void setParentLayout(LinearLayout parentLayout) {
			this.parentLayout = parentLayout;
		}

		public class ViewAnimListener implements Animation.AnimationListener {
			View target;
			Boolean keepVisible;

			public ViewAnimListener(View view, boolean keepVisible) {
				this.target = view;
				this.keepVisible = keepVisible;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the parent's animation ends the fill-after translation; for a pop, the
				// removed view is then hidden.
				parentLayout.clearAnimation();
				if (!keepVisible) {
					target.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		}
	}

	/**
	 * Created with the no-argument Handler constructor on the thread that builds the activity, so
	 * worker threads reach the views through it. Every message hides progress before its case
	 * runs.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
			case 0:
				DialogUtils.showErrorDialog(ConsumptionActivity.this,
						msg.obj.toString());
				break;
			case 1:// 弹出支付方式
				// Message 1 follows createOrder. The balance box starts unchecked and the
				// payment-method screen is pushed. The red-envelope box ends up checked only when
				// RpAmount is neither "" nor "0", and each state change reruns refreshPayView.
				cardsCheckBox.setChecked(false);
				if (!formatMoney(payInfo.getCardAmount()).equals("0.00")) {
					cardsCheckBox.setClickable(true);
				} else {
					cardsCheckBox.setClickable(false);
				}
				orderPhoneText.setText(phoneNumber);
				phoneEdit.setVisibility(View.GONE);
				phoneEdit.setText("");
				amountEdit.setVisibility(View.GONE);
				setKey10Enabled(false);
				deleteAmountView.setVisibility(View.GONE);
				bottomLayer.setVisibility(View.GONE);
				distanceView.setVisibility(View.GONE);
				distanceView2.setVisibility(View.VISIBLE);
				centerText.setText("请选择付款方式" + ":");
				if(tradeType==1){
					memberInfoView.setVisibility(View.GONE);
				}else{
					memberInfoView.setVisibility(View.VISIBLE);
				}
				Log.i("getFinalPayment", String.valueOf(calcFinalPayment()));
				titleCenterText.setText("请选择付款方式");
				keyBoardLayout.setVisibility(View.GONE);
				viewStack.addView(R.id.use_Promotions, promotionsLayout);
				redEnvelopeCheckBox.setChecked(true);// 默认使用红包抵扣
				memberConsumptionText.setText("¥"
						+ (formatMoney(amountEdit.getText().toString())));
				if (payInfo.getRpAmount().equals("") || payInfo.getRpAmount().equals("0")) {
					redEnvelopeCheckBox.setChecked(false);
				} else {
					redEnvelopeCheckBox.setChecked(true);
				}

				if (!phoneNumber.equals("")) {
					if(ApiFacade.lastRefundType.equals("0")){
						redText.setText("功能未开通");	
					}else if(ApiFacade.lastRefundType.equals("2")){
						redText.setText("功能已关闭");	
					}else{
						redText.setText(redCount == 0 ? "--" : redCount +"");
					}	
				} else {
					redText.setText("--");
				}
				redEnvelopeEdit.setText("¥" + payInfo.getRpAmount());
				// PayAmount is stored from the current checkbox state, before the final refresh
				// below.
				payInfo.setPayAmount(formatPayAmount());
				// Status 915 or 10005 hides the balance row and shows the no-balance text instead.
				if (payInfo.getCardStatus().equals("915")
						|| payInfo.getCardStatus().equals("10005")) {
					noCardText.setVisibility(View.VISIBLE);
					cardView.setVisibility(View.GONE);
					cardsText.setText("--");
				} else {
					noCardText.setVisibility(View.GONE);
					cardView.setVisibility(View.VISIBLE);
					surplusText.setText("¥"
							+ ((formatMoney(payInfo.getCardBalance()))));
					cardsText.setText("¥"
							+ ((formatMoney(payInfo.getCardAmount()))));
				}
				// 余额支付的选择计算金额
				refreshPayView();// 刷新界面
				break;
			case 2:
				// Message 2 only forwards to message 5.
				messageHandler.sendEmptyMessage(5);
				break;
			case 3:
				// Message 3 resets the whole flow: only the amount screen remains, the lock and
				// the order flag are cleared, and the amount is emptied.
				viewStack.keepFirstOnly();
				viewStack.unlock();
				orderInProgress = false;
				directPayButton.setVisibility(View.GONE);
				phoneEdit.setVisibility(View.GONE);
				amountEdit.setVisibility(View.VISIBLE);
				setKey10Enabled(true);
				if (amountEdit.getText().toString().equals("")) {
					deleteAmountView.setVisibility(View.GONE);
				} else {
					deleteAmountView.setVisibility(View.VISIBLE);
				}
				bottomLayer.setVisibility(View.VISIBLE);
				distanceView.setVisibility(View.VISIBLE);
				distanceView2.setVisibility(View.GONE);
				determiningPaymentLayout.setVisibility(View.GONE);
				centerText.setText("");
				selectPayLayout.setVisibility(View.GONE);
				titleCenterText.setText("请输入消费金额");
				redEnvelopeCheckBox.setClickable(true);
				cardsCheckBox.setClickable(true);
				keyBoardLayout.setVisibility(View.VISIBLE);
				amountView.setVisibility(View.VISIBLE);
				amountText = "";
				amountEdit.setText("" + amountText.trim());
				break;
			case 4:
				// Message 4 submits a card payment unless createPayment marked the order as fully
				// covered by deductions.
				if (!zeroPayFlag && isBankCardPay) {
					submitPayment();
				}
				break;
			case 5:
				redEnvelopeCheckBox.setClickable(false);// 确定以后不能编辑
				cardsCheckBox.setClickable(false);
				if (!isBankCardPay) {// 现金支付
					// Message 5 sets the ticket's type and receipt text, then pays: card goes
					// through the POS after ensurePosReady, and cash is submitted directly.
					currentOrder.setTrxType("CASH");
					currentOrder.setReceiptText(currentOrder.getReceiptTemplate().replace(
							"${payType}", "现金"));
				} else {
					currentOrder.setTrxType("BANKCARD");
					currentOrder.setReceiptText(currentOrder.getReceiptTemplate().replace(
							"${payType}", "刷卡"));
				}
				retryCount = 0;
				if (isBankCardPay) {
					if (ensurePosReady()) {
						startAmountPay(calcFinalPayment());
					}
				} else {
					// 上传服务器数据
					submitPayment();
				}
				break;

			case 6:// 取消订单成功
				cardsCheckBox.setClickable(true);
				redEnvelopeCheckBox.setClickable(true);
				viewStack.unlock();
				// Unlocking first lets popView actually remove the payment screen after a cancel.
				viewStack.popView();
				orderInProgress = false;
				Toast.makeText(ConsumptionActivity.this, "已经取消订单!",
						Toast.LENGTH_LONG).show();
				break;
			case 7:// 实付金额为0，使用账户支付
				// Message 7 handles an order with nothing left to pay, and the ticket is marked
				// ACCOUNT. With autoLogin and a card choice, message 12 is also posted. In every
				// case the success dialog replaces any open one.
				showProgress(12);
				cardsCheckBox.setClickable(false);
				redEnvelopeCheckBox.setClickable(false);
				currentOrder.setTrxType("ACCOUNT");
				currentOrder.setReceiptText(currentOrder.getReceiptTemplate().replace(
						"${payType}", "账户"));
				if (ApiFacade.autoLogin) {
					if (isBankCardPay) {
						messageHandler.sendEmptyMessage(12);
					} else {
						hideProgress();
						System.out.println("------showProgress------");
					}
				} else {
					hideProgress();
				}
				ticketImage = null;
				orderInProgress = false;
				if (successDialog != null) {
					successDialog.dismiss();
				}
				showSuccessDialog();

				break;
			case 8:
				// Message 8 marks the ticket as cash and hides the amount, phone and keypad views.
				currentOrder.setTrxType("CASH");
				currentOrder.setReceiptText(currentOrder.getReceiptTemplate().replace(
						"${payType}", "现金"));
				redEnvelopeCheckBox.setClickable(false);
				cardsCheckBox.setClickable(false);
				retryCount = 0;
				amountView.setVisibility(View.INVISIBLE);
				phoneEdit.setVisibility(View.GONE);
				amountEdit.setVisibility(View.GONE);
				setKey10Enabled(false);
				deleteAmountView.setVisibility(View.GONE);
				bottomLayer.setVisibility(View.GONE);
				distanceView.setVisibility(View.GONE);
				determiningPaymentLayout.setVisibility(View.GONE);
				centerText.setText("请选择付款方式");
				keyBoardLayout.setVisibility(View.GONE);
				break;
			case 9:
				// Message 9 follows cancel codes 7020 and 7021, which set retryPending and
				// retryMode before posting it.
				checkReversal(true);
				break;
			case 10:
				// Message 10, from popView, re-applies the screen now on top.
				if (viewStack.getLastViewId().intValue() != 123) {
					Log.i("size", "--包含有" + "---最后一个--" + viewStack.getLastViewId());
					switchControlView(viewStack.getLastViewId());
				}
				break;
			case 11:
				// This login-required message only shows the error, with no retry and no change to
				// retryCount.
				if ("请登录后继续操作".equals(msg.obj.toString())) {
					DialogUtils.showErrorDialog(
							ConsumptionActivity.this, msg.obj.toString());
					return;
				}
				Log.d("reSubmitted", "------弹框了噢噢噢噢哦----------");
				// Retry trace: the confirm sets retryCount to 0. Failures at 0, 1 and 2 resubmit
				// and count up, and the fourth failure, at 3, opens the resubmit dialog. A count
				// of 1314 skips both.
				if (retryCount < 3) {
					submitPayment();
				} else if (retryCount != 1314) {
					showResubmitDialog();
				}
				retryCount++;
				break;
			case 12:// 启动打印
				showProgress(12);
				// Message 12 ends the order. Cash shows success at once; card prints the merchant
				// copy when bluetoothReady, and otherwise only hides progress.
				orderInProgress = false;
				printCount = 0;
				imagePrintCount = 0;
				if (!isBankCardPay) {
					showSuccessDialog();
				}
				if (isBankCardPay) {
					if (bluetoothReady) {
						printOrder("商家", currentOrder);
					} else {
						// 交易完成
						hideProgress();
					}
				} else {
					hideProgress();
				}
				break;
			case 13:
				// Message 13 shows success after a card submission, dismissing an earlier success
				// dialog first.
				orderInProgress = false;
				if (successDialog != null) {
					successDialog.dismiss();
				}
				showSuccessDialog();
				break;
			case 14:
				// Message 14 arrives after the password check passed. Checking the box here is the
				// only place the balance deduction gets switched on.
				cardsCheckBox.setChecked(true);
				refreshPayView();// 刷新界面
				break;
			case 15:// 密码错误
				// 948 swaps the input for the lock layout; 10010 keeps the input and shows the
				// tries left, e.g. wrongPasswordCount 2 gives 3. The field is then cleared and the
				// keyboard reopened after 398 ms.
				if (lastErrorCode.equals("948")) {
					dialogTitleText.setText("提示");
					inputLayout.setVisibility(View.GONE);
					lockLayout.setVisibility(View.VISIBLE);
				} else if (lastErrorCode.equals("10010")) {
					inputLayout.setVisibility(View.VISIBLE);
					lockLayout.setVisibility(View.GONE);
					dialogTitleText.setText("密码错误，还允许再输入"
							+ (5 - wrongPasswordCount) + "次");
				}
				if (passwordEdit != null) {
					passwordEdit.setText("");
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							InputMethodManager inputManager = (InputMethodManager) passwordEdit
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(passwordEdit, 0);
						}
					}, 398);
				}
				break;
			default:
				break;
			}
		}
	};

	private class KeyPadListener implements OnClickListener {
		public KeyPadListener() {
		}

		@Override
		public void onClick(View v) {
			String number;
			// Keys without a digit label are mapped to the codes "10" (decimal point) and "11"
			// (delete); other keys pass their label.
			if (v.getId() == R.id.key10) {
				number = "10";
			} else if (v.getId() == R.id.key10View) {
				number = "11";
			} else {
				Button button = (Button) v;
				number = (String) button.getText();
			}
			if (amountEdit.getVisibility() == View.VISIBLE) {
				if (number.equals("10")) {// 输入小数点的时候
					// Only one decimal point is allowed. A leading point is stored and shown as
					// "." until the next digit arrives.
					if (!amountText.contains(".")) {
						amountText = amountText + ".";
						amountEdit.setText(amountText.trim() + "");
						amountEdit.setSelection(amountText.length());
					}
				} else if (number.equals("11")) {// 删快的时候
					if (!amountText.equals("")) {
						amountText = amountText.substring(0,
								amountText.length() - 1);
					}
					amountEdit.setText(amountText);
					amountEdit.setSelection(amountText.length());
				} else {// 输入了0-9的时候
					// 小数点后已有两位时不再输入
					if (amountText.contains(".")) {
						try {
							String[] parts = amountText.split("\\.");
							// With two decimals already typed, further digits are ignored. "12."
							// splits into one part, so parts[1] throws and the catch lets the
							// digit through.
							if (parts[1].length() >= 2) {
								return;
							}
						} catch (Exception e) {

						}
					}
					// At most 9 characters, the point included; e.g. "123456.78" is full.
					if (amountText.length() >= 9) {
						Toast.makeText(ConsumptionActivity.this,
								"输入的消费金额过大!", Toast.LENGTH_LONG).show();
					} else {
						amountText += number;
						String result = amountText.trim();
						// A lone "0" is dropped, so no leading zero is stored. ".5" is shown as
						// "0.5" while amountText keeps ".5".
						if (result.equals("0")) {
							result = "";
							amountText = "";
						}
						// 如果输入的小数点，显示 0.
						if (result.indexOf(".") == 0) {
							result = result.replace(".", "0.");
						}
						amountEdit.setText(result);
						amountEdit.setSelection(result.length());
					}
				}
			} else if (phoneEdit.getVisibility() == View.VISIBLE) {
				if (number.equals("11")) {// 删快的时候
					if (!phoneNumber.equals("")) {
						phoneNumber = phoneNumber.substring(0,
								phoneNumber.length() - 1);
					}
					phoneEdit.setText(phoneNumber);
					phoneEdit.setSelection(phoneNumber.length());
				} else {// 手机号设置
					// Phone numbers stop at 11 digits; a 12th key shows the format toast and is
					// ignored.
					if (phoneNumber.length() >= 11) {
						Toast.makeText(ConsumptionActivity.this,
								"您输入的手机号格式不正确!", Toast.LENGTH_LONG).show();
					} else {
						phoneNumber += number;
						phoneEdit.setText(phoneNumber);
						phoneEdit.setSelection(phoneNumber.length());
					}

				}
			}
		}

	}

	// 编辑框输入事件监听器
	class InputWatcher implements TextWatcher {

		/**
		 * Text seen by onTextChanged, checked in afterTextChanged for length.
		 */
		private CharSequence lastEditText;
		private int inputType;
		private int selectionStart;
		private int selectionEnd;
		private EditText editText;

		InputWatcher(int type, EditText editText) {
			inputType = type;
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence obj, int arg1, int arg2, int arg3) {
			lastEditText = obj;
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			// 文字改变后显示删除的叉，并设置其点击事件
			deleteAmountView.setVisibility(View.VISIBLE);// 显示删除的叉
			// snDeleteView exists only after the password dialog was built. From then on, the
			// watcher of whichever field changed last binds it to clear that field.
			if (snDeleteView != null) {
				snDeleteView.setVisibility(View.VISIBLE);
				snDeleteView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						editText.setText("");
					}
				});
			}
			// The amount cross is rebound on every change to the field just edited, clearing that
			// field and its backing string; type 3 clears only the text.
			deleteAmountView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// 判断是输入电话号码还是输入金额
					if (inputType == 1) {
						amountText = "";
					} else if (inputType == 2) {
						phoneNumber = "";
					}
					editText.setText("");
				}
			});
			selectionStart = editText.getSelectionStart();
			selectionEnd = editText.getSelectionEnd();
			// Past 11 characters, the character before the cursor is deleted and the text
			// reapplied, which runs afterTextChanged again on the shorter text. Example: a 12th
			// character typed at the end is removed at once.
			if (lastEditText.length() > 11) {
				arg0.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionStart;
				editText.setText(arg0);
				editText.setSelection(tempSelection);
			}

			// An empty field hides the amount cross.
			if (lastEditText.length() == 0) {
				deleteAmountView.setVisibility(View.GONE);
			}
		}
	}
}
