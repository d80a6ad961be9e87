/*
 * Base Activity for the app's screens; it drives a Bluetooth-connected POS terminal and makes the
 * server and parameter-service calls that go with it. Each POS operation runs on a PosThread,
 * which records the operation code in currentOperate, sends a byte packet over the shared
 * PosSocketConnection and reports a result code to posHandler. posHandler then picks a follow-up
 * from that code and currentOperate, such as a sign-in retry, a resend of reversalPacket,
 * printing, or an alert. Server requests run on plain threads and post codes to mainHandler, which
 * shows dialogs, retries with counters or starts further POS operations. Many flags are static and
 * shared by every instance, so the steps go in a fixed order: connect through BluetoothConnectTask
 * and bluetoothHandler, then sign in, and only then trade or print.
 */
package com.tellavio.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.pos.sdk.core.PosSocketConnection;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.api.HttpUtil;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.ChunkBuffer;
import com.tellavio.mobile.domain.PaymentResult;
import com.tellavio.mobile.domain.PrintLine;
import com.tellavio.mobile.domain.SelectableItem;
import com.tellavio.mobile.domain.Ticket;
import com.tellavio.mobile.pos.util.BinCheckUrlBuilder;
import com.tellavio.mobile.pos.util.BluetoothConnectTask;
import com.tellavio.mobile.pos.util.CommonUtil;
import com.tellavio.mobile.pos.util.ElecPaymentApplicatoin;
import com.tellavio.mobile.pos.util.PhoneCallListener;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PosTransactionUtil;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.pos.util.PrintEncoder;
import com.tellavio.mobile.pos.util.TlvCodec;
import com.tellavio.mobile.pos.util.TlvTags;
import com.tellavio.mobile.util.APNManage;
import com.tellavio.mobile.util.AsyncImageLoader;
import com.tellavio.mobile.util.DialogUtils;
import com.tellavio.mobile.util.HttpHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Subclasses inherit the handlers, dialogs and POS helpers. Static fields such as the screen
 * references, the connection flags and paymentApp stay visible across activity instances, so a
 * value one screen sets changes how another screen's results are handled.
 */
public class ParentActivity extends Activity {
	/**
	 * posHandler and the print paths send to these screens. They send to rechargeActivity.handler
	 * when tradeType is 3 and to consumptionActivity.messageHandler otherwise, using message 4
	 * after printing and message 12 after a completed transaction.
	 */
	public static ConsumptionActivity consumptionActivity;
	public static RechargeActivity rechargeActivity;
	/**
	 * onCreate sets this to the most recently created instance. loadUserSession does nothing while
	 * it is still null.
	 */
	public static Context appContext;
	/**
	 * posHandler results 39 and 40 read these values. A value is copied into its input field only
	 * when its trimmed length is exactly 4; otherwise the field is cleared.
	 */
	public static String verifyCode;
	public static String cardPassword;
	public static Timer exitTimer;
	public static AssetManager assetManager;
	/**
	 * Holds the current BluetoothConnectTask. connectBluetooth marks the previous task stopped
	 * before it replaces it, and showBluetoothDialog clears the cached address on the previous
	 * task when the entered name changes, so this must be non-null by then.
	 */
	public static BluetoothConnectTask posTask;
	public static ParentActivity instance;
	/**
	 * finishAll and the exit dialog finish every non-null entry in this list.
	 */
	public static List<Activity> activities = new ArrayList<>();
	public static int waitingState = 1;
	/**
	 * Set true when the connection is up (bluetoothHandler 16 and the first-launch paths). Cleared
	 * each time showAlertDialog actually shows its dialog. ensurePosReady reads it to choose
	 * between connecting and signing in.
	 */
	public static boolean bluetoothReady = false;
	/**
	 * Set by ensurePosReady. While it is true, showAlertDialog can show its dialog and every
	 * PosThread shows its progress dialog, including the sign-in and the reversal query.
	 */
	public static boolean connectRequested = false;
	/**
	 * Set by posHandler result 20 and cleared by results -20 and 43. ensurePosReady starts signIn
	 * instead of reporting ready while it is false.
	 */
	public static boolean signedIn = false;
	public static String cancelOrderId = "";
	public static final String logTag = ParentActivity.class.getSimpleName();
	/**
	 * Cached from paymentApp.getSdkManager() in each PosThread constructor. closePosSession and
	 * exitApp reset it, close it and null it, and also clear the SDK manager on paymentApp.
	 */
	static PosSocketConnection posSession = null;
	public static ElecPaymentApplicatoin paymentApp = null;
	public static String orderMemo = "";
	public static Boolean binLoaded = false;
	/**
	 * Consumed by posHandler result 28 when continueAfterCheck is set and no reversal is flagged.
	 * retryMode 1 re-notifies the trade screen with message 4; any other value sends message 27 to
	 * orderActivity.
	 */
	public static boolean retryPending = false;
	public static int retryMode = 1;
	/**
	 * Set by posHandler result 9. It changes the progress text of operation 22 and, in result 42,
	 * stops settingActivity from being told through message 2.
	 */
	public static boolean storageFull = false;
	public static Boolean autoConnect = true;
	public static boolean signCompleted = false;
	/**
	 * checkReversal stores its argument here. Result 28 acts on the reversal flag or retryPending
	 * only when this is true, so checkReversal(false) from bluetoothHandler 101 only checks.
	 */
	public static Boolean continueAfterCheck = false;
	/**
	 * Restored into the phone field chosen by useAltPhone when the POS returns result 17.
	 */
	public static String pendingPhone = "";
	public static boolean pendingReconnect = false;
	/**
	 * The ticket that printOrder prints. fetchRefundTicket fills it from the server, and result 26
	 * clears it after the first successful print without a ticket image.
	 */
	protected Ticket currentOrder;
	public Dialog loadingDialog;
	protected EditText phoneEdit;
	protected EditText altPhoneEdit;
	protected boolean useAltPhone;
	protected SettingActivity settingActivity;
	protected EditText verifyCodeEdit;
	protected EditText cardPasswordEdit;
	public int tradeType;
	public PaymentResult paymentResult;
	private TextView loadingText;
	AlertDialog bluetoothDialog;
	protected byte[] ticketImage;
	protected OrderActivity orderActivity;
	protected OrderSearchActivity orderSearchActivity;
	/**
	 * downloadParameters builds this as header plus parameter body on a background thread.
	 * mainHandler message 6 then sends it as POS operation 24, so the array must be assigned
	 * before that message is posted.
	 */
	byte[] paramPacket;
	/**
	 * PosThread clears it for operations 1 and 21, and results 21, 22 and 41 set it. For operation
	 * 1, the post-switch code queries for a reversal only while it is still false.
	 */
	public boolean transactionCompleted;
	protected boolean reversed;
	public AlertDialog alertDialog;
	/**
	 * Each successful print response ("00") increments both imagePrintCount and printCount. Result
	 * 26 finishes the print flow only when the relevant counter equals 1, so later successful
	 * prints with higher counts skip that finishing step.
	 */
	int imagePrintCount;
	protected String downloadUrl;
	protected String discountName;
	CheckBox promptCheckBox;
	private AlertDialog retryDialog;
	/**
	 * The PosThread constructor sets this as soon as an operation is created, and posHandler
	 * branches on it when the result arrives. Starting another PosThread before a result comes
	 * back therefore changes how that earlier result is handled. mainHandler 12 sets it to 1000,
	 * which matches no operation branch.
	 */
	private int currentOperate;
	private com.rennelio.pay.view.LoadingDialog payLoadingDialog;
	private Button reconnectButton;
	public TelephonyManager telephonyManager = null;
	public View statusView = null;
	protected AnimatedViewMap viewMap = new AnimatedViewMap();
	protected String orderNumber = "";
	protected String pendingOrderNumber = "";
	/**
	 * Retry counters read by the mainHandler branches. Each branch compares its counter before
	 * incrementing it, so a limit of 3 allows three automatic retries after the first failure.
	 */
	int retryCount = 0;
	int submitRetryCount = 0;
	int queryCount = 0;
	int refundRetryCount = 0;
	Boolean dataLoaded = false;
	Boolean viewsReady = false;
	/**
	 * getDefaultAdapter returns null on devices without Bluetooth, which is why every isEnabled
	 * check here is preceded by a null check.
	 */
	public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	public boolean revokeHandled = false;
	public ProgressDialog progressDialog = null;
	/**
	 * Fixed buffers. signOutPacket and reversalPacket are replaced by freshly parsed packets
	 * before use. checkReversal fills queryPacket in place, so bytes past its content keep earlier
	 * data. The print branch of PosThread reads the POS reply into responseBuffer.
	 */
	private byte[] signOutPacket = new byte[100];
	protected byte[] reversalPacket = new byte[100];
	private byte[] queryPacket = new byte[100];
	private byte[] responseBuffer = new byte[512];
	protected AlertDialog.Builder alertBuilder = null;
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("");
	int printCount = 0;
	/**
	 * Results 21, 23 and 25 clear this flag.
	 */
	boolean awaitingPos = false;
	/**
	 * Reused by sendDownloadedFileInfo and sendBinFileInfo. The whole 1000 bytes are sent, and the
	 * header plus file info must fit inside them or arraycopy throws.
	 */
	byte[] filePacket = new byte[1000];
	protected String downloadPath = "";
	protected ProgressDialog downloadDialog = null;
	public boolean downloadCancelled = false;
	public final int posTimeout;
	protected String statusText;
	public int printMode;
	protected String discountNote;
	double discountAmount;
	PhoneCallListener callListener;
	protected int reversalAttempts;
	public Handler mainHandler;
	/**
	 * Registered in onCreate for the ACL disconnect actions and unregistered in onDestroy.
	 */
	public BroadcastReceiver bluetoothReceiver;
	private boolean printing;
	int countdown;
	protected boolean paramsUpdated;
	protected boolean paramsSaved;
	private int paramRetryCount;
	public int signRetryCount;
	private boolean binInstalled;
	protected Handler posHandler;
	int settleRetryCount;
	int checkRetryCount;
	/**
	 * fetchRefundTicket sets this true after a successful ticket download. printOrder then takes
	 * card, reference, voucher and amount from the Ticket instead of the POS TLV data, and resets
	 * the flag at the end.
	 */
	Boolean useServerTicket;
	private Runnable binCheckTask;
	protected Handler serverHandler;
	private Runnable downloadTask;
	/**
	 * printOrder sets this flag. Result 26 uses it to decide whether imagePrintCount or printCount
	 * marks the end of printing.
	 */
	private boolean hasTicketImage;
	String cachedCode;
	String cachedMessage;
	String cachedVersion;
	String cachedUrl;
	String cachedName;
	protected Handler tmsHandler;
	/**
	 * A 100-byte buffer that sendDeviceInfo fills with a header and three TLV items.
	 */
	private byte[] deviceInfoPacket;
	public Handler bluetoothHandler;
	/**
	 * Assigned by showBluetoothDialog. inputBluetoothName calls that method first so the field
	 * exists before it is pre-filled.
	 */
	public EditText bluetoothNameEdit;
	protected String typedAmount = "";
	protected String cardPayAmount = "";
	protected SelectableItem cardPayOrder;
	protected SelectableItem payItem;
	protected boolean autoPrint = true;

	/**
	 * Builds every handler and runnable as an anonymous inner class tied to this instance.
	 * Handlers created with the no-argument constructor bind to the creating thread's Looper,
	 * which is the main thread when Android instantiates the activity.
	 */
	public ParentActivity() {
		// posTimeout is final and gets its only value here, 10000.
		posTimeout = 10000;
		statusText = "";
		printMode = 1;
		discountNote = "";
		discountAmount = 0.0;
		callListener = null;
		reversalAttempts = 0;
		// Main-thread dispatcher for the results of background server calls and internal steps.
		// Codes: 0 shows an error dialog; 2 prints currentOrder; 3 dismisses progress; 4 handles
		// revoke success; 5 handles settle failure; 6 sends parameters; 7 shows the parameter
		// dialog; 8 and 9 retry resubmission; 10 signs out; 11 and 15 sign in; 12 sets operation
		// 1000; 13 shows the no-server dialog; 14 reports Bluetooth off; 16 asks to retry sign-in;
		// 17 retries the refund ticket; 18 retries the parameter download.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				// Runs before the branch, so every message, including codes handled by no branch
				// such as 1 and 1114, closes the loading dialog.
				ParentActivity.this.hideProgress();
				if (message.what == 0) {
					// Codes 0, 5, 7, 8, 9 and 17 call toString on message.obj, so their senders
					// must always attach a non-null object.
					DialogUtils.showErrorDialog(ParentActivity.this, message.obj.toString());
				} else if (message.what == 2) {
					// Resetting both counters means the first successful print of this ticket
					// brings the relevant counter to 1, which is the value result 26 waits for.
					ParentActivity.this.printCount = 0;
					ParentActivity.this.imagePrintCount = 0;
					ParentActivity.this.printOrder("", ParentActivity.this.currentOrder);
				} else if (message.what == 3) {
					if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
						// During sign-in (operation 0) the progress dialog stays up until
						// signRetryCount reaches 3, so automatic sign-in retries do not flash the
						// dialog. Any other non-zero operation closes it at once.
						if (ParentActivity.this.currentOperate == 0 && ParentActivity.this.signRetryCount >= 3) {
							ParentActivity.this.progressDialog.dismiss();
						} else if (ParentActivity.this.currentOperate != 0) {
							ParentActivity.this.progressDialog.dismiss();
						}
					}
				} else if (message.what == 4) {
					ParentActivity.this.onRevokeSuccess(com.tellavio.mobile.activity.R.string.revoke_success);
				} else if (message.what == 5) {
					// When the settle error text equals this fixed message, the user sees it
					// directly and no retry is made; any other text goes to showSettleRetry.
					if ("\u8bf7\u767b\u5f55\u540e\u7ee7\u7eed\u64cd\u4f5c".equals(message.obj.toString())) {
						DialogUtils.showErrorDialog(ParentActivity.this, message.obj.toString());
					} else {
						showSettleRetry();
					}
				} else if (message.what == 6) {
					// Sends the packet assembled by downloadParameters as operation 24. PosThread
					// shows its fixed parameter-update progress text for that code.
					new PosThread(24, ParentActivity.this.paramPacket, null, null).start();
				} else if (message.what == 7) {
					ParentActivity.this.showParamRetryDialog(ParentActivity.this, message.obj.toString());
				} else if (message.what == 8) {
					// The first two failures (counter 0 and 1) resubmit automatically, and the
					// third shows the error. The counter grows on every call, so the error dialog
					// also appears for every later failure.
					if (ParentActivity.this.checkRetryCount < 2) {
						ParentActivity.this.resubmitOrder();
					} else {
						DialogUtils.showErrorDialog(ParentActivity.this, message.obj.toString());
					}
					ParentActivity.this.checkRetryCount++;
				} else if (message.what == 9) {
					// Same fixed-message test as code 5. A matching reply is shown as an error,
					// and any other reply goes into the resubmit retry logic.
					if ("\u8bf7\u767b\u5f55\u540e\u7ee7\u7eed\u64cd\u4f5c".equals(message.obj.toString())) {
						DialogUtils.showErrorDialog(ParentActivity.this, message.obj.toString());
					} else {
						Log.d("reSubmitted", "------\u5f39\u6846\u4e86\u5662\u5662\u5662\u5662\u54e6----------");
						// Counts 0 to 2 resubmit automatically and later counts open
						// showResubmitDialog. The dialog's cancel button sets 1314, so the next
						// failure neither resubmits nor opens a dialog. The count then becomes
						// 1315, and a failure after that opens the dialog again.
						if (ParentActivity.this.submitRetryCount < 3) {
							ParentActivity.this.resubmitOrder();
						} else if (ParentActivity.this.submitRetryCount != 1314) {
							ParentActivity.this.showResubmitDialog();
						}
						ParentActivity.this.submitRetryCount++;
					}
				} else if (message.what == 10) {
					Log.i("testPOsJeSuan",
							"\u5f00\u59cb\u53bb\u7b7e\u9000\u4e86\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
					// Settlement succeeded on the server, so the packet built with code 5 from the
					// merchant and terminal numbers goes to the POS as operation 23.
					ParentActivity.this.signOutPacket = CommonUtil.parseHexString(PosConstants.buildPacket(5,
							ParentActivity.paymentApp.getMerchantNo(), ParentActivity.paymentApp.getTerminalNo()));
					new PosThread(23, ParentActivity.this.signOutPacket, null, null).start();
				} else if (message.what == 11) {
					Log.i("", "");
					Log.i("testPOsJeSuan",
							"\u5f00\u59cb\u53bb\u7b7e\u5230\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
					ParentActivity.this.signIn();
				} else if (message.what == 12) {
					// posHandler sends this message 3 seconds after sign-in succeeds. Operation
					// 1000 matches none of the branches after the switch, so later results with
					// break cases fall to the messageRes-based alerts.
					ParentActivity.this.currentOperate = 1000;
				} else if (message.what == 13) {
					ParentActivity.this.showNoServerDialog();
				} else if (message.what == 14) {
					if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
						ParentActivity.this.progressDialog.dismiss();
					}
					Log.i("posp", "");
					// showAlertDialog shows nothing unless connectRequested or binInstalled is
					// true and the current operation is not 6. The progress dialog is closed on
					// both sides of the call anyway.
					ParentActivity.this.showAlertDialog(1, "\u84dd\u7259\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00!",
							"");
					if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
						ParentActivity.this.progressDialog.dismiss();
					}
				} else if (message.what == 15) {
					ParentActivity.this.signIn();
				} else if (message.what == 16) {
					ParentActivity.this.showSignRetryDialog("");
				} else if (message.what == 17) {
					// The first three ticket fetch failures retry at once; after that the user
					// gets showRefundRetryDialog, whose OK button resets the counter.
					if (ParentActivity.this.refundRetryCount < 3) {
						ParentActivity.this.fetchRefundTicket();
					} else {
						ParentActivity.this.showRefundRetryDialog(ParentActivity.this, message.obj.toString());
					}
					ParentActivity.this.refundRetryCount++;
				} else if (message.what == 18) {
					// Parameter download failed. Up to three automatic retries, then message 7
					// with "get", whose dialog retries on OK and exits the app on cancel.
					if (ParentActivity.this.paramRetryCount < 3) {
						ParentActivity.this.downloadParameters();
					} else {
						ParentActivity.this.mainHandler.obtainMessage(7, "get").sendToTarget();
					}
					ParentActivity.this.paramRetryCount++;
				}
			}

			// Retries settlement up to three times, then lets the user decide.
			private void showSettleRetry() {
				Log.d("reSubmitted", "------\u5f39\u6846\u4e86\u5662\u5662\u5662\u5662\u54e6----------");
				// Same counting as resubmission. Counts 0 to 2 settle again automatically and
				// higher counts show this dialog, except 1314, which the cancel button sets so
				// that the failure right after it is ignored.
				if (ParentActivity.this.settleRetryCount < 3) {
					ParentActivity.this.settleAccount();
				} else if (ParentActivity.this.settleRetryCount != 1314) {
					AlertDialog dialog = new AlertDialog.Builder(ParentActivity.this).create();
					dialog.setCancelable(false);
					dialog.show();
					Window window = dialog.getWindow();
					window.setContentView(com.tellavio.mobile.activity.R.layout.dialog_submitted);
					((TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_title))
							.setText("");
					((TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_content))
							.setText("");
					((Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_ok))
							.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Resetting to 0 before settling again gives the user's retry its own
							// three automatic attempts.
							ParentActivity.this.settleRetryCount = 0;
							ParentActivity.this.settleAccount();
							dialog.dismiss();
						}
					});
					((Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_cancel))
							.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Cancel still makes one more settle attempt; the 1314 value keeps a
							// failure of that attempt from reopening this dialog.
							ParentActivity.this.settleRetryCount = 1314;
							ParentActivity.this.settleAccount();
							dialog.dismiss();
						}
					});
				}
				ParentActivity.this.settleRetryCount++;
			}
		};
		// Any ACL disconnect broadcast opens the type 1 alert, whose OK button reconnects. The
		// alert appears only under the conditions checked inside showAlertDialog.
		bluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("posp", "\u84dd\u7259\u65ad\u5f00\u8981\u5f39\u6846\u4e86\uff01\uff01\uff01\uff01");
				ParentActivity.this.showAlertDialog(1, "\u84dd\u7259\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00!",
						"");
			}
		};
		printing = false;
		countdown = 60;
		paramsUpdated = false;
		paramsSaved = false;
		paramRetryCount = 0;
		signRetryCount = 0;
		binInstalled = false;
		// Main-thread receiver for PosThread results, delivered through PosTransactionUtil, and
		// for download progress from downloadTask. Progress messages update downloadDialog; every
		// other message carries a result code under "result" that is handled by the switch and
		// then by currentOperate.
		posHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// When Bluetooth has been turned off, any incoming message only raises the
				// disconnect alert; the result itself is dropped.
				if (ParentActivity.this.bluetoothAdapter != null && !ParentActivity.this.bluetoothAdapter.isEnabled()) {
					ParentActivity.this.showAlertDialog(1, "\u84dd\u7259\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00!",
							"");
				} else {
					// Created lazily and shared by the POS install progress (12) and the file
					// download progress (10000).
					if (ParentActivity.this.downloadDialog == null) {
						ParentActivity.this.downloadDialog = new ProgressDialog(ParentActivity.this);
					}
					Bundle data = message.getData();
					int messageRes = com.tellavio.mobile.activity.R.string.unknown_error;
					// Print (6), sign-in (0) and install (11) keep their progress dialog until
					// their own outcome closes it; any other operation closes it on the first
					// message.
					if (ParentActivity.this.currentOperate != 6 && ParentActivity.this.currentOperate != 0
							&& ParentActivity.this.currentOperate != 11) {
						Log.i("OPERATE_SIGN",
								"");
						if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
							ParentActivity.this.progressDialog.dismiss();
						}
					}
					if (message.what == 12) {
						ParentActivity.this.downloadDialog.setMessage("\u6b63\u5728\u4e0b\u8f7dPOS\u673a\u7a0b\u5e8f..."
								+ data.getInt("installProgress") + "%");
						ParentActivity.this.downloadDialog.setCancelable(false);
						if (!ParentActivity.this.downloadDialog.isShowing()) {
							ParentActivity.this.downloadDialog.show();
						}
					} else if (message.what == 10000 && ParentActivity.this.progressDialog != null) {
						ParentActivity.this.downloadDialog.setMessage(new StringBuilder(String.valueOf(ParentActivity.this.getString(com.tellavio.mobile.activity.R.string.pos_downloading)))
								.append(data.getInt("progress")).append("%").toString());
						if (!ParentActivity.this.downloadDialog.isShowing()) {
							ParentActivity.this.downloadDialog.show();
						}
					} else {
						ParentActivity.this.hideDownloadDialog();
						// PosThread registers a call-state listener each time one is created. Here
						// it is switched off with LISTEN_NONE once a result arrives.
						if (ParentActivity.this.telephonyManager != null) {
							ParentActivity.this.telephonyManager.listen(ParentActivity.this.callListener, PhoneStateListener.LISTEN_NONE);
							Log.i(ParentActivity.logTag, "");
						}
						Log.i("posp", "" + data.getInt("result"));
						// Cases that return handle the result completely. Cases that break only
						// pick messageRes and leave the follow-up to the currentOperate checks
						// after the switch.
						switch (data.getInt("result")) {
							// Clears signedIn and goes through retrySignIn, which signs in again
							// or, after three attempts, shows the retry dialog.
							case -20:
								{
									ParentActivity.signCompleted = true;
									Log.i("TLVPackage", "");
									Log.i("posp", "");
									ParentActivity.signedIn = false;
									retrySignIn();
									return;
								}
							case -17:
								{
									messageRes = com.tellavio.mobile.activity.R.string.revoke_fail;
									Log.i("posp", "");
									break;
								}
							// Install failure. messageRes becomes install_pos_fail, which, when no
							// operation branch matches, shows an error dialog and sets
							// downloadCancelled.
							case -10:
								ParentActivity.this.hideDownloadDialog();
								messageRes = com.tellavio.mobile.activity.R.string.install_pos_fail;
								break;
							case -9:
								Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.pos_save_fail, Toast.LENGTH_LONG)
										.show();
								return;
							// In operation 2 the post-switch code turns -7 into reversalAttempts =
							// 3, which stops the automatic resend of the reversal packet.
							case -7:
								Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.network_fail, Toast.LENGTH_LONG)
										.show();
								break;
							case -6:
								Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.write_para_error,
										Toast.LENGTH_LONG).show();
								return;
							case -5:
								Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.not_bin_file, Toast.LENGTH_LONG)
										.show();
								return;
							case -4:
								Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.check_sdcard, Toast.LENGTH_LONG)
										.show();
								return;
							case -3:
								Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.pos_not_install,
										Toast.LENGTH_LONG).show();
								return;
							case -2:
								ParentActivity.this.showAlertDialog(3, "\u65e0\u6cd5\u83b7\u53d6POS\u6570\u636e!",
										ParentActivity.this.getResources()
										.getString(com.tellavio.mobile.activity.R.string.comm_error));
								return;
							// A -1 result during the reversal query (operation 8) opens the type 3
							// alert; other operations only get a toast. During printing a
							// completed payment also re-notifies the trade screen when printMode
							// is 1.
							case -1:
								{
									Log.i("posp", "");
									if (ParentActivity.this.currentOperate == 8) {
										ParentActivity.this.showAlertDialog(3, "\u65e0\u6cd5\u83b7\u53d6POS\u6570\u636e!",
												ParentActivity.this.getResources()
												.getString(com.tellavio.mobile.activity.R.string.comm_timeout));
									} else {
										Toast.makeText(ParentActivity.this, "\u4e0ePOS\u673a\u901a\u8baf\u8d85\u65f6",
												Toast.LENGTH_LONG).show();
									}
									if (ParentActivity.this.currentOperate == 6) {
										Log.i("posp",
												"\u9700\u8981\u53bb\u6253\u5370\u4e86............ Constant.OPERATE_PRINT.........\uff1a");
										if (ParentActivity.this.paymentResult != null && ParentActivity.this.paymentResult.isCompleted()) {
											Log.i("posp",
													"\u53d1\u9001\u652f\u4ed8\u7ed3\u679c\uff1a"
													+ ParentActivity.this.paymentResult.getResultCode() + "--" + ParentActivity.this.paymentResult.isCompleted()
													+ "--" + ParentActivity.this.paymentResult.getResultMessage() + "result"
													+ data.getInt("result"));
											// printMode 1 tells the trade screen through message 4
											// that the flow is over, even though the print itself
											// timed out.
											if (ParentActivity.this.printMode == 1) {
												if (ParentActivity.this.tradeType == 3) {
													if (ParentActivity.rechargeActivity != null) {
														ParentActivity.rechargeActivity.handler.sendEmptyMessage(4);
													}
												} else if (ParentActivity.consumptionActivity != null) {
													ParentActivity.consumptionActivity.messageHandler.sendEmptyMessage(4);
												}
												ParentActivity.this.currentOperate = 1;
												ParentActivity.this.showAlertDialog(1,
														"\u84dd\u7259\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00!",
														"");
											}
										}
										if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
											ParentActivity.this.progressDialog.dismiss();
										}
										Log.i("posp",
												"\u6253\u5370\u7684\u65f6\u5019\u51fa\u95ee\u9898\u4e86.....................\uff1a");
									}
									return;
								}
							// For operations 1, 2 and 3, reversalAttempts is set to 3, which marks
							// the automatic resend budget as spent; any other operation shows a
							// timeout toast.
							case 1:
								{
									if (ParentActivity.this.currentOperate != 2 && ParentActivity.this.currentOperate != 1
											&& ParentActivity.this.currentOperate != 3) {
										Toast.makeText(ParentActivity.this,
												com.tellavio.mobile.activity.R.string.operate_timeout, Toast.LENGTH_LONG).show();
										return;
									}
									ParentActivity.this.reversalAttempts = 3;
									Log.i("posp",
											"..............\u4e0d\u5b58\u5728\u51b2\u6b63.......\u3002\u3002\u3002\u3002\u3002\u3002\uff1a");
									return;
								}
							case 2:
								{
									Log.i("posp",
											"\u6b63\u5728\u81ea\u52a8\u51b2\u6b63..............\u786c\u4ef6\u9519\u8bef.......\uff1a");
									messageRes = com.tellavio.mobile.activity.R.string.hardware_error;
									break;
								}
							// The POS asked for a new sign-in, so signIn starts operation 0
							// straight away.
							case 3:
								ParentActivity.this.signIn();
								return;
							// Switches to operation 2 and resets its state, then breaks. After the
							// switch, the operation 2 branch sees 0 attempts and not reversed, so
							// it sends reversalPacket at once and counts attempt 1.
							case 4:
								{
									Log.i("posp",
											"\u4ea4\u6613\u7684\u65f6\u5019\u53d1\u8d77\u7684\u81ea\u52a8\u51b2\u6b63.....................\uff1a"
											+ ParentActivity.this.reversalAttempts + "---");
									ParentActivity.this.currentOperate = 2;
									ParentActivity.this.reversed = false;
									ParentActivity.this.reversalAttempts = 0;
									break;
								}
							case 5:
								messageRes = com.tellavio.mobile.activity.R.string.password_error;
								break;
							case 6:
								messageRes = com.tellavio.mobile.activity.R.string.unpack_fail;
								break;
							case 7:
								messageRes = com.tellavio.mobile.activity.R.string.validate_revoke;
								break;
							case 8:
								{
									messageRes = com.tellavio.mobile.activity.R.string.posp_timeout;
									Log.i("posp", "posp_timeout.....................\uff1a");
									break;
								}
							// Sets storageFull before starting operation 22 so that PosThread
							// shows the storage-full text and result 42 skips the settings screen
							// notice.
							case 9:
								{
									ParentActivity.storageFull = true;
									byte[] packet = CommonUtil.parseHexString(PosConstants.buildPacket(13, ParentActivity.paymentApp.getMerchantNo(),
											ParentActivity.paymentApp.getTerminalNo()));
									new PosThread(22, packet, null, null).start();
									Log.i("posp", "");
									return;
								}
							// Puts the last submitted phone number back into the field chosen by
							// useAltPhone so the user can correct it.
							case 17:
								Toast.makeText(ParentActivity.this,
										"\u8f93\u5165\u624b\u673a\u53f7\u683c\u5f0f\u4e0d\u5bf9!,\u8bf7\u70b9\u51fb\u91cd\u65b0\u8f93\u5165!",
										Toast.LENGTH_LONG).show();
								if (ParentActivity.this.useAltPhone) {
									ParentActivity.this.altPhoneEdit.setText(ParentActivity.pendingPhone);
									return;
								}
								ParentActivity.this.phoneEdit.setText(ParentActivity.pendingPhone);
								return;
							// Sign-in succeeded. message 12 is delayed by 3 seconds and moves
							// currentOperate to 1000. The sign time is saved under
							// PosConstants.signTimeKey using dateFormat.
							case 20:
								{
									ParentActivity.signedIn = true;
									Log.i("testPOsJeSuan",
											"\u7b7e\u5230\u6210\u529f\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
									ParentActivity.this.mainHandler.sendEmptyMessageDelayed(12, 3000L);
									if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
										ParentActivity.this.progressDialog.dismiss();
									}
									ParentActivity.signCompleted = true;
									Log.i("posp", "");
									Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.sign_success,
											Toast.LENGTH_LONG).show();
									PreferenceUtil.putString(PosConstants.signTimeKey, ParentActivity.this.dateFormat.format(new Date()));
									return;
								}
							// Transaction finished on the POS. The pending trade is cleared, the
							// payment is marked completed and the trade screen gets message 12,
							// recharge when tradeType is 3 and consumption otherwise.
							case 21:
								{
									PosConstants.pendingTrade = null;
									ParentActivity.this.awaitingPos = false;
									ParentActivity.this.transactionCompleted = true;
									if (ParentActivity.this.paymentResult != null) {
										ParentActivity.this.paymentResult.setCompleted(true);
									}
									ParentActivity.this.retryCount = 0;
									Log.i("posp", "");
									if (ParentActivity.this.tradeType == 3) {
										ParentActivity.rechargeActivity.handler.sendEmptyMessage(12);
										return;
									}
									ParentActivity.consumptionActivity.messageHandler.sendEmptyMessage(12);
									return;
								}
							// Sets reversed, which stops the operation 2 branch from sending
							// reversalPacket again on later results.
							case 22:
								{
									ParentActivity.this.reversed = true;
									ParentActivity.this.transactionCompleted = true;
									Toast.makeText(ParentActivity.this,
											com.tellavio.mobile.activity.R.string.reverse_success, Toast.LENGTH_LONG).show();
									Log.i("posp", "");
									return;
								}
							// Resets every retry counter and the batch data, then resubmits
							// pendingOrderNumber through resubmitOrder.
							case 23:
								{
									ParentActivity.this.refundRetryCount = 0;
									ParentActivity.this.printCount = 0;
									ParentActivity.this.submitRetryCount = 0;
									ParentActivity.this.revokeHandled = true;
									ParentActivity.this.checkRetryCount = 0;
									ParentActivity.this.awaitingPos = false;
									PosConstants.pendingTrade = null;
									ParentActivity.paymentApp.setBatchData("");
									ParentActivity.this.resubmitOrder();
									Log.i("posp", "");
									return;
								}
							case 24:
							case 38:
								return;
							// Clears awaitingPos and prints the POS receipt built from the TLV
							// data with an empty copy title.
							case 25:
								ParentActivity.this.awaitingPos = false;
								ParentActivity.this.printPosReceipt("");
								return;
							// A print succeeded. Without a ticket image, printCount 1 clears the
							// ticket and payment and shows a toast. With an image, imagePrintCount
							// 1 clears only the payment. Then printMode 1 notifies the trade
							// screen, printMode 2 does nothing more, and any other mode confirms
							// the print to the server.
							case 26:
								{
									if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
										ParentActivity.this.progressDialog.dismiss();
									}
									if (!ParentActivity.this.hasTicketImage) {
										Log.i("printCount",
												new StringBuilder(String.valueOf(ParentActivity.this.printCount))
												.append("---printCount-0-").toString());
										if (ParentActivity.this.printCount == 1) {
											Log.i("printCount",
													new StringBuilder(String.valueOf(ParentActivity.this.printCount))
													.append("---printCount-1-").toString());
											ParentActivity.this.currentOrder = null;
											if (ParentActivity.this.paymentResult != null) {
												ParentActivity.this.paymentResult = null;
											}
											Toast.makeText(ParentActivity.this,
													com.tellavio.mobile.activity.R.string.print_success, Toast.LENGTH_LONG).show();
											if (ParentActivity.this.printMode == 1) {
												if (ParentActivity.this.tradeType == 3) {
													if (ParentActivity.rechargeActivity != null) {
														ParentActivity.rechargeActivity.handler.sendEmptyMessage(4);
													}
												} else if (ParentActivity.consumptionActivity != null) {
													ParentActivity.consumptionActivity.messageHandler.sendEmptyMessage(4);
												}
											} else if (ParentActivity.this.printMode != 2) {
												ParentActivity.this.confirmPrinted();
											}
										}
									} else {
										if (ParentActivity.this.imagePrintCount == 1) {
											Log.i("printCount", "-printCount---1-:" + ParentActivity.this.imagePrintCount);
											if (ParentActivity.this.paymentResult != null) {
												ParentActivity.this.paymentResult = null;
											}
											if (ParentActivity.this.printMode == 1) {
												if (ParentActivity.this.tradeType == 3) {
													if (ParentActivity.rechargeActivity != null) {
														ParentActivity.rechargeActivity.handler.sendEmptyMessage(4);
													}
												} else if (ParentActivity.consumptionActivity != null) {
													ParentActivity.consumptionActivity.messageHandler.sendEmptyMessage(4);
												}
											} else if (ParentActivity.this.printMode != 2) {
												ParentActivity.this.confirmPrinted();
											}
										}
										Log.i("printCount", "-printCount---+++++++++-");
									}
									Log.i("posp", "");
									return;
								}
							// Looks for a program file in the assets and either sends its size to
							// the POS or continues with parameters. If parameters are not saved or
							// their version differs from ApiFacade.paramVersion, they are
							// downloaded. Otherwise a pending notify, the reversal flag,
							// retryPending and the first-launch sign-in are handled in that order.
							case 28:
								{
									HomeActivity.pendingReconnect = true;
									SharedPreferences sharedPreferences = ParentActivity.this.getSharedPreferences("msystem",
											Context.MODE_PRIVATE);
									ParentActivity.assetManager = ParentActivity.this.getAssets();
									String[] assetNames;
									try {
										assetNames = ParentActivity.assetManager.list("");
									} catch (IOException e) {
										Log.e("tag", e.getMessage());
										assetNames = null;
									}
									// Stops at the first asset whose name contains ".BIN" or
									// ".bin"; names that come before it are only logged.
									for (int index = 0; index < assetNames.length; index++) {
										if (assetNames[index].contains(".BIN") || assetNames[index].contains(".bin")) {
											PosConstants.assetBinName = assetNames[index];
											Log.i("bin", "" + assetNames[index]);
											break;
										}
										Log.i("bin", assetNames[index]);
									}
									String savedBinName = sharedPreferences.getString("binName", "");
									Log.i("bin",
											"" + savedBinName + "" + PosConstants.assetBinName + "-------"
											+ savedBinName.equals(PosConstants.assetBinName));
									// Uses the asset only when its name does not contain the
									// POS-reported tag9F03Value. In that case the file's size is
									// sent with sendBinFileInfo and the rest of this case is
									// skipped.
									if (PosConstants.assetBinName != null && !PosConstants.assetBinName.equals("")
											&& !PosConstants.assetBinName.contains(PosTransactionUtil.tag9F03Value)) {
										Log.i("bin", "");
										ParentActivity.binLoaded = true;
										PosConstants.binFileName = PosConstants.assetBinName;
										InputStream stream;
										try {
											stream = ParentActivity.assetManager.open(PosConstants.assetBinName);
										} catch (IOException e) {
											e.printStackTrace();
											stream = null;
										}
										if (stream == null) {
											if (HomeActivity.pendingReconnect) {
												Log.i("bin", "");
												HomeActivity.pendingReconnect = false;
											}
										} else {
											try {
												ParentActivity.paymentApp.setBusinessCode(PosTransactionUtil.tag9F02Value);
												ParentActivity.paymentApp.setParamVersion(ApiFacade.paramVersion);
												// InputStream.available() on the opened asset is
												// used as the file size sent to the POS.
												ParentActivity.this.sendBinFileInfo(stream.available());
												return;
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
									ParentActivity.paymentApp.setBusinessCode(PosTransactionUtil.tag9F02Value);
									Log.i("businessesCode",
											new StringBuilder(String.valueOf(PosTransactionUtil.tag9F02Value)).append("---------")
											.append(ApiFacade.paramVersion).toString());
									ParentActivity.paymentApp.setParamVersion(ApiFacade.paramVersion);
									Log.i("customerNumber",
											new StringBuilder(String.valueOf(sharedPreferences.getString("customerNumber",
											""))).append("-3-").toString());
									Log.i("customerNumber",
											new StringBuilder(String.valueOf(sharedPreferences.getString("posTerminalNo",
											""))).append("-3-").toString());
									// The saved "isParameters" flag counts only while the POS's
									// tag9F30Value equals ApiFacade.paramVersion. Any difference
									// forces a new parameter download.
									Boolean isParameters = Boolean.valueOf(sharedPreferences.getBoolean("isParameters", false));
									if (!PosTransactionUtil.tag9F30Value.equals(ApiFacade.paramVersion)) {
										isParameters = Boolean.valueOf(false);
										Log.i("PackResolveUtil",
												"" + PosTransactionUtil.tag9F30Value + "---1---"
												+ ApiFacade.paramVersion);
									}
									if (!isParameters) {
										ParentActivity.this.downloadParameters();
										return;
									}
									// paramsUpdated is set by result 44. It is cleared here before
									// the server is told, so the notify runs once. The call runs
									// on its own thread because notifyParametersUpdated does
									// blocking HTTP.
									if (ParentActivity.this.paramsUpdated) {
										ParentActivity.this.paramsUpdated = false;
										new Thread() {
											@Override
											public void run() {
												ParentActivity.this.notifyParametersUpdated();
											}
										}.start();
									}
									if (ParentActivity.continueAfterCheck) {
										// A reversal flag of "01" starts a reversal at once with
										// reset attempts; only without it is a pending retry
										// replayed.
										if (ParentActivity.paymentApp.getReversalFlag().equals("01")) {
											Log.i("posp", "");
											ParentActivity.this.reversed = false;
											ParentActivity.this.reversalAttempts = 0;
											ParentActivity.this.reversalPacket = CommonUtil.parseHexString(PosConstants.buildPacket(2,
													ParentActivity.paymentApp.getMerchantNo(), ParentActivity.paymentApp.getTerminalNo()));
											Log.i("TAG",
													""
													+ CommonUtil.bytesToHex(ParentActivity.this.reversalPacket));
											new PosThread(2, ParentActivity.this.reversalPacket, null, null).start();
										} else if (ParentActivity.retryPending) {
											ParentActivity.retryPending = false;
											if (ParentActivity.retryMode == 1) {
												if (ParentActivity.this.tradeType == 3) {
													if (ParentActivity.rechargeActivity != null) {
														ParentActivity.rechargeActivity.handler.sendEmptyMessage(4);
													}
												} else if (ParentActivity.consumptionActivity != null) {
													ParentActivity.consumptionActivity.messageHandler.sendEmptyMessage(4);
												}
											} else if (ParentActivity.this.orderActivity != null) {
												ParentActivity.this.orderActivity.handler.sendEmptyMessage(27);
											}
										}
									}
									// Only the first pass after app start marks Bluetooth ready
									// and signs in from here.
									if (WelcomeActivity.firstLaunch) {
										WelcomeActivity.firstLaunch = false;
										Log.i("reSetPosAndBlueTooth", "\u5df2\u7ecf\u8fde\u63a5\u84dd\u7259");
										ParentActivity.bluetoothReady = true;
										ParentActivity.this.signIn();
									}
									return;
								}
							case 29:
								Toast.makeText(ParentActivity.this,
										com.tellavio.mobile.activity.R.string.pos_write_success, Toast.LENGTH_SHORT).show();
								return;
							case 30:
								ParentActivity.this.installPosProgram();
								return;
							// Program install succeeded. The program name is saved, "isParameters"
							// is cleared so the parameters are downloaded again, and "newVersion"
							// is set before the restart prompt is shown.
							case 31:
								{
									ParentActivity.this.binInstalled = true;
									SharedPreferences sharedPreferences = ParentActivity.this.getSharedPreferences("msystem",
											Context.MODE_PRIVATE);
									Log.i("bin",
											new StringBuilder(String.valueOf(PosConstants.binFileName))
											.append("------\u4fdd\u5b58\u5728\u6587\u4ef6\u91cc\u7684\u540d\u5b57----")
											.toString());
									sharedPreferences.edit().putString("binName", PosConstants.binFileName).commit();
									sharedPreferences.edit().putBoolean("isParameters", false).commit();
									sharedPreferences.edit().putBoolean("newVersion", true).commit();
									ParentActivity.this.showAlertDialog(1, "\u5b89\u88c5POS\u7a0b\u5e8f\u6210\u529f!",
											"POS\u7a0b\u5e8f\u5df2\u7ecf\u5b89\u88c5\u6210\u529f,\u9700\u8981\u91cd\u65b0\u542f\u52a8\u5e94\u7528,\u8bf7\u70b9\u51fb\u786e\u5b9a\u9000\u51fa\u5e94\u7528\u3002");
									return;
								}
							case 39:
								if (ParentActivity.verifyCode.trim().length() == 4) {
									Toast.makeText(ParentActivity.this, "\u8f93\u5165\u9a8c\u8bc1\u7801\u6210\u529f!",
											Toast.LENGTH_LONG).show();
									ParentActivity.this.verifyCodeEdit.setText(ParentActivity.verifyCode);
									return;
								}
								ParentActivity.this.verifyCodeEdit.setText("");
								Toast.makeText(ParentActivity.this,
										"",
										Toast.LENGTH_LONG).show();
								return;
							case 40:
								if (ParentActivity.cardPassword.trim().length() == 4) {
									Toast.makeText(ParentActivity.this,
											"\u8f93\u5165\u5f00\u5361\u5bc6\u7801\u6210\u529f!", Toast.LENGTH_LONG).show();
									ParentActivity.this.cardPasswordEdit.setText(ParentActivity.cardPassword);
									return;
								}
								ParentActivity.this.cardPasswordEdit.setText("");
								Toast.makeText(ParentActivity.this,
										"\u8f93\u5165\u5f00\u5361\u5bc6\u7801\u683c\u5f0f\u4e0d\u5bf9,\u8bf7\u70b9\u51fb\u8f93\u5165\u6846\u91cd\u65b0\u8f93\u5165!",
										Toast.LENGTH_LONG).show();
								return;
							case 41:
								ParentActivity.this.transactionCompleted = true;
								if (ParentActivity.this.paymentResult != null) {
									ParentActivity.this.paymentResult.setCompleted(true);
								}
								return;
							// Resets settleRetryCount so that this settlement gets three automatic
							// retries.
							case 42:
								{
									Toast.makeText(ParentActivity.this, "", Toast.LENGTH_LONG).show();
									if (!ParentActivity.storageFull && ParentActivity.this.settingActivity != null) {
										ParentActivity.this.settingActivity.handler.sendEmptyMessage(2);
									}
									Log.i("testPOsJeSuan",
											"");
									ParentActivity.this.settleRetryCount = 0;
									ParentActivity.this.settleAccount();
									return;
								}
							// Clears signedIn and signs in again through mainHandler message 11 on
							// the main thread.
							case 43:
								{
									Toast.makeText(ParentActivity.this, "", Toast.LENGTH_LONG).show();
									ParentActivity.signedIn = false;
									Log.i("posp",
											"");
									Log.i("testPOsJeSuan",
											"");
									ParentActivity.this.mainHandler.sendEmptyMessage(11);
									return;
								}
							// Parameters were written to the POS. The saved flag is stored and a
							// notify is queued through paramsUpdated, then checkReversal(true)
							// continues the flow.
							case 44:
								{
									ParentActivity.this.getSharedPreferences("msystem", Context.MODE_PRIVATE).edit()
											.putBoolean("isParameters", true).commit();
									ParentActivity.this.paramsUpdated = true;
									ParentActivity.this.paramsSaved = true;
									ParentActivity.this.checkReversal(Boolean.valueOf(true));
									return;
								}
							// Same retry rule as mainHandler 18: three automatic parameter
							// downloads, then the "get" dialog.
							case 45:
								{
									Log.i("TLVPackage",
											""
											+ ParentActivity.this.paramRetryCount);
									if (ParentActivity.this.paramRetryCount < 3) {
										ParentActivity.this.downloadParameters();
									} else {
										ParentActivity.this.mainHandler.obtainMessage(7, "get").sendToTarget();
									}
									ParentActivity.this.paramRetryCount++;
									return;
								}
							default:
								break;
						}
						// Only results that broke out of the switch get here. After a successful
						// install (binInstalled) nothing more is done.
						ParentActivity.this.hideDownloadDialog();
						if (!ParentActivity.this.binInstalled) {
							// A failed sign-in goes through retrySignIn, which counts attempts
							// toward the manual retry dialog.
							if (ParentActivity.this.currentOperate == 0) {
								retrySignIn();
							} else if (ParentActivity.this.currentOperate == 2) {
								if (data.getInt("result") == -7) {
									ParentActivity.this.reversalAttempts = 3;
								}
								// Resends reversalPacket while attempts are below 3, so attempts
								// 0, 1 and 2 trigger resends and the fourth failure opens
								// showReversalDialog. Once the manual retry pushes attempts to 4,
								// the next failure takes the last branch and runs
								// checkReversal(true) instead.
								if (ParentActivity.this.reversalAttempts < 3 && !ParentActivity.this.reversed) {
									Log.i("posp",
											"\u6b63\u5728\u81ea\u52a8\u51b2\u6b63.....................\uff1a"
											+ ParentActivity.this.reversalAttempts + "---");
									ParentActivity.this.reversalPacket = CommonUtil.parseHexString(PosConstants.buildPacket(2, ParentActivity.paymentApp.getMerchantNo(),
											ParentActivity.paymentApp.getTerminalNo()));
									new PosThread(2, ParentActivity.this.reversalPacket, null, null).start();
									ParentActivity.this.reversalAttempts++;
								} else if (ParentActivity.this.reversalAttempts == 3 && !ParentActivity.this.reversed) {
									ParentActivity.this.showReversalDialog();
								} else {
									ParentActivity.this.checkReversal(Boolean.valueOf(true));
								}
							} else if (ParentActivity.this.currentOperate == 1) {
								// A transaction that failed before completing asks the POS whether
								// a reversal is pending.
								if (!ParentActivity.this.transactionCompleted) {
									Log.i("posp", "\u53bb\u6821\u9a8c---\u6709\u6ca1\u6709\u51b2\u6b63");
									ParentActivity.this.checkReversal(Boolean.valueOf(true));
								}
							} else if (ParentActivity.this.currentOperate == 6) {
								Log.i("posp",
										"\u9700\u8981\u53bb\u6253\u5370\u4e86............ Constant.OPERATE_PRINT.........\uff1a");
								// A failed print after a completed payment still ends the trade
								// screen's flow when printMode is 1.
								if (ParentActivity.this.paymentResult != null && ParentActivity.this.paymentResult.isCompleted()) {
									Log.i("posp",
											"\u53d1\u9001\u652f\u4ed8\u7ed3\u679c\uff1a" + ParentActivity.this.paymentResult.getResultCode()
											+ "--" + ParentActivity.this.paymentResult.isCompleted() + "--" + ParentActivity.this.paymentResult.getResultMessage()
											+ "result" + data.getInt("result"));
									if (ParentActivity.this.printMode == 1) {
										if (ParentActivity.this.tradeType == 3) {
											if (ParentActivity.rechargeActivity != null) {
												ParentActivity.rechargeActivity.handler.sendEmptyMessage(4);
											}
										} else if (ParentActivity.consumptionActivity != null) {
											ParentActivity.consumptionActivity.messageHandler.sendEmptyMessage(4);
										}
									}
								}
								if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
									ParentActivity.this.progressDialog.dismiss();
								}
								Log.i("posp",
										"\u6253\u5370\u7684\u65f6\u5019\u51fa\u95ee\u9898\u4e86.....................\uff1a");
							} else if (ParentActivity.this.currentOperate == 3) {
								Log.i("posp",
										"\u9700\u8981\u53bb\u6253\u5370\u4e86.......... Constant.OPERATE_REVOKE...........\uff1a");
								// revokeHandled is cleared when operation 3 starts and set by
								// result 23, so a reversal query is made only when the revoke
								// never reached that point.
								if (!ParentActivity.this.revokeHandled) {
									Log.i("posp", "\u9000\u6b3e\u53bb\u6821\u9a8c---\u6709\u6ca1\u6709\u51b2\u6b63");
									ParentActivity.this.checkReversal(Boolean.valueOf(true));
								}
								Log.i("posp",
										"\u6253\u5370\u7684\u65f6\u5019\u51fa\u95ee\u9898\u4e86.....................\uff1a");
							} else if (messageRes == com.tellavio.mobile.activity.R.string.posp_timeout) {
								ParentActivity.this.showAlertDialog(4,
										ParentActivity.this.getResources()
										.getString(com.tellavio.mobile.activity.R.string.error),
										ParentActivity.this.getResources().getString(messageRes));
							} else if (messageRes != com.tellavio.mobile.activity.R.string.password_error
									&& messageRes != com.tellavio.mobile.activity.R.string.validate_revoke
									&& messageRes != com.tellavio.mobile.activity.R.string.revoke_fail
									&& messageRes != com.tellavio.mobile.activity.R.string.sign_fail) {
								if (messageRes != com.tellavio.mobile.activity.R.string.unknown_error
										&& messageRes != com.tellavio.mobile.activity.R.string.install_pos_fail) {
									Log.i("currentOperate", "--------------");
									if (!HomeActivity.pendingReconnect) {
										HomeActivity.pendingReconnect = true;
										ParentActivity.this.showAlertDialog(1, "\u84dd\u7259\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00!",
												"");
									} else {
										ParentActivity.this.showAlertDialog(1, "\u84dd\u7259\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00!",
												"");
									}
								} else {
									Thread.currentThread().interrupt();
									// Setting downloadCancelled ends the loop in downloadTask
									// after its current chunk.
									ParentActivity.this.downloadCancelled = true;
									ParentActivity.this.showAlertDialog(4,
											ParentActivity.this.getResources()
											.getString(com.tellavio.mobile.activity.R.string.error),
											ParentActivity.this.getResources().getString(messageRes));
								}
							} else {
								Thread.currentThread().interrupt();
								// For the message kinds skipped above, only the pending trade is
								// dropped.
								PosConstants.pendingTrade = null;
							}
						}
					}
				}
			}

			// Retries sign-in up to three times, then offers a manual retry.
			private void retrySignIn() {
				// The progress dialog is closed before each automatic retry. signIn runs before
				// the counter is incremented, so counts 0, 1 and 2 each make one attempt.
				if (ParentActivity.this.signRetryCount < 3) {
					Log.i("OPERATE_SIGN", "" + ParentActivity.this.signRetryCount);
					if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
						ParentActivity.this.progressDialog.dismiss();
					}
					ParentActivity.this.signIn();
					ParentActivity.this.signRetryCount++;
				} else {
					if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
						ParentActivity.this.progressDialog.dismiss();
					}
					// A new retry dialog opens only when none is showing, so repeated failures do
					// not stack dialogs.
					if (ParentActivity.this.retryDialog == null
							|| ParentActivity.this.retryDialog != null && !ParentActivity.this.retryDialog.isShowing()) {
						Log.i("OPERATE_SIGN", "");
						if (ParentActivity.this.retryDialog == null || !ParentActivity.this.retryDialog.isShowing()) {
							ParentActivity.this.showSignRetryDialog("");
						}
					}
				}
			}
		};
		settleRetryCount = 0;
		checkRetryCount = 0;
		useServerTicket = false;
		// Asks the server for the POS program with the merchant number, terminal number and the
		// last 7 characters of deviceId. A reply of "" or "none" reports result 2, "error" reports
		// 3, and any other reply is taken as the download URL. Any exception, including a deviceId
		// shorter than 7 characters, reports 3.
		binCheckTask = new Runnable() {
			@Override
			public void run() {
				try {
					String url = BinCheckUrlBuilder.buildBinCheckUrl(ParentActivity.this, ParentActivity.paymentApp.getMerchantNo(),
							ParentActivity.paymentApp.getTerminalNo(), ElecPaymentApplicatoin.deviceId.substring(ElecPaymentApplicatoin.deviceId.length() - 7));
					Log.i(ParentActivity.logTag, url);
					ParentActivity.this.downloadUrl = HttpUtil.postRequest(url, null, null);
					Log.i(ParentActivity.logTag, ParentActivity.this.downloadUrl);
					if (!ParentActivity.this.downloadUrl.equals("") && !ParentActivity.this.downloadUrl.equals("none")) {
						if (ParentActivity.this.downloadUrl != null && !ParentActivity.this.downloadUrl.equals("error")) {
							PosConstants.binFileName = ParentActivity.this.downloadUrl.substring(ParentActivity.this.downloadUrl.indexOf(""));
							ParentActivity.this.startDownload();
						} else {
							ParentActivity.sendServerResult(ParentActivity.this.serverHandler, 3);
						}
					} else {
						ParentActivity.sendServerResult(ParentActivity.this.serverHandler, 2);
					}
				} catch (Exception e) {
					ParentActivity.sendServerResult(ParentActivity.this.serverHandler, 3);
					e.printStackTrace();
				}
			}
		};
		// Turns the "commServerResult" codes from sendServerResult into feedback: codes 0 and 1
		// open a dialog whose only button exits the app, and codes 2 to 4 show toasts.
		serverHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ParentActivity.this);
				builder.setTitle("").setCancelable(false)
						.setNegativeButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ParentActivity.exitApp();
					}
				});
				ParentActivity.this.hideDownloadDialog();
				switch (message.getData().getInt("commServerResult")) {
					case 0:
						builder.setMessage(com.tellavio.mobile.activity.R.string.no_found_pos_info).create().show();
						break;
					case 1:
						builder.setMessage(com.tellavio.mobile.activity.R.string.get_para_error).create().show();
						break;
					case 2:
						Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.pos_not_install, Toast.LENGTH_LONG)
								.show();
						break;
					case 3:
						Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.check_pos_fail, Toast.LENGTH_LONG).show();
						break;
					case 4:
						Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.get_para_success, Toast.LENGTH_LONG)
								.show();
						break;
					default:
						break;
				}
			}
		};
		// Downloads downloadUrl to a file under the SD card path named after
		// PosConstants.binFileName, posting a 10000 progress message for each chunk. When the
		// stream ends it sends the file info to the POS. Looper.prepare lets the Toast in the
		// catch block be created on this worker thread.
		downloadTask = new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(ParentActivity.this.downloadUrl).openConnection();
					connection.connect();
					int contentLength = connection.getContentLength();
					InputStream inputStream = connection.getInputStream();
					ParentActivity.this.downloadPath = new StringBuilder(String.valueOf(CommonUtil.getSdcardPath("")))
							.append("/").append(PosConstants.binFileName).toString();
					Log.i(ParentActivity.logTag, "" + ParentActivity.this.downloadPath);
					FileOutputStream stream = new FileOutputStream(new File(ParentActivity.this.downloadPath));
					byte[] buffer = new byte[1024];
					int total = 0;
					do {
						Bundle bundle = new Bundle();
						Message message = new Message();
						message.what = 10000;
						int read = inputStream.read(buffer);
						total += read;
						// Percent comes from the bytes received so far. For example, a 4096-byte
						// body after two 1024-byte reads gives 2048 / 4096 * 100 = 50.
						int percent = (int) ((float) total / contentLength * 100.0F);
						System.out.println("" + percent + "%");
						bundle.putInt("progress", percent);
						message.setData(bundle);
						ParentActivity.this.posHandler.sendMessage(message);
						// A read of zero or less ends the download and triggers
						// sendDownloadedFileInfo before the streams are closed.
						if (read <= 0) {
							ParentActivity.this.sendDownloadedFileInfo();
							break;
						}
						stream.write(buffer, 0, read);
					} while (!ParentActivity.this.downloadCancelled);
					stream.close();
					inputStream.close();
					return;
				} catch (Exception e) {
					ParentActivity.this.hideDownloadDialog();
					Toast.makeText(ParentActivity.this, com.tellavio.mobile.activity.R.string.download_pos_fail, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		};
		hasTicketImage = false;
		cachedCode = "";
		cachedMessage = "";
		cachedVersion = "";
		cachedUrl = "";
		cachedName = "";
		// A TMSResult of 0 continues with sendDeviceInfo. Any other value picks a toast text from
		// the TMSResponse array, so senders must stay within that array's bounds.
		tmsHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				int result = message.getData().getInt("TMSResult");
				if (result == 0) {
					ParentActivity.this.sendDeviceInfo();
				} else {
					ParentActivity.this.hideDownloadDialog();
					Toast.makeText(ParentActivity.this,
							ParentActivity.this.getResources()
							.getStringArray(com.tellavio.mobile.activity.R.array.TMSResponse)[result], Toast.LENGTH_SHORT).show();
				}
			}
		};
		deviceInfoPacket = new byte[100];
		// Main-thread receiver for BluetoothConnectTask. Every message except 11 and 13 closes the
		// loading dialog. The codes open managed dialogs, restart the task in another mode, ask
		// for a device name, toggle the reconnect button, or report a connection (16) and SDK
		// availability (101).
		bluetoothHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				if (message.what != 11 && message.what != 13) {
					ParentActivity.this.hideProgress();
					Log.i("what",
							new StringBuilder(String.valueOf(message.what)).append("-----------hideProgress----------")
							.toString());
				}
				Log.i("what",
						new StringBuilder(String.valueOf(message.what)).append("---------------------").toString());
				switch (message.what) {
					case 4:
						if (message.getData() != null) {
							new StringBuilder(String.valueOf(message.getData().getInt("progress"))).toString();
						}
						break;
					case 5:
						ParentActivity.this.showDialog(5);
						break;
					case 7:
						{
							// Codes 7 and 9 start a fresh task with modes 4 and 6, replacing
							// posTask.
							ParentActivity.posTask = new BluetoothConnectTask(ParentActivity.this, ParentActivity.this.bluetoothHandler);
							ParentActivity.posTask.execute(new Integer[]{Integer.valueOf(4)});
							break;
						}
					case 8:
						ParentActivity.this.showDialog(8);
						break;
					case 9:
						{
							ParentActivity.posTask = new BluetoothConnectTask(ParentActivity.this, ParentActivity.this.bluetoothHandler);
							ParentActivity.posTask.execute(new Integer[]{Integer.valueOf(6)});
							break;
						}
					case 10:
						ParentActivity.this.showDialog(10);
						break;
					case 11:
						ParentActivity.this.loadBluetoothName();
						break;
					case 12:
						ParentActivity.this.inputBluetoothName();
						break;
					case 13:
						ParentActivity.this.loadBluetoothName();
						if (ParentActivity.this.reconnectButton != null) {
							ParentActivity.this.reconnectButton.setVisibility(View.VISIBLE);
						}
						break;
					case 14:
						if (ParentActivity.this.reconnectButton != null && ParentActivity.this.reconnectButton.getVisibility() == View.VISIBLE) {
							ParentActivity.this.reconnectButton.setVisibility(View.GONE);
						}
						break;
					case 15:
						{
							// Connection failed. onCreateDialog(15) builds a dialog only while
							// connectRequested is true.
							Thread.currentThread().interrupt();
							Log.i("DEVICE_FAIL", "DEVICE_FAIL111");
							ParentActivity.this.hideProgress();
							ParentActivity.this.showDialog(15);
							break;
						}
					case 16:
						{
							// Connected. Bluetooth is marked ready, the disconnect alert is
							// dismissed and message 101 is posted, which runs the reversal check
							// once the SDK manager exists.
							ParentActivity.pendingReconnect = true;
							ParentActivity.bluetoothReady = true;
							if (ParentActivity.pendingReconnect) {
								Log.i("bin", "");
								ParentActivity.pendingReconnect = false;
								if (ParentActivity.this.alertDialog != null) {
									ParentActivity.this.alertDialog.dismiss();
								}
								ParentActivity.this.bluetoothHandler.sendEmptyMessage(101);
								break;
							}
							Log.i("bin", "");
							ParentActivity.this.signIn();
							break;
						}
					case 101:
						{
							// checkReversal(false) stores false in continueAfterCheck, so result
							// 28 only reads the POS state and does not start a reversal or replay
							// a retry.
							if (ElecPaymentApplicatoin.getInstance().getSdkManager() != null) {
								ParentActivity.this.hideProgress();
								ParentActivity.this.checkReversal(Boolean.valueOf(false));
								break;
							}
							Log.i("BluetoothName",
									"###################\u84dd\u7259\u670d\u52a1\u4e3a\u7a7a\u554a#########################");
							break;
						}
					case 222:
						ParentActivity.this.showDialog(222);
						break;
					case 1000:
						ParentActivity.this.showDialog(1000);
						break;
					default:
						break;
				}
			}
		};
		bluetoothNameEdit = null;
	}

	/**
	 * requestWindowFeature must be called before a subclass sets its content view. The static
	 * instance, appContext and paymentApp are overwritten by each new activity, and the receiver
	 * registered here is removed in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		appContext = this;
		instance = this;
		paymentApp = ElecPaymentApplicatoin.getInstance();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initAlertBuilder();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
		filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		registerReceiver(bluetoothReceiver, filter);
	}

	/**
	 * Forwards the lifecycle to JPushInterface and MobclickAgent; onPause does the same for
	 * pausing.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
	}

	// Clears the login state when the app was in the background for too long.
	@Override
	protected void onRestart() {
		super.onRestart();
		Long elapsed = 0L;
		// TimeMillis is written by onSaveInstanceState. When it was never saved, elapsed stays 0
		// and the login state is kept.
		if (!PreferenceUtil.getString("TimeMillis").equals("")) {
			elapsed = System.currentTimeMillis() - Long.parseLong(PreferenceUtil.getString("TimeMillis"));
		}
		System.out.println(new StringBuilder("Parent------time > 1000*10----").append(elapsed.longValue() > 10000L)
				.append("---").append(elapsed).toString());
		// The printed comparison is only for the log. The login and session fields are cleared
		// only when the elapsed milliseconds exceed this fixed threshold.
		if (elapsed > 1471228928L) {
			LoginActivity.loggedIn = false;
			OldUserActivity.homeOpened = false;
			ApiFacade.operatorId = "";
			ApiFacade.sessionId = "";
		}
	}

	/**
	 * Saves the current time for onRestart to measure how long the app was in the background.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		System.out.println("System.currentTimeMillis()=====" + System.currentTimeMillis());
		PreferenceUtil.putString("TimeMillis", Long.toString(System.currentTimeMillis()));
	}

	/**
	 * Shows the device-name dialog. The content view is set after show because the AlertDialog
	 * window is set up then. Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the
	 * EditText.
	 */
	public void showBluetoothDialog() {
		bluetoothDialog = new AlertDialog.Builder(this).create();
		Log.i("BluetoothName", "");
		bluetoothDialog.show();
		Window window = bluetoothDialog.getWindow();
		window.setContentView(com.tellavio.mobile.activity.R.layout.dialog_bluetooth);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Button button = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_bluetooth_ok);
		bluetoothNameEdit = (EditText) window.findViewById(com.tellavio.mobile.activity.R.id.et_bluetooth_conent);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = ParentActivity.this.bluetoothNameEdit.getText().toString();
				String previousName = PosConstants.bluetoothNameValue;
				PosConstants.bluetoothNameValue = name;
				// An empty name reopens the dialog; the name has already been stored in
				// bluetoothNameValue at this point.
				if (name.equals("")) {
					ParentActivity.this.inputBluetoothName();
					Toast.makeText(ParentActivity.this.getApplication(),
							com.tellavio.mobile.activity.R.string.blueName_not_null, Toast.LENGTH_SHORT).show();
				} else {
					// A changed name clears the cached address on the old task before a new task
					// is started in mode 6 with that name.
					if (!previousName.equals(PosConstants.bluetoothNameValue)) {
						ParentActivity.posTask.bluetoothAddress = "";
					}
					ParentActivity.this.showProgress(55);
					ParentActivity.posTask = new BluetoothConnectTask(ParentActivity.this, ParentActivity.this.bluetoothHandler, name);
					ParentActivity.posTask.execute(new Integer[]{Integer.valueOf(6)});
					ParentActivity.this.bluetoothDialog.dismiss();
				}
			}
		});
		((Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_bluetooth_cancel))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ParentActivity.showExitDialog(ParentActivity.this);
				ParentActivity.this.bluetoothDialog.dismiss();
			}
		});
	}

	/**
	 * Posts to the UI thread so background threads may call it; it does nothing when statusView is
	 * null.
	 */
	protected void setStatusVisibility(int visibility) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ParentActivity.this.statusView != null) {
					ParentActivity.this.statusView.setVisibility(visibility);
				}
			}
		});
	}

	public void hideProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ParentActivity.this.loadingDialog != null && ParentActivity.this.loadingDialog.isShowing()) {
					ParentActivity.this.loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Prepares the shared builder that showNoServerDialog later fills and shows.
	 */
	private void initAlertBuilder() {
		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(com.tellavio.mobile.activity.R.string.prompt).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Copies the saved key and session values from the "user" preferences into ApiFacade. It works
	 * only after some instance has set appContext.
	 */
	public static void loadUserSession() {
		System.out.println("mContext=====" + appContext);
		if (appContext != null) {
			SharedPreferences sharedPreferences = appContext.getSharedPreferences("user", Context.MODE_PRIVATE);
			ApiFacade.appSecret = sharedPreferences.getString("publicKey", "");
			ApiFacade.sessionId = sharedPreferences.getString("sessionId", "");
			ApiFacade.appKey = sharedPreferences.getString("", "");
		}
	}

	/**
	 * Reuses one AlertDialog. It shows only when connectRequested or binInstalled is true and the
	 * current operation is not print (6). Showing it closes the POS session and clears
	 * bluetoothReady, so every shown alert acts as a lost connection. Every type's OK button
	 * reconnects, and type 1 also closes the download dialog first.
	 */
	public void showAlertDialog(int type, String title, String content) {
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(this).create();
		}
		alertDialog.setCancelable(false);
		if (connectRequested || binInstalled) {
			Log.i("posp", "...........\u7ed3\u679c\u5417.........\uff1a\u8fd1\u6765\u663e\u793a\u4e86");
			if (currentOperate != 6) {
				try {
					if (!alertDialog.isShowing()) {
						Log.i("showAlertDialog", "");
						alertDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				Window window = alertDialog.getWindow();
				window.setContentView(com.tellavio.mobile.activity.R.layout.dialog_submitted);
				closePosSession();
				Log.i("reSetPosAndBlueTooth", "\u5df2\u7ecf\u5f39\u51fa\u6846\u4e86");
				bluetoothReady = false;
				((TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_title)).setText(title);
				((TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_content)).setText(content);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Button okButton = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_ok);
				Button cancelButton = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_cancel);
				switch (type) {
					case 1:
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ParentActivity.this.hideDownloadDialog();
								ParentActivity.this.showProgress(55);
								ParentActivity.this.connectBluetooth();
								ParentActivity.this.alertDialog.dismiss();
							}
						});
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ParentActivity.this.alertDialog.dismiss();
							}
						});
						break;
					case 2:
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ParentActivity.this.showProgress(55);
								ParentActivity.this.connectBluetooth();
								ParentActivity.this.alertDialog.dismiss();
							}
						});
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ParentActivity.this.alertDialog.dismiss();
							}
						});
						break;
					case 3:
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ParentActivity.this.showProgress(55);
								ParentActivity.this.connectBluetooth();
								ParentActivity.this.alertDialog.dismiss();
							}
						});
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ParentActivity.this.alertDialog.dismiss();
							}
						});
						break;
					case 4:
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ParentActivity.this.showProgress(55);
								ParentActivity.this.connectBluetooth();
								ParentActivity.this.alertDialog.dismiss();
							}
						});
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ParentActivity.this.alertDialog.dismiss();
							}
						});
						break;
					default:
						break;
				}
				if (currentOperate == 2 && reversalAttempts < 3) {
					Log.i("posp", "\u6b63\u5728\u81ea\u52a8\u51b2\u6b63.....................\uff1a" + reversalAttempts + "---");
				}
			}
		}
	}

	/**
	 * Creates a new PhoneCallListener for each POS operation. posHandler unregisters it with
	 * LISTEN_NONE when a result arrives.
	 */
	private void listenPhoneState() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) getSystemService("phone");
		}
		callListener = new PhoneCallListener(telephonyManager);
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void setCommTimeout(int seconds) {}

	/**
	 * Submits pendingOrderNumber to ApiFacade.refundOrder off the main thread. Success and code
	 * 7006 post 4, which leads through onRevokeSuccess to fetching the refund ticket. Code 7073
	 * posts a plain error, and any other failure or a null response posts 9 for the retry counter.
	 */
	public void resubmitOrder() {
		showProgress(10);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Code 1114 has no branch in mainHandler, so its only effect is hiding the loading
				// dialog just shown.
				ParentActivity.this.mainHandler.sendEmptyMessage(1114);
				ApiResponse response = ApiFacade.refundOrder(ParentActivity.this.pendingOrderNumber);
				if (response != null && response.isSuccess()) {
					ParentActivity.this.mainHandler.sendEmptyMessage(4);
				} else if (response != null) {
					if (response.getCode().equals("7006")) {
						ParentActivity.this.mainHandler.sendEmptyMessage(4);
					} else if (response.getCode().equals("7073")) {
						ParentActivity.this.mainHandler.obtainMessage(0, response.getMessage()).sendToTarget();
					} else {
						ParentActivity.this.mainHandler.obtainMessage(9, response.getMessage()).sendToTarget();
					}
				} else {
					ParentActivity.this.mainHandler.obtainMessage(9, ParentActivity.this.getString(com.tellavio.mobile.activity.R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Builds the reversal query in queryPacket: a zero-padded header and then the flag, code,
	 * trace, amount, terminal, merchant and time tag bytes at summed offsets. It is sent as
	 * operation 8, and result 28 later uses continueAfter through continueAfterCheck. All parts
	 * must fit in the 100-byte buffer or arraycopy throws.
	 */
	public void checkReversal(Boolean continueAfter) {
		ParentActivity.continueAfterCheck = continueAfter;
		byte[] header = PosConstants.padWithZeros("").getBytes();
		Log.i("posp", "");
		int length = header.length;
		System.arraycopy(header, 0, queryPacket, 0, length);
		System.arraycopy(TlvTags.REVERSAL_FLAG, 0, queryPacket, length, TlvTags.REVERSAL_FLAG.length);
		System.arraycopy(TlvTags.REVERSAL_CODE, 0, queryPacket, TlvTags.REVERSAL_CODE.length + length, TlvTags.REVERSAL_CODE.length);
		System.arraycopy(TlvTags.REVERSAL_TRACE, 0, queryPacket, TlvTags.REVERSAL_CODE.length + length + TlvTags.REVERSAL_TRACE.length, TlvTags.REVERSAL_TRACE.length);
		System.arraycopy(TlvTags.REVERSAL_AMOUNT, 0, queryPacket, TlvTags.REVERSAL_TRACE.length + length + TlvTags.REVERSAL_CODE.length + TlvTags.REVERSAL_TRACE.length, TlvTags.REVERSAL_AMOUNT.length);
		System.arraycopy(TlvTags.TERMINAL_NO, 0, queryPacket, TlvTags.REVERSAL_TRACE.length + length + TlvTags.REVERSAL_CODE.length + TlvTags.REVERSAL_TRACE.length + TlvTags.REVERSAL_AMOUNT.length, TlvTags.TERMINAL_NO.length);
		System.arraycopy(TlvTags.MERCHANT_NO, 0, queryPacket, TlvTags.REVERSAL_TRACE.length + length + TlvTags.REVERSAL_CODE.length + TlvTags.REVERSAL_TRACE.length + TlvTags.REVERSAL_AMOUNT.length + TlvTags.TERMINAL_NO.length,
				TlvTags.MERCHANT_NO.length);
		System.arraycopy(TlvTags.REVERSAL_TIME, 0, queryPacket,
				length + TlvTags.REVERSAL_TRACE.length + TlvTags.REVERSAL_CODE.length + TlvTags.REVERSAL_TRACE.length + TlvTags.REVERSAL_AMOUNT.length + TlvTags.TERMINAL_NO.length + TlvTags.MERCHANT_NO.length, TlvTags.REVERSAL_TIME.length);
		new PosThread(8, queryPacket, null, null).start();
	}

	/**
	 * Calls ApiFacade.settle on a worker thread. Success posts 10, which signs out on the POS.
	 * Code 932 posts a plain error, and other failures or no response post 5, which goes to
	 * showSettleRetry.
	 */
	public void settleAccount() {
		showProgress(29);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("orderNumberm", ParentActivity.this.orderNumber);
				ApiResponse response = ApiFacade.settle();
				if (response != null && response.isSuccess()) {
					Log.i("testPOsJeSuan",
							"");
					ParentActivity.this.mainHandler.sendEmptyMessage(10);
				} else if (response != null) {
					if (response.getCode().equals("932")) {
						ParentActivity.this.mainHandler.obtainMessage(0, response.getMessage()).sendToTarget();
					} else {
						ParentActivity.this.mainHandler.obtainMessage(5, response.getMessage()).sendToTarget();
					}
				} else {
					ParentActivity.this.mainHandler.obtainMessage(5, ParentActivity.this.getString(com.tellavio.mobile.activity.R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Clears signCompleted before every attempt. Without network it closes the dialogs and posts
	 * 16 for the manual retry dialog without contacting the POS; otherwise it starts operation 0
	 * with the packet built above.
	 */
	public void signIn() {
		signCompleted = false;
		byte[] packet = CommonUtil.parseHexString(PosConstants.buildPacketWithCode(0, paymentApp.getMerchantNo(), paymentApp.getTerminalNo()));
		Log.i("automaticCheck", new StringBuilder(String.valueOf(paymentApp.getMerchantNo())).append("-------").append(paymentApp.getTerminalNo()).toString());
		if (!HttpHelper.isNetworkAvailable(this)) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (retryDialog != null) {
				retryDialog.dismiss();
			}
			Log.i("OPERATE_SIGN", "");
			mainHandler.sendEmptyMessage(16);
		} else {
			Log.i("testPOsJeSuan",
					"\u7b7e\u5230\u8fdb\u884c\u65f6\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
			new PosThread(0, packet, null, null).start();
		}
	}

	/**
	 * OK resends reversalPacket and increments reversalAttempts past 3, so another failure in
	 * operation 2 then runs checkReversal instead of opening this dialog again. Cancel only closes
	 * the dialog.
	 */
	private void showReversalDialog() {
		retryDialog = new AlertDialog.Builder(this).create();
		retryDialog.setCancelable(false);
		retryDialog.show();
		Window window = retryDialog.getWindow();
		window.setContentView(com.tellavio.mobile.activity.R.layout.dialog_submitted);
		((TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_title))
				.setText("");
		((TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_content))
				.setText("\u70b9\u51fb\u786e\u5b9a\u7ee7\u7eed\u53d1\u8d77\u51b2\u6b63,\u70b9\u51fb\u53d6\u6d88\u5c06\u5728\u4e0b\u7b14\u5237\u5361\u4ea4\u6613\u524d\u7ee7\u7eed\u51b2\u6b63\u3002");
		((Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_ok))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
					ParentActivity.this.progressDialog.dismiss();
				}
				ParentActivity.this.reversalPacket = CommonUtil.parseHexString(PosConstants.buildPacket(2, ParentActivity.paymentApp.getMerchantNo(),
						ParentActivity.paymentApp.getTerminalNo()));
				new PosThread(2, ParentActivity.this.reversalPacket, null, null).start();
				ParentActivity.this.reversalAttempts++;
				ParentActivity.this.retryDialog.dismiss();
			}
		});
		Button button = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_cancel);
		button.setText("");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ParentActivity.this.retryDialog.dismiss();
			}
		});
	}

	/**
	 * OK resets signRetryCount so retrySignIn again allows three automatic attempts, then nulls
	 * retryDialog. Cancel leaves retryDialog set but not showing, which retrySignIn treats as free
	 * to show again.
	 */
	private void showSignRetryDialog(String title) {
		retryDialog = new AlertDialog.Builder(this).create();
		retryDialog.setCancelable(false);
		retryDialog.show();
		Window window = retryDialog.getWindow();
		window.setContentView(com.tellavio.mobile.activity.R.layout.dialog_submitted);
		((TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_title)).setText(title);
		((TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_content))
				.setText("\u70b9\u51fb\u786e\u5b9a\u6309\u94ae\u91cd\u65b0\u53d1\u8d77\u7b7e\u5230,\u70b9\u51fb\u53d6\u6d88\u6309\u94ae\u5c06\u7ee7\u7eed\u64cd\u4f5c\u3002");
		((Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_ok))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
					ParentActivity.this.progressDialog.dismiss();
				}
				ParentActivity.this.signRetryCount = 0;
				ParentActivity.this.signIn();
				ParentActivity.this.retryDialog.dismiss();
				ParentActivity.this.retryDialog = null;
			}
		});
		Button button = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_cancel);
		button.setText("");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ParentActivity.this.progressDialog != null && ParentActivity.this.progressDialog.isShowing()) {
					ParentActivity.this.progressDialog.dismiss();
				}
				ParentActivity.this.retryDialog.dismiss();
			}
		});
	}

	/**
	 * Downloads the ticket for pendingOrderNumber into a new currentOrder. On success it marks the
	 * server ticket as the print source, posts 2 to print, and then loads the ticket image on this
	 * same worker thread. printOrder polls ticketImage through waitForTicketImage in the meantime.
	 * Failures post 17 for the retry counter.
	 */
	public void fetchRefundTicket() {
		showProgress(12);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ParentActivity.this.currentOrder = new Ticket();
				Log.i("orderNumberm", ParentActivity.this.pendingOrderNumber);
				ApiResponse response = ApiFacade.getTicket(ParentActivity.this.currentOrder, ParentActivity.this.pendingOrderNumber);
				if (response != null && response.isSuccess()) {
					ParentActivity.this.useServerTicket = true;
					ParentActivity.this.orderNumber = ParentActivity.this.pendingOrderNumber;
					ParentActivity.this.currentOrder.setTrxType("BANKCARD_REFUND");
					ParentActivity.this.mainHandler.sendEmptyMessage(2);
					Log.i("mOrders", "\u83b7\u53d6\u5c0f\u7968\u4e5f\u6210\u529f\u4e86.....");
					ParentActivity.this.ticketImage = null;
					ParentActivity.this.loadTicketImage();
				} else if (response != null) {
					ParentActivity.this.mainHandler.obtainMessage(17, response.getMessage()).sendToTarget();
				} else {
					ParentActivity.this.mainHandler.obtainMessage(17, ParentActivity.this.getString(com.tellavio.mobile.activity.R.string.network_fail)).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Skips the dialog when the activity is finishing. OK resets refundRetryCount and fetches
	 * again; cancel only closes.
	 */
	public void showRefundRetryDialog(Activity activity, String message) {
		if (!activity.isFinishing()) {
			AlertDialog dialog = new AlertDialog.Builder(activity).create();
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(com.tellavio.mobile.activity.R.layout.dialog_refundsubmitted);
			TextView titleView = (TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_title);
			TextView contentView = (TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_content);
			titleView.setText("");
			contentView.setText("");
			dialog.setCancelable(false);
			Button okButton = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_ok);
			Button cancelButton = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_cancel);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ParentActivity.this.refundRetryCount = 0;
					ParentActivity.this.fetchRefundTicket();
					dialog.dismiss();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * mode "put" is used when the parameter notify failed and "get" when the download failed. OK
	 * repeats the matching step. Cancel on "put" moves to LoginActivity on first launch; cancel on
	 * "get" exits the app.
	 */
	public void showParamRetryDialog(Activity activity, String mode) {
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(com.tellavio.mobile.activity.R.layout.dialog_refundsubmitted);
		TextView titleView = (TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_title);
		TextView contentView = (TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_content);
		titleView.setText("");
		dialog.setCancelable(false);
		Button okButton = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_ok);
		okButton.setText("");
		Button cancelButton = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_cancel);
		cancelButton.setText("");
		if (mode.equals("put")) {
			contentView.setText("");
			cancelButton.setText("");
		} else {
			contentView.setText("");
			cancelButton.setText("");
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mode.equals("put")) {
					new Thread() {
						@Override
						public void run() {
							ParentActivity.this.notifyParametersUpdated();
						}
					}.start();
				} else {
					// downloadParameters only starts a thread, so the counter reset happens before
					// that download can fail.
					ParentActivity.this.downloadParameters();
					ParentActivity.this.paramRetryCount = 0;
				}
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mode.equals("put")) {
					if (WelcomeActivity.firstLaunch) {
						WelcomeActivity.firstLaunch = false;
						ParentActivity.this.startActivity(new Intent(ParentActivity.this, LoginActivity.class)
								.putExtras(ParentActivity.this.getIntent()));
						ParentActivity.this.finish();
					}
				} else {
					ParentActivity.exitApp();
				}
			}
		});
	}

	/**
	 * Tells the server the ticket for orderNumber was printed. Success posts 1, which only hides
	 * the loading dialog; failures are logged only.
	 */
	public void confirmPrinted() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("orderNumberm", ParentActivity.this.orderNumber);
				ApiResponse response = ApiFacade.confirmPrint(ParentActivity.this.orderNumber);
				if (response != null && response.isSuccess()) {
					ParentActivity.this.mainHandler.sendEmptyMessage(1);
				} else if (response != null) {
					Log.i("MResult", "");
				}
			}
		}).start();
	}

	/**
	 * Delivers a result code to serverHandler under the "commServerResult" key, with what left at
	 * 0.
	 */
	public static void sendServerResult(Handler handler, int result) {
		Bundle bundle = new Bundle();
		bundle.putInt("commServerResult", result);
		Message message = new Message();
		message.setData(bundle);
		handler.sendMessage(message);
	}

	public void hideDownloadDialog() {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
	}

	/**
	 * The download writes to the SD card, so it starts only when external storage is mounted;
	 * otherwise the user is asked to check the card.
	 */
	private void startDownload() {
		if (CommonUtil.isExternalStorageMounted()) {
			new Thread(downloadTask).start();
		} else {
			hideDownloadDialog();
			Toast.makeText(this, com.tellavio.mobile.activity.R.string.check_sdcard, Toast.LENGTH_LONG).show();
		}
	}

	// Tells the POS the name and size of the downloaded program file.
	private void sendDownloadedFileInfo() {
		byte[] header = CommonUtil.parseHexString(PosConstants.buildPacketPadded("", paymentApp.getMerchantNo(), paymentApp.getTerminalNo()));
		File file = new File(downloadPath);
		// The info text is the program file name without its last four characters, a "|" and the
		// downloaded size. For example, "APP01.BIN" of 2048 bytes gives "APP01|2048", encoded in
		// GBK and placed after the header.
		String info = new StringBuilder(String.valueOf(PosConstants.binFileName.substring(0, PosConstants.binFileName.length() - 4))).append("|")
				.append(file.length()).toString();
		Log.i(logTag, info);
		byte[] infoBytes;
		try {
			infoBytes = info.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			infoBytes = null;
		}
		System.arraycopy(header, 0, filePacket, 0, header.length);
		System.arraycopy(infoBytes, 0, filePacket, header.length, infoBytes.length);
		Log.i(logTag, header + "," + infoBytes);
		new PosThread(10, filePacket, null, null).start();
	}

	/**
	 * Starts operation 11; PosThread gives it the fixed install text and posHandler keeps its
	 * progress dialog open.
	 */
	public void installPosProgram() {
		byte[] packet = CommonUtil.parseHexString(PosConstants.buildPacketPadded("", paymentApp.getMerchantNo(), paymentApp.getTerminalNo()));
		new PosThread(11, packet, null, null).start();
	}

	/**
	 * Refreshes the order screens, the list after 1.5 s and the search at once, then fetches the
	 * refund ticket so it can be printed.
	 */
	protected void onRevokeSuccess(int messageRes) {
		if (orderActivity != null) {
			orderActivity.handler.sendEmptyMessageDelayed(4, 1500L);
		}
		if (orderSearchActivity != null) {
			orderSearchActivity.handler.sendEmptyMessage(4);
		}
		Log.i("mOrders", "");
		fetchRefundTicket();
	}

	/**
	 * Builds receipt lines from the TLV data in paymentApp.getKey() and sends them as print
	 * operation 6. An empty copyTitle adds the card-holder line; any other title adds blank lines
	 * instead. Without TLV data only a toast is shown.
	 */
	protected void printPosReceipt(String copyTitle) {
		Log.i(logTag, "");
		if (paymentApp.getKey() == null) {
			Toast.makeText(this, "\u6253\u5370\u6570\u636e\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
		} else {
			List tags = TlvCodec.parseTlv(paymentApp.getKey());
			ArrayList lines = new ArrayList<>();
			lines.add(new PrintLine(""
					+ copyTitle
					+ "",
					new byte[0]));
			lines.add(new PrintLine("", new byte[0]));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.MERCHANT_NO, tags)));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.TERMINAL_NO, tags)));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.OPERATOR_NO, tags)));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.ISSUER_CODE, tags)));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.CARD_NO, tags)));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.TRADE_TYPE, tags)));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.EXPIRY_DATE, tags)));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.BATCH_NO, tags)));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.REFERENCE_NO, tags)));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.VOUCHER_NO, tags)));
			lines.add(new PrintLine(""
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), new byte[0]));
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.AMOUNT, tags)));
			if (discountName != null && !discountName.equals("")) {
				String discountLine = "" + discountName + "" + discountAmount
						+ "" + discountNote + "\n";
				Log.i(logTag, discountLine);
				lines.add(new PrintLine("" + discountLine, new byte[0]));
			}
			// The trade date TLV value is printed as its hex digits, encoded in GBK.
			String tradeDate = "" + CommonUtil.bytesToHex(TlvCodec.findTlvValue(TlvTags.TRADE_DATE, tags));
			try {
				lines.add(new PrintLine("", tradeDate.getBytes("GBK")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.REMARK, tags)));
			if (copyTitle.equals("")) {
				lines.add(new PrintLine("", TlvCodec.findTlvValue(TlvTags.CARD_HOLDER, tags)));
				lines.add(new PrintLine("",
						new byte[0]));
			} else {
				lines.add(new PrintLine("\n\n", new byte[0]));
			}
			byte[] printData = PrintEncoder.encode(lines);
			Log.i(logTag, "" + CommonUtil.bytesToHex(printData));
			new PosThread(6, printData, null, null).start();
		}
	}

	/**
	 * Builds and sends the order receipt as print operation 6. Card fields come from the Ticket
	 * when useServerTicket is set and from the POS TLV data otherwise. When the ticket has an
	 * image URL, the text is followed by the encoded image once waitForTicketImage returns one.
	 */
	public void printOrder(String copyTitle, Ticket order) {
		showProgress(12);
		Log.i(logTag, "");
		if (order == null) {
			Toast.makeText(this, "\u6253\u5370\u6570\u636e\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
		} else if (paymentApp == null) {
			Toast.makeText(this, "\u6253\u5370\u6570\u636e\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
		} else {
			List<ChunkBuffer> tags = null;
			if (paymentApp.getKey() != null) {
				tags = TlvCodec.parseTlv(paymentApp.getKey());
			}
			ArrayList lines = new ArrayList<>();
			ArrayList extraLines = new ArrayList<>();
			lines.add(new PrintLine("",
					new byte[0]));
			lines.add(new PrintLine("" + order.getMerchantName(), new byte[0]));
			lines.add(new PrintLine("" + order.getMerchantNo(), new byte[0]));
			lines.add(new PrintLine("" + paymentApp.getTerminalNo(), new byte[0]));
			try {
				lines.add(new PrintLine("", ApiFacade.operatorName.getBytes("GBK")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			lines.add(new PrintLine("", new byte[0]));
			byte[] amountBytes = null;
			byte[] referenceBytes = null;
			byte[] voucherBytes = null;
			if (tags != null) {
				amountBytes = useServerTicket.booleanValue() ? order.getTrxAmount().getBytes() : TlvCodec.findTlvValue(TlvTags.AMOUNT, tags);
				referenceBytes = useServerTicket.booleanValue() ? order.getReferenceNo().getBytes() : TlvCodec.findTlvValue(TlvTags.REFERENCE_NO, tags);
				voucherBytes = useServerTicket.booleanValue() ? order.getVoucherNo().getBytes() : TlvCodec.findTlvValue(TlvTags.VOUCHER_NO, tags);
				Log.i("printInfo",
						"" + order.getReferenceNo() + "" + order.getTrxAmount()
						+ "" + order.getVoucherNo() + "" + order.getIssuerCode()
						+ "" + order.getCardNo());
			}
			Log.i("printInfo", "1");
			String payType = order.getPayType();
			String payTypeText = "";
			// The payment type picks the label. BANKCARD and CARDLOAD print card, issuer,
			// reference and voucher from the chosen source, and BANKCARD_REFUND prints the same
			// fields from the Ticket.
			if (payType.equals("ACCOUNT")) {
				payTypeText = "";
			} else if (payType.equals("CASH")) {
				payTypeText = "";
			} else if (!payType.equals("BANKCARD") && !payType.equals("CARDLOAD")) {
				if (payType.equals("ACCOUNT_REFUND")) {
					payTypeText = "";
				} else if (payType.equals("CASH_REFUND")) {
					payTypeText = "";
				} else if (payType.equals("BANKCARD_REFUND")) {
					payTypeText = "";
					try {
						lines.add(new PrintLine("", order.getIssuerCode().getBytes("GBK")));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					try {
						lines.add(new PrintLine("", order.getCardNo().getBytes("GBK")));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					try {
						lines.add(new PrintLine("", order.getReferenceNo().getBytes("GBK")));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					try {
						lines.add(new PrintLine("", order.getVoucherNo().getBytes("GBK")));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (payType.equals("BANKCARD")) {
					payTypeText = "";
				} else if (payType.equals("CARDLOAD")) {
					payTypeText = "";
				}
				byte[] cardBytes = useServerTicket.booleanValue() ? order.getCardNo().getBytes() : TlvCodec.findTlvValue(TlvTags.CARD_NO, tags);
				byte[] issuerBytes;
				if (useServerTicket) {
					issuerBytes = order.getIssuerCode().getBytes();
				} else {
					issuerBytes = TlvCodec.findTlvValue(TlvTags.ISSUER_CODE, tags);
				}
				String issuerName;
				// Only the first four characters of the issuer value are matched against the known
				// codes; a shorter value is printed unchanged.
				if (new String(issuerBytes).length() >= 4) {
					issuerName = new String(issuerBytes).substring(0, 4);
					if (issuerName.equals("0001")) {
						issuerName = "";
					} else if (issuerName.equals("0102")) {
						issuerName = "";
					} else if (issuerName.equals("0103")) {
						issuerName = "";
					} else if (issuerName.equals("0104")) {
						issuerName = "";
					} else if (issuerName.equals("0105")) {
						issuerName = "";
					} else if (issuerName.equals("0100")) {
						issuerName = "";
					} else if (issuerName.equals("0301")) {
						issuerName = "";
					} else if (issuerName.equals("0302")) {
						issuerName = "";
					} else if (issuerName.equals("0303")) {
						issuerName = "";
					} else if (issuerName.equals("0304")) {
						issuerName = "";
					} else if (issuerName.equals("0305")) {
						issuerName = "";
					} else if (issuerName.equals("0306")) {
						issuerName = "";
					} else if (issuerName.equals("0307")) {
						issuerName = "";
					} else if (issuerName.equals("0308")) {
						issuerName = "";
					} else if (issuerName.equals("0309")) {
						issuerName = "";
					} else if (issuerName.equals("0310")) {
						issuerName = "";
					} else if (issuerName.equals("0311")) {
						issuerName = "";
					} else if (issuerName.equals("0403")) {
						issuerName = "";
					}
				} else {
					issuerName = new String(issuerBytes);
				}
				try {
					lines.add(new PrintLine("", issuerName.getBytes("GBK")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					lines.add(new PrintLine("", new String(cardBytes).getBytes("GBK")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					lines.add(new PrintLine("", new String(referenceBytes).getBytes("GBK")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					lines.add(new PrintLine("", new String(voucherBytes).getBytes("GBK")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Log.i("printInfo", "2");
			lines.add(new PrintLine("", new byte[0]));
			try {
				lines.add(new PrintLine("\n         ", payTypeText.getBytes("GBK")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The amount comes from the Ticket, except for BANKCARD and CARDLOAD, which use
			// amountBytes from the chosen source.
			if (!payType.equals("BANKCARD") && !payType.equals("CARDLOAD")) {
				lines.add(new PrintLine("", order.getTrxAmount().getBytes()));
			} else {
				lines.add(new PrintLine("", new String(amountBytes).getBytes()));
			}
			lines.add(new PrintLine("", new byte[0]));
			// The trade time comes from the TLV data only when that data exists and the server
			// ticket is not the source.
			if (tags != null && !useServerTicket) {
				byte[] timeBytes = TlvCodec.findTlvValue(TlvTags.TRADE_TIME, tags);
				Log.i("printInfo", "3");
				lines.add(new PrintLine("\n" + new String(timeBytes), new byte[0]));
			} else {
				lines.add(new PrintLine("\n" + order.getTradeTime(), new byte[0]));
			}
			byte[] orderBytes;
			try {
				orderBytes = ("" + order.getOrderNumber()).getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				orderBytes = null;
			}
			try {
				lines.add(new PrintLine("", orderBytes));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				lines.add(new PrintLine("", order.getRemark().trim().getBytes("GBK")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				lines.add(new PrintLine("", order.getOperator().getBytes("GBK")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			lines.add(new PrintLine("", "".getBytes()));
			try {
				lines.add(new PrintLine("\n\n\n", new byte[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("printInfo", "4");
			if (order.getRedPacketNote() != null && !order.getRedPacketNote().trim().equals("")) {
				try {
					lines.add(new PrintLine("\u7ea2\u5305\u4f7f\u7528\u8bf4\u660e:",
							order.getRedPacketNote().getBytes("GBK")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Log.i("printInfo", "5");
			lines.add(new PrintLine("", new byte[0]));
			lines.add(new PrintLine("\n\u8bf7\u4fdd\u7559\u672c\u7b7e\u8d2d\u535524\u4e2a\u6708",
					new byte[0]));
			lines.add(new PrintLine("",
					new byte[0]));
			byte[] printData;
			if (order.getTicketImageUrl() != null && !order.getTicketImageUrl().equals("")) {
				lines.add(new PrintLine("\n\u672c\u4eba\u786e\u8ba4\u4ee5\u4e0a\u4ea4\u6613\uff0c\u540c\u610f\u5c06\u5176\u8ba1\u5165\u672c\u5361\u8d26\u6237",
						new byte[0]));
				extraLines.add(new PrintLine("\n", new byte[0]));
				hasTicketImage = true;
				// Text and image are joined into one buffer. For example, 300 text bytes and 1200
				// image bytes give a 1500-byte buffer, with the image starting at offset 300.
				// Without an image in time, only the text is sent.
				if (waitForTicketImage() != null) {
					byte[] textData = PrintEncoder.encode(lines);
					printData = new byte[textData.length + ticketImage.length];
					System.arraycopy(textData, 0, printData, 0, textData.length);
					System.arraycopy(ticketImage, 0, printData, textData.length, printData.length - textData.length);
				} else {
					printData = PrintEncoder.encode(lines);
				}
			} else {
				hasTicketImage = false;
				lines.add(new PrintLine("\n\u672c\u4eba\u786e\u8ba4\u4ee5\u4e0a\u4ea4\u6613\uff0c\u540c\u610f\u5c06\u5176\u8ba1\u5165\u672c\u5361\u8d26\u6237",
						new byte[0]));
				printData = PrintEncoder.encode(lines);
			}
			// Reset so the next print uses the POS TLV data again unless fetchRefundTicket sets
			// it.
			useServerTicket = false;
			hideProgress();
			new PosThread(6, printData, null, null).start();
		}
	}

	/**
	 * POSTs to the TMS parameter URL for this terminal on a worker thread and reads the whole
	 * body. The body is turned into GBK bytes and prefixed with the code 24 header into
	 * paramPacket, and message 6 sends it to the POS. A missing stream posts 18, which counts
	 * toward the manual retry dialog.
	 */
	public void downloadParameters() {
		showProgress(25);
		new Thread() {
			@Override
			public void run() {
				String url = "http://" + PosConstants.hostAddress + ":" + PosConstants.tmsPort + "/tms/qqDown?type=paramter&posCATI=" + ParentActivity.paymentApp.getTerminalNo();
				Log.i("MResult", url);
				InputStream stream = ParentActivity.this.openPostStream(url);
				if (stream != null) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] chunk = new byte[1024];
					try {
						while (true) {
							int read = stream.read(chunk);
							if (read == -1) {
								output.close();
								stream.close();
								break;
							}
							output.write(chunk, 0, read);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					Log.i("length", new StringBuilder(String.valueOf(0)).toString());
					byte[] data = output.toByteArray();
					ParentActivity.this.hideProgress();
					if (data == null) {
						data = new byte[0];
					}
					Log.i("TLVPackage", new String(data));
					byte[] paramBytes;
					try {
						// The body is decoded with the platform default charset and then encoded
						// as GBK, so the bytes sent are the GBK form of that text.
						paramBytes = new String(data).getBytes("GBK");
					} catch (Exception e) {
						e.printStackTrace();
						paramBytes = null;
					}
					byte[] header = CommonUtil.parseHexString(PosConstants.buildPacketWithCode(24, ParentActivity.paymentApp.getMerchantNo(), ParentActivity.paymentApp.getTerminalNo()));
					Log.i("TLVPackage", "\u7ec4\u88c5\u597d\u5305\u4e86\u5f00\u59cb\u53d1\u7ed9POS");
					ParentActivity.this.paramPacket = new byte[header.length + paramBytes.length];
					System.arraycopy(header, 0, ParentActivity.this.paramPacket, 0, header.length);
					System.arraycopy(paramBytes, 0, ParentActivity.this.paramPacket, header.length, paramBytes.length);
					ParentActivity.this.mainHandler.sendEmptyMessage(6);
					Log.i("FILE", "FILE----------------OK---" + ParentActivity.this.paramPacket.length);
				} else {
					ParentActivity.this.hideProgress();
					ParentActivity.this.mainHandler.sendEmptyMessage(18);
				}
			}
		}.start();
	}

	/**
	 * Blocking HTTP GET, so callers run it on a worker thread. A 200 reply on first launch marks
	 * Bluetooth ready and posts 15 to sign in; a non-200 reply does nothing; an exception posts 7
	 * with "put" for the retry dialog.
	 */
	public void notifyParametersUpdated() {
		String url = "http://" + PosConstants.hostAddress + ":" + PosConstants.tmsPort + "/tms/qqDown?type=paramterNotify&posCATI=" + paymentApp.getTerminalNo() + "&version=" + paymentApp.getParamVersion();
		Log.i("MResult", url);
		HttpClient client = new DefaultHttpClient();
		try {
			// When APNManage reports network type 1, requests go through a default proxy host on
			// port 80.
			if (APNManage.getNetworkType() == 1) {
				HttpHost host = new HttpHost("", 80);
				client.getParams().setParameter("http.route.default-proxy", host);
			}
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response.getEntity().getContent();
				if (WelcomeActivity.firstLaunch) {
					WelcomeActivity.firstLaunch = false;
					Log.i("reSetPosAndBlueTooth", "\u5df2\u7ecf\u8fde\u63a5\u84dd\u7259");
					bluetoothReady = true;
					mainHandler.sendEmptyMessage(15);
				}
			}
		} catch (Exception e) {
			mainHandler.obtainMessage(7, "put").sendToTarget();
			e.printStackTrace();
		}
	}

	/**
	 * Returns the response stream only for HTTP 200 and null for any other status or exception;
	 * the caller reads and closes it. Network type 1 adds a proxy on port 90.
	 */
	public InputStream openPostStream(String url) {
		InputStream stream = null;
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.protocol.content-charset", "");
		try {
			if (APNManage.getNetworkType() == 1) {
				HttpHost host = new HttpHost("", 90);
				client.getParams().setParameter("http.route.default-proxy", host);
			}
			HttpResponse response = client.execute(new HttpPost(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				stream = response.getEntity().getContent();
				Log.i("FILE", "FILE----------------OK" + response.getParams().getParameter("NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stream;
	}

	// Waits up to about 2.4 seconds for the ticket image to be loaded.
	public byte[] waitForTicketImage() {
		int tries = 0;
		while (true) {
			Log.i("printImage", "");
			if (this.ticketImage != null) {
				return this.ticketImage;
			}
			// Checks five times with four 600 ms sleeps in between, which gives the 2.4 seconds;
			// after that ticketImage is cleared and null is returned.
			if (tries == 4) {
				break;
			}
			try {
				Thread.sleep(600L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			tries++;
		}
		this.ticketImage = null;
		return this.ticketImage;
	}

	/**
	 * Reads the ticket image URL fully and turns it into printer bytes with
	 * PrintEncoder.encodeImage. It runs on the thread that calls it; fetchRefundTicket calls it
	 * from its worker thread. If encoding throws, ticketImage keeps its previous value, which
	 * fetchRefundTicket sets to null first.
	 */
	public void loadTicketImage() {
		Log.i("printImage", "\u5f00\u59cb\u53bb\u83b7\u53d6\u5c0f\u7968\u56fe\u7247....");
		if (currentOrder.getTicketImageUrl() != null && !currentOrder.getTicketImageUrl().equals("")) {
			InputStream stream = AsyncImageLoader.openStream(currentOrder.getTicketImageUrl());
			byte[] data;
			if (stream != null) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				try {
					while (true) {
						int read = stream.read(chunk);
						if (read == -1) {
							output.close();
							stream.close();
							break;
						}
						output.write(chunk, 0, read);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.i("length", new StringBuilder(String.valueOf(0)).toString());
				data = output.toByteArray();
			} else {
				data = null;
			}
			if (data == null) {
				ticketImage = null;
				Log.i("printImage", "\u5c0f\u7968\u4fe1\u606f\u4e3a\u7a7a....");
			} else {
				try {
					ticketImage = PrintEncoder.encodeImage(data);
					Log.i("printImage", "\u5c0f\u7968\u4fe1\u606f\u6210\u529f....");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Log.i("printImage", "\u8d70\u5b8c\u5c0f\u7968\u4fe1\u606f....");
		} else {
			try {
				Log.i("printImage", "\u5c0f\u7968\u4fe1\u606f\u4e3a\u7a7a....");
				ticketImage = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reuses alertBuilder from initAlertBuilder, replacing its title with the error text; the quit
	 * button exits the app.
	 */
	public void showNoServerDialog() {
		alertBuilder.setTitle(com.tellavio.mobile.activity.R.string.error).setMessage(com.tellavio.mobile.activity.R.string.no_server)
				.setNegativeButton(com.tellavio.mobile.activity.R.string.quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ParentActivity.exitApp();
			}
		});
		Log.i("posp", "\u663e\u793a\u6ca1\u6709\u670d\u52a1\u7684\u68462---" + currentOperate);
		alertBuilder.create().show();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Closes the POS session the same way as closePosSession, then ends the process.
	 */
	public static void exitApp() {
		Log.i("exitApp", "exitApp");
		if (posSession == null && paymentApp != null) {
			posSession = paymentApp.getSdkManager();
		}
		if (posSession != null) {
			posSession.reset();
			posSession.close();
			posSession = null;
			if (paymentApp != null) {
				paymentApp.setSdkManager(null);
			}
		}
		WelcomeActivity.initialized = true;
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Takes the session from paymentApp when none is cached, then resets and closes it and clears
	 * it in both places, so the next PosThread finds no session and reports 13.
	 */
	public static void closePosSession() {
		Log.i("exitApp", "exitApp");
		if (posSession == null && paymentApp != null) {
			posSession = paymentApp.getSdkManager();
		}
		if (posSession != null) {
			posSession.reset();
			posSession.close();
			posSession = null;
			if (paymentApp != null) {
				paymentApp.setSdkManager(null);
			}
		}
	}

	/**
	 * Finishes every registered activity and cancels exitTimer before exitApp ends the process.
	 */
	public static void finishAll() {
		for (Activity activity : activities) {
			if (activity != null) {
				activity.finish();
			}
		}
		if (exitTimer != null) {
			exitTimer.cancel();
		}
		exitApp();
	}

	/**
	 * OK finishes every activity, cancels the timer, removes the "login_app" preference, sends the
	 * shortcut broadcast if it was never sent, and exits.
	 */
	public static void showExitDialog(Activity owner) {
		Dialog dialog = new Dialog(owner, com.tellavio.mobile.activity.R.style.dialog);
		dialog.setCancelable(true);
		dialog.show();
		dialog.setContentView(com.tellavio.mobile.activity.R.layout.dialog);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
		Window window = dialog.getWindow();
		((Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_ok))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Activity activity : ParentActivity.activities) {
					if (activity != null) {
						activity.finish();
					}
				}
				if (ParentActivity.exitTimer != null) {
					ParentActivity.exitTimer.cancel();
				}
				PreferenceUtil.remove("login_app");
				dialog.dismiss();
				ParentActivity.createShortcut(owner);
				ParentActivity.exitApp();
			}
		});
		((Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});
	}

	/**
	 * The "open" preference is set before the broadcast, so the launcher shortcut request is sent
	 * only once for this preference file.
	 */
	public static void createShortcut(Activity activity) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences("msystem", Context.MODE_PRIVATE);
		if (sharedPreferences.getInt("open", 0) == 0) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("open", 1);
			editor.commit();
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			intent.getBooleanExtra("duplicate", false);
			intent.putExtra("duplicate", false);
			intent.putExtra("android.intent.extra.shortcut.NAME",
					activity.getString(com.tellavio.mobile.activity.R.string.app_name));
			intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
					Intent.ShortcutIconResource.fromContext(activity.getApplicationContext(),
					com.tellavio.mobile.activity.R.drawable.ic_launcher));
			intent.putExtra("android.intent.extra.shortcut.INTENT",
					new Intent(activity.getApplicationContext(), WelcomeActivity.class));
			activity.sendBroadcast(intent);
		}
	}

	public void dismissPayLoadingDialog() {
		if (payLoadingDialog != null) {
			payLoadingDialog.dismissIfShowing();
		}
	}

	/**
	 * Creates the shared loadingDialog lazily on the UI thread, with a translucent theme and blur
	 * behind the activity, and sets the given text. Calls from any thread are safe to make because
	 * the work is posted.
	 */
	public void showProgressText(String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = LayoutInflater.from(ParentActivity.this);
				if (ParentActivity.this.loadingDialog == null) {
					View view = inflater.inflate(com.tellavio.mobile.activity.R.layout.loading_dialog, null);
					ParentActivity.this.loadingDialog = new Dialog(ParentActivity.this,
							android.R.style.Theme_Translucent_NoTitleBar);
					ParentActivity.this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					ParentActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
					ParentActivity.this.loadingDialog.setContentView(view);
				}
				Log.i("Progress", "Progress---------1");
				ParentActivity.this.loadingDialog.setCancelable(false);
				((TextView) ParentActivity.this.loadingDialog.findViewById(com.tellavio.mobile.activity.R.id.txt)).setText(text);
				ParentActivity.this.loadingDialog.show();
			}
		});
	}

	/**
	 * Same lazy dialog as showProgressText, with the text chosen by type. Codes 18 to 20 and
	 * values above 63 leave the text from the previous call.
	 */
	public void showProgress(int type) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = LayoutInflater.from(ParentActivity.this);
				if (ParentActivity.this.loadingDialog == null) {
					View view = inflater.inflate(com.tellavio.mobile.activity.R.layout.loading_dialog, null);
					ParentActivity.this.loadingDialog = new Dialog(ParentActivity.this,
							android.R.style.Theme_Translucent_NoTitleBar);
					ParentActivity.this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					ParentActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
					ParentActivity.this.loadingDialog.setContentView(view);
				}
				Log.i("Progress", "Progress---------1");
				ParentActivity.this.loadingDialog.setCancelable(false);
				ParentActivity.this.loadingText = (TextView) ParentActivity.this.loadingDialog.findViewById(com.tellavio.mobile.activity.R.id.txt);
				if (type == 1) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 2) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 3) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u53d1\u8d77\u8bf7\u6c42\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 4) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u83b7\u53d6\u4f1a\u5458\u4fe1\u606f\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 5) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 6) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 7) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u53d1\u9001\u9a8c\u8bc1\u7801\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 8) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u521b\u5efa\u4f1a\u5458\u5e10\u53f7\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 9) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u6821\u9a8c\u5e97\u957f\u5bc6\u7801\uff0c\u8bf7\u7a0d\u7b49...");
				} else if (type == 10) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 11) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 12) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u83b7\u53d6\u5c0f\u7968\u4fe1\u606f\uff0c\u8bf7\u7a0d\u7b49...");
				} else if (type == 13) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 14) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 15) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 16) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u53d1\u9001\u7ea2\u5305\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 17) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u9a8c\u8bc1\u624b\u673a\u53f7\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 21) {
					ParentActivity.this.loadingText.setText("\u767b\u5f55\u4e2d\uff0c\u8bf7\u7a0d\u7b49...");
				} else if (type == 22) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 23) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u6821\u9a8c\u5f53\u524d\u8d26\u53f7\u5bc6\u7801\uff0c\u8bf7\u7a0d\u7b49...");
				} else if (type == 24) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u4fee\u6539\u5f53\u524d\u8d26\u53f7\u5bc6\u7801\uff0c\u8bf7\u7a0d\u7b49...");
				} else if (type == 25) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u4e0b\u8f7d\u521d\u59cb\u53c2\u6570\u6587\u4ef6\uff0c\u8bf7\u7a0d\u7b49...");
				} else if (type == 26) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 27) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 28) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 29) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 30) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 31) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u83b7\u53d6\u5e94\u7528\u4fe1\u606f\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 32) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 33) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 34) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 35) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 36) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 37) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 38) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 39) {
					ParentActivity.this.loadingText.setText("\u8bf7\u6c42\u4e2d\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 40) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 41) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 42) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 43) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u9000\u6b3e\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 44) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 45) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u83b7\u53d6\u5e94\u7528\u4fe1\u606f\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 46) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u767b\u5f55\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 47) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u4ed8\u6b3e\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 48) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u4e0b\u53d1\u5bc6\u7801\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 49) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 50) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 51) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 52) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 53) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 54) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 55) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 56) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 57) {
					ParentActivity.this.loadingText.setText("\u6b63\u5728\u83b7\u53d6\u5bf9\u5e94\u57ce\u5e02\u4fe1\u606f\uff0c\u8bf7\u7a0d\u5019...");
				} else if (type == 58) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 59) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 60) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 61) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 62) {
					ParentActivity.this.loadingText.setText("");
				} else if (type == 63) {
					ParentActivity.this.loadingText.setText("");
				}
				ParentActivity.this.loadingDialog.show();
			}
		});
	}

	// Sends merchant number, terminal number and serial number to the POS as TLV items.
	public void sendDeviceInfo() {
		ElecPaymentApplicatoin applicatoin = ElecPaymentApplicatoin.getInstance();
		byte[] merchantBytes = applicatoin.getMerchantNo().getBytes();
		byte[] terminalBytes = applicatoin.getTerminalNo().getBytes();
		byte[] serialBytes = applicatoin.getSerialNo().getBytes();
		byte[] header = PosConstants.padWithZeros("").getBytes();
		ArrayList<ChunkBuffer> items = new ArrayList<>();
		ChunkBuffer merchantItem = new ChunkBuffer();
		merchantItem.setTag(TlvTags.MERCHANT_NO);
		merchantItem.setTagLength(TlvTags.MERCHANT_NO.length);
		// Each item's length byte is fixed at 15, 8 and 16 whatever the byte length of the
		// merchant, terminal and serial values. The encoded header and body must fit in the
		// 100-byte buffer.
		merchantItem.setLength(lengthByte(15));
		merchantItem.setLengthSize(lengthByte(15).length);
		merchantItem.setValue(merchantBytes);
		items.add(merchantItem);
		ChunkBuffer terminalItem = new ChunkBuffer();
		terminalItem.setTag(TlvTags.TERMINAL_NO);
		terminalItem.setTagLength(TlvTags.TERMINAL_NO.length);
		terminalItem.setLength(lengthByte(8));
		terminalItem.setLengthSize(lengthByte(8).length);
		terminalItem.setValue(terminalBytes);
		items.add(terminalItem);
		ChunkBuffer serialItem = new ChunkBuffer();
		serialItem.setTag(TlvTags.SERIAL_NO);
		serialItem.setTagLength(TlvTags.SERIAL_NO.length);
		serialItem.setLength(lengthByte(16));
		serialItem.setLengthSize(lengthByte(16).length);
		serialItem.setValue(serialBytes);
		items.add(serialItem);
		byte[] body = TlvCodec.encodeTlv(items);
		System.arraycopy(header, 0, deviceInfoPacket, 0, header.length);
		System.arraycopy(body, 0, deviceInfoPacket, header.length, body.length);
		Log.i(logTag, "" + CommonUtil.bytesToHex(deviceInfoPacket));
		new PosThread(9, deviceInfoPacket, null, null).start();
	}

	/**
	 * Same info format as sendDownloadedFileInfo, but with the size supplied by the caller; result
	 * 28 passes the asset's available() value. It is sent as operation 10.
	 */
	public void sendBinFileInfo(int size) {
		byte[] header = CommonUtil.parseHexString(PosConstants.buildPacketPadded("", paymentApp.getMerchantNo(), paymentApp.getTerminalNo()));
		Log.i("binFile", "");
		try {
			Log.i("binFile", new StringBuilder(String.valueOf(size)).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String info;
		try {
			info = new StringBuilder(String.valueOf(PosConstants.binFileName.substring(0, PosConstants.binFileName.length() - 4))).append("|").append(size).toString();
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
		byte[] infoBytes;
		try {
			infoBytes = info.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			infoBytes = null;
		}
		System.arraycopy(header, 0, filePacket, 0, header.length);
		System.arraycopy(infoBytes, 0, filePacket, header.length, infoBytes.length);
		Log.i("binFile", "");
		new PosThread(10, filePacket, null, null).start();
	}

	/**
	 * Keeps only the low eight bits. For example, 15 gives 0x0F and 300 gives 44.
	 */
	private static byte[] lengthByte(int value) {
		return new byte[]{(byte) (value & 0xff)};
	}

	/**
	 * unregisterReceiver throws if the receiver is not registered, so the exception is caught and
	 * logged.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (bluetoothReceiver != null) {
				unregisterReceiver(bluetoothReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("onDestroy", "onDestroy-----");
	}

	/**
	 * OK resets submitRetryCount and resubmits. Cancel sets 1314 and still resubmits once, so a
	 * failure of that attempt opens no further dialog.
	 */
	public void showResubmitDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(com.tellavio.mobile.activity.R.layout.dialog_refundsubmitted);
		((Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_ok))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ParentActivity.this.submitRetryCount = 0;
				ParentActivity.this.resubmitOrder();
				dialog.dismiss();
			}
		});
		((Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ParentActivity.this.submitRetryCount = 1314;
				ParentActivity.this.resubmitOrder();
				dialog.dismiss();
			}
		});
	}

	private void loadBluetoothName() {
		String savedName = PreferenceUtil.getString(PosConstants.bluetoothNameKey);
		if ((savedName.equals("") || savedName == null) && !PosConstants.bluetoothNameValue.equals("")) {
			String currentName = PosConstants.bluetoothNameValue;
		}
		Log.i("BluetoothName", "");
	}

	/**
	 * Built once per id by showDialog, since managed dialogs are cached. The shared negative
	 * button finishes and ends the process. Id 15 returns null unless a connection was requested,
	 * so nothing appears then.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		hideProgress();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(com.tellavio.mobile.activity.R.string.prompt).setCancelable(false)
				.setNegativeButton(com.tellavio.mobile.activity.R.string.quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				ParentActivity.this.finish();
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		switch (id) {
			case 5:
				{
					builder.setMessage(com.tellavio.mobile.activity.R.string.check_version_fail)
							.setPositiveButton(com.tellavio.mobile.activity.R.string.retry,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ParentActivity.posTask = new BluetoothConnectTask(ParentActivity.this, ParentActivity.this.bluetoothHandler);
							ParentActivity.posTask.execute(new Integer[]{Integer.valueOf(2)});
						}
					});
					break;
				}
			case 8:
				{
					builder.setMessage(com.tellavio.mobile.activity.R.string.down_version_fail)
							.setPositiveButton(com.tellavio.mobile.activity.R.string.retry,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ParentActivity.posTask = new BluetoothConnectTask(ParentActivity.this, ParentActivity.this.bluetoothHandler);
							ParentActivity.posTask.execute(new Integer[]{Integer.valueOf(3)});
						}
					});
					break;
				}
			case 10:
				{
					builder.setMessage(com.tellavio.mobile.activity.R.string.bluetooth_close)
							.setPositiveButton(com.tellavio.mobile.activity.R.string.set_bluetooth,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Asks the system to enable Bluetooth with request code 0, which
							// onActivityResult answers by starting the task again.
							ParentActivity.this.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"),
									0);
						}
					});
					break;
				}
			case 15:
				{
					Log.i("DEVICE_FAIL", "DEVICE_FAIL2");
					hideProgress();
					if (connectRequested) {
						Log.i("DEVICE_FAIL", "DEVICE_FAIL3");
						builder.setMessage(com.tellavio.mobile.activity.R.string.conn_pos_error)
								.setPositiveButton(com.tellavio.mobile.activity.R.string.reinput,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ParentActivity.this.inputBluetoothName();
							}
						});
						builder.setTitle(com.tellavio.mobile.activity.R.string.prompt).setCancelable(false)
								.setNegativeButton("", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						break;
					}
					return null;
				}
			case 222:
				{
					builder.setMessage(com.tellavio.mobile.activity.R.string.checkPosp_error_msg)
							.setPositiveButton(com.tellavio.mobile.activity.R.string.retry,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ParentActivity.this.connectBluetooth();
						}
					});
					break;
				}
			case 1000:
				{
					builder.setMessage(com.tellavio.mobile.activity.R.string.network_fail)
							.setPositiveButton(com.tellavio.mobile.activity.R.string.setting_netwrok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ParentActivity.this.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
							ParentActivity.this.finish();
							System.exit(0);
						}
					});
					break;
				}
			default:
				break;
		}
		return builder.create();
	}

	/**
	 * showBluetoothDialog runs first so bluetoothNameEdit exists. The field is then pre-filled
	 * from the name in memory or, when that is empty, from the saved preference.
	 */
	public void inputBluetoothName() {
		Log.i("BluetoothName", "");
		showBluetoothDialog();
		if (PosConstants.bluetoothNameValue.equals("")) {
			PosConstants.bluetoothNameValue = PreferenceUtil.getString(PosConstants.bluetoothNameKey);
			if (!PosConstants.bluetoothNameValue.equals("") || PosConstants.bluetoothNameValue != null) {
				bluetoothNameEdit.setText(PosConstants.bluetoothNameValue);
			}
		} else {
			bluetoothNameEdit.setText(PosConstants.bluetoothNameValue);
		}
	}

	/**
	 * Any result for request code 0, accepted or not, starts a new connection task in mode 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 0) {
			posTask = new BluetoothConnectTask(this, bluetoothHandler);
			posTask.execute(new Integer[]{Integer.valueOf(0)});
		}
	}

	/**
	 * A checked box saves "checkPrompt", after which ensurePosReady connects directly without this
	 * prompt. OK shows progress and connects; cancel only closes.
	 */
	protected void showConnectPrompt() {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(com.tellavio.mobile.activity.R.layout.dialog_submitted);
		((TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_title))
				.setText("        \u5c06\u901a\u8fc7\u84dd\u7259\u8fde\u63a5POS\u673a,\u8bf7\u786e\u4fdd\u5df2\u5f00\u542fPOS\u673a.");
		((TextView) window.findViewById(com.tellavio.mobile.activity.R.id.tv_content)).setText("");
		window.findViewById(com.tellavio.mobile.activity.R.id.selectPrompt).setVisibility(View.VISIBLE);
		promptCheckBox = (CheckBox) window.findViewById(com.tellavio.mobile.activity.R.id.checkPrompt);
		Button okButton = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_ok);
		okButton.setText("");
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ParentActivity.this.promptCheckBox != null && ParentActivity.this.promptCheckBox.isChecked()) {
					PreferenceUtil.putBoolean("checkPrompt", Boolean.valueOf(true));
				}
				ParentActivity.this.showProgress(55);
				ParentActivity.this.connectBluetooth();
				dialog.dismiss();
			}
		});
		Button cancelButton = (Button) window.findViewById(com.tellavio.mobile.activity.R.id.btn_cancel);
		cancelButton.setText("");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// Returns true only when the POS is connected and signed in; otherwise starts the missing step.
	public Boolean ensurePosReady() {
		// Every call sets connectRequested, so later alerts and all PosThread progress dialogs
		// become visible.
		connectRequested = true;
		Log.i("reSetPosAndBlueTooth", new StringBuilder(String.valueOf(bluetoothReady)).toString());
		Boolean ready;
		if (!bluetoothReady) {
			if (PreferenceUtil.getBoolean("checkPrompt")) {
				showProgress(55);
				connectBluetooth();
			} else {
				showConnectPrompt();
			}
			ready = false;
		} else if (!signedIn) {
			signIn();
			ready = false;
		} else {
			ready = true;
		}
		return ready;
	}

	/**
	 * Shows the connecting progress text (type 55) and starts a connection task.
	 */
	public void startPosOperation() {
		showProgress(55);
		connectBluetooth();
	}

	/**
	 * Marks the old task stopped before replacing it, so only the new mode 1 task should report to
	 * bluetoothHandler. The application context keeps the task from holding this activity.
	 */
	public void connectBluetooth() {
		if (posTask != null) {
			posTask.setStopped(true);
		}
		posTask = new BluetoothConnectTask(getApplicationContext(), bluetoothHandler);
		posTask.execute(new Integer[]{Integer.valueOf(1)});
	}

	/**
	 * A map whose put also runs a slide-in animation on the view's parent. keys records each
	 * distinct key once in insertion order and is not updated by remove.
	 */
	class AnimatedViewMap extends HashMap {
		private LinearLayout container;
		List<Integer> keys = new ArrayList<>();
		Boolean animating = false;

		@Override
		public Object get(Object key) {
			return getView(key);
		}

		@Override
		public Object put(Object key, Object value) {
			return putView((Integer) key, (View) value);
		}

		@Override
		public Object remove(Object key) {
			return removeView(key);
		}

		public AnimatedViewMap() {}

		public View getView(Object key) {
			return (View) super.get(key);
		}

		// Stores the view and slides the container down by the view's height.
		public View putView(Integer key, View view) {
			if (keys.size() == 0) {
				keys.add(key);
			} else if (!keys.contains(key)) {
				keys.add(key);
				Log.i("size", "" + key + "--" + keys.toString());
			} else {
				Log.i("size", "" + key + "--" + keys.toString());
			}
			Log.i("size", new StringBuilder(String.valueOf(keys.size())).append("--put--").append(size()).toString());
			view.setVisibility(View.VISIBLE);
			Log.i("size", "add");
			// Measuring with UNSPECIFIED specs gives the view a measured height before layout. The
			// parent must be a LinearLayout or the cast fails. The container then slides from
			// minus that height to 0 over 500 ms and keeps its final position.
			int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			container = (LinearLayout) view.getParent();
			container.measure(widthSpec, heightSpec);
			container.getMeasuredHeight();
			int viewHeight = view.getMeasuredHeight();
			TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, -viewHeight, 0.0F);
			animation.setDuration(500L);
			animation.setInterpolator(new LinearInterpolator());
			view.setVisibility(View.VISIBLE);
			animation.setFillAfter(true);
			container.startAnimation(animation);
			return (View) super.put(key, view);
		}

		public View removeView(Object key) {
			return (View) super.remove(key);
		}
	}

	/**
	 * Runs one POS operation. The constructor runs on the creating thread and touches UI (progress
	 * dialog, phone listener), so it must be created on the main thread. run does the blocking
	 * exchange and posts the outcome to posHandler.
	 */
	protected class PosThread extends Thread {
		private int operate;
		private byte[] packet;
		String[] operateNames;

		public PosThread(int operate, byte[] packet, byte[] extra, byte[] extraData) {
			ParentActivity.this.listenPhoneState();
			// Setting currentOperate here, not when the thread starts, means posHandler judges any
			// earlier result still in flight by this new operation.
			ParentActivity.this.currentOperate = operate;
			this.operate = operate;
			this.packet = packet;
			if (ParentActivity.paymentApp == null || ParentActivity.paymentApp.getSdkManager() == null) {
				Log.i("BluetoothName",
						new StringBuilder(String.valueOf(ElecPaymentApplicatoin.getInstance() == null))
						.append("").append(ElecPaymentApplicatoin.getInstance().getSdkManager() == null).toString());
				ParentActivity.paymentApp = ElecPaymentApplicatoin.getInstance();
			}
			ParentActivity.posSession = ParentActivity.paymentApp.getSdkManager();
			ParentActivity.this.progressDialog = new ProgressDialog(ParentActivity.this);
			operateNames = ParentActivity.this.getResources().getStringArray(com.tellavio.mobile.activity.R.array.operate);
			// The progress text comes from the "operate" string array. Codes 16 to 21 use shifted
			// indexes, 22, 24 and 11 use fixed texts, 5 and 15 share index 5, and other codes
			// index the array directly, so it must have more entries than the largest such code.
			if (operate != 15 && operate != 5) {
				if (operate == 16) {
					ParentActivity.this.progressDialog.setMessage(operateNames[12]);
				} else if (operate == 17) {
					ParentActivity.this.progressDialog.setMessage(operateNames[13]);
				} else if (operate == 18) {
					ParentActivity.this.progressDialog.setMessage(operateNames[14]);
				} else if (operate == 19) {
					ParentActivity.this.progressDialog.setMessage(operateNames[15]);
				} else if (operate == 20) {
					ParentActivity.this.progressDialog.setMessage(operateNames[16]);
				} else if (operate == 21) {
					ParentActivity.this.progressDialog.setMessage(operateNames[1]);
				} else if (operate == 22) {
					if (ParentActivity.storageFull) {
						ParentActivity.this.progressDialog.setMessage("POS\u673a\u5b58\u50a8\u5df2\u6ee1,\u6b63\u5728\u7ed3\u7b97\u8bf7\u7a0d\u5019\u3002");
					} else {
						ParentActivity.this.progressDialog.setMessage("\u6b63\u5728\u6e05\u9664POS\u7f13\u5b58");
					}
				} else if (operate == 23) {
					ParentActivity.this.progressDialog.setMessage(operateNames[18]);
				} else if (operate == 24) {
					ParentActivity.this.progressDialog.setMessage("\u6b63\u5728\u66f4\u65b0\u53c2\u6570\u8bf7\u4e0d\u8981\u9000\u51fa\u3002");
				} else if (operate == 11) {
					ParentActivity.this.progressDialog.setMessage("\u6b63\u5728\u5b89\u88c5POS\u7a0b\u5e8f\u8bf7\u4e0d\u8981\u9000\u51fa\u3002");
				} else {
					ParentActivity.this.progressDialog.setMessage(operateNames[operate]);
				}
			} else {
				ParentActivity.this.progressDialog.setMessage(operateNames[5]);
			}
			ParentActivity.this.progressDialog.setCancelable(false);
			// Operations 1 and 21 start a new transaction, so the completion flag and the reversal
			// attempt counter are reset; operation 3 resets revokeHandled.
			if (operate == 1 || operate == 21) {
				ParentActivity.this.transactionCompleted = false;
				ParentActivity.this.reversalAttempts = 0;
			}
			if (operate == 3) {
				ParentActivity.this.revokeHandled = false;
			}
			// Without a requested connection, sign-in (0) and the reversal query (8) run with no
			// visible progress dialog.
			if (ParentActivity.connectRequested) {
				ParentActivity.this.progressDialog.show();
			} else if (operate != 0 && operate != 8) {
				ParentActivity.this.progressDialog.show();
			}
		}

		@Override
		public void run() {
			super.run();
			// With Bluetooth off, message 14 reports the disconnect and no packet is sent.
			if (ParentActivity.this.bluetoothAdapter != null && !ParentActivity.this.bluetoothAdapter.isEnabled()) {
				Log.i("posp", "");
				ParentActivity.this.mainHandler.sendEmptyMessage(14);
			} else {
				// Prepares a Looper so helpers that create Handlers or Toasts on this worker
				// thread can run.
				Looper.prepare();
				if (Thread.currentThread().isInterrupted()) {
					Log.i(ParentActivity.logTag, "packThread Interruput");
				} else {
					Log.i("posp", "\u518d\u6b21\u542f\u52a8\u4e86\u7ebf\u7a0b---" + ParentActivity.this.currentOperate);
					if (packet != null && ParentActivity.posSession != null) {
						if (operate == 11) {
							ParentActivity.this.setCommTimeout(130);
						} else {
							ParentActivity.this.setCommTimeout(80);
						}
						ParentActivity.posSession.reset();
						// Printing transmits directly and reads the reply into responseBuffer.
						// Other operations go through PosTransactionUtil.sendPospResultToPos,
						// which reports to posHandler.
						if (operate == 6) {
							ParentActivity.this.printing = true;
							PosTransactionUtil.setPosTimeout(ParentActivity.posSession, operate);
							int result = ParentActivity.posSession.transmit(packet, ParentActivity.this.responseBuffer);
							if (result == 0) {
								String resultCode = CommonUtil.readPrefixString(ParentActivity.this.responseBuffer);
								Log.i(ParentActivity.logTag, "" + resultCode);
								Log.i(ParentActivity.logTag,
										""
										+ CommonUtil.bytesToHex(ParentActivity.this.responseBuffer));
								// The reply starts with a result code. "00" counts a successful
								// print and posts 26. A non-zero transmit status is posted
								// unchanged as the result.
								if (resultCode.equals("00")) {
									ParentActivity.this.printCount++;
									ParentActivity.this.imagePrintCount++;
									Log.i("printCount",
											new StringBuilder(String.valueOf(ParentActivity.this.printCount))
											.append("---ResultCode--").append(ParentActivity.this.imagePrintCount).toString());
									PosTransactionUtil.sendResultToHome(ParentActivity.this.posHandler, 26, "");
								} else {
									int code;
									try {
										code = Integer.parseInt(resultCode);
										// A numeric code of 1 or an unparsable one becomes 100 and
										// is posted. For example, "01" gives 100 while "05" gives
										// 5, which posts nothing.
										if (code == 1) {
											code = 100;
										}
									} catch (Exception e) {
										e.printStackTrace();
										code = 100;
									}
									Log.i("posp",
											"\u8fd4\u56de0\u6253\u5370\u4ee5\u5916\u7684\u4e86---" + code + "--" + resultCode);
									if (code == 100) {
										PosTransactionUtil.sendResultToHome(ParentActivity.this.posHandler, code, "");
									}
								}
							} else {
								Log.i("posp", "\u8fd4\u56de\u6253\u5370\u4ee5\u5916\u7684\u4e86---" + result);
								PosTransactionUtil.sendResultToHome(ParentActivity.this.posHandler, result, "");
							}
						} else {
							ParentActivity.this.printing = false;
							Log.i("posp", "\u8fdb\u5165\u4e86\u6253\u5370\u4ee5\u5916\u7684---" + ParentActivity.this.currentOperate);
							PosTransactionUtil.sendPospResultToPos(ParentActivity.this, operate, ParentActivity.this.posHandler, packet, ParentActivity.posSession);
						}
					} else {
						Log.i("posp", "\u670d\u52a1\u7ebf\u7a0b\u4e3a\u7a7a---" + ParentActivity.this.currentOperate);
						// No packet or no SDK session: message 13 shows the no-server dialog,
						// whose only button exits.
						ParentActivity.this.mainHandler.sendEmptyMessage(13);
					}
				}
			}
		}
	}
}
