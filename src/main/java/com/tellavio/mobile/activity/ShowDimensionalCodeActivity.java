/*
 * Shows a payment QR code for the amount passed in the intent and waits for a matching
 * payment-result broadcast. preparePayCode builds an order id and a pipe-joined transaction
 * string, signs it with HmacUtils using a per-login seed, Base64- and URL-encodes it into payUrl,
 * and appends the order to a history map saved in a private file. The QR bitmap is drawn once, on
 * the first window-focus callback, when the image view has a measured size. The receiver
 * registered in onCreate passes a result to the handler only when it names the pending order while
 * the screen is still waiting, and onDestroy unregisters it.
 */
package com.tellavio.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.pos.util.CommonUtil;
import com.tellavio.mobile.util.HmacUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ShowDimensionalCodeActivity extends ParentActivity implements View.OnClickListener {

	private TextView titleText;
	private TextView shopNameView;
	private TextView amountView;
	private ImageView qrImage;
	private String remark = "";
	/**
	 * Set after preparePayCode in onCreate and cleared by handler case 6, so a result is accepted
	 * for one order at most.
	 */
	private boolean waitingForPay = false;
	/**
	 * The id of the order currently shown; the receiver compares incoming order ids against it.
	 */
	private String pendingOrderId = "";
	PayResultReceiver payReceiver;
	/**
	 * Seconds left for the case 8 countdown; starting from 3, the messages step it 3→2→1→0 at
	 * one-second intervals, and the next message closes the screen.
	 */
	private int countdownSeconds = 3;
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Clears the waiting state before showing the message, so repeat broadcasts for the
			// same order are ignored.
			case 6: // Payment result
				waitingForPay = false;
				pendingOrderId = "";
				CommonUtil.showErrorDialog(ShowDimensionalCodeActivity.this, String.valueOf(msg.obj));
				break;
			// Each tick with time left reposts itself one second later; once the count reaches
			// zero it closes the loading dialog and goes back.
			case 8: // Countdown tick
				if (countdownSeconds > 0) {
					countdownSeconds--;
					handler.sendEmptyMessageDelayed(8, 1000);
				} else {
					dismissPayLoadingDialog();
					onBackPressed();
				}
				break;
			}
		}

	};
	String amount;
	private String dimensionalFile = "dimensional.txt";
	/**
	 * Maps order id to "payUrl#remark#millis"; it is reloaded from the file before each new entry,
	 * so earlier orders are kept.
	 */
	Map<String, String> codeHistory = new HashMap<String, String>();
	/**
	 * Zero width and height act as a marker that the QR code has not yet been sized and drawn.
	 */
	int viewWidth = 0;
	int viewHeight = 0;
	private String payUrl = "";
	/**
	 * Pixel size of the generated bitmap, fixed at 400x400 whatever size the ImageView ends up.
	 */
	int codeWidth = 400;
	int codeHeight = 400;
	/**
	 * Time of the last accepted click; 0 means no click has been accepted yet.
	 */
	long lastClickTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keep the screen on
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.showdimensional_code);
		preparePayCode();
		// Register receiver for payment result broadcasts
		payReceiver = new PayResultReceiver();
		IntentFilter filter = new IntentFilter("com.tellavio.mobile.activity.payreceiver");
		// Registered with a permission, so Android delivers only broadcasts from senders holding
		// that permission.
		registerReceiver(payReceiver, filter, "com.tellavio.mobile.activity.permission.PAY_RESULT", null);
		waitingForPay = true; // Set waiting for payment flag
	}

	private void loadCodeHistory() {
		try {
			FileInputStream fis = openFileInput(dimensionalFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Restores the whole map written by saveCodeHistory; any read or cast failure falls
			// through to the catch.
			codeHistory = (Map<String, String>) ois.readObject();
			if (codeHistory == null) {
				codeHistory = new HashMap<String, String>();
			}
			ois.close();
			fis.close();
		} catch (Exception e) {
			// A failed read starts an empty map, so the file written next holds only the new
			// order.
			codeHistory = new HashMap<String, String>();
			e.printStackTrace();
		}

	}

	private void saveCodeHistory() {
		try {
			// MODE_PRIVATE replaces the file, so the full map is written each time.
			FileOutputStream fos = openFileOutput(dimensionalFile, MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(codeHistory);
			oos.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void preparePayCode() {
		activities.add(this);
		// Reads the extra key "amout" as the caller spells it; formatAmount then normalizes it to
		// two decimals or an empty string.
		amount = getIntent().getStringExtra("amout");
		amount = formatAmount(amount);
		if (getIntent().hasExtra("remark")) {
			remark = getIntent().getStringExtra("remark");
		}
		amountView = (TextView) findViewById(R.id.amoutShow);
		amountView.setText(amount + "");
		shopNameView = (TextView) findViewById(R.id.shopName);
		shopNameView.setText(ApiFacade.sessionId);
		// Generates a fresh order id for each screen open; the receiver matches against it.
		String orderId = CommonUtil.generateTimestampId();
		pendingOrderId = orderId; // Save order ID for later matching
		// For example, operator "A1", amount "12.50", order "X", remark "" gives "A1|12.50|X|".
		String info = ApiFacade.operatorId + "|" + amount + "|" + orderId + "|" + remark;
		String seed = ApiFacade.avatarUrl;
		// Without a seed no code is built: the else branch clears the login state and leaves the
		// screen.
		if (seed != null && !seed.equals("")) {
			String summary = HmacUtils.hmac(info, seed);//交易内容的 编码
			try {
				// Prefixes the signature with its first five and last five characters; a signature
				// shorter than five characters throws here, leaving payUrl empty so showQrCode
				// draws nothing.
				String codeInformation = summary.substring(0, 5) + summary.substring(summary.length() - 5) + "|" + info;
				// Base64.DEFAULT inserts line breaks, and URLEncoder below percent-encodes those
				// along with '+', '/' and '='.
				String encodeString = new String(Base64.encode(codeInformation.getBytes("utf-8"), Base64.DEFAULT),
						"utf-8");
				payUrl = "http://"+ApiFacade.remark +"/pay/n/" + URLEncoder.encode(encodeString);
			} catch (Exception e) {
				Log.e("", e.getMessage());
			}

			findViewById(R.id.title_iv_left).setVisibility(View.GONE);
			titleText = (TextView) findViewById(R.id.title_text_center);
			titleText.setText("");
			qrImage = (ImageView) findViewById(R.id.showImage);
			findViewById(R.id.title_iv_rightorder).setVisibility(View.VISIBLE);
			findViewById(R.id.title_iv_rightorder).setOnClickListener(this);
			findViewById(R.id.title_iv_right).setVisibility(View.GONE);
			findViewById(R.id.submit).setOnClickListener(this);

			// The info string always contains its separators, so the history is loaded before
			// every insert.
			if (!info.equals("")) {
				loadCodeHistory();
			}
			codeHistory.put(orderId, payUrl + "#" + remark + "#" + System.currentTimeMillis());
			saveCodeHistory();
			ApiFacade.pageSize++;
		} else {
			LoginActivity.loggedIn = false;
			OldUserActivity.homeOpened = false;
			ApiFacade.operatorId = "";
			ApiFacade.sessionId = "";
			this.onBackPressed();
		}

	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs only on the first focus callback with unmeasured sizes, then records the measured
		// size so later callbacks skip it.
		if (viewWidth == 0 && viewHeight == 0) {
			viewWidth = qrImage.getWidth();
			viewHeight = qrImage.getHeight();
			int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
			// A square sized from the view width, halved on displays shorter than 340 px; a
			// 600-wide view on a 320-px display becomes 300x300.
			if (windowHeight < 340) {
				qrImage.setLayoutParams(new LinearLayout.LayoutParams(viewWidth / 2, viewWidth / 2));
			} else {
				qrImage.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewWidth));
			}
			showQrCode(payUrl);
		}
	}

	public void showQrCode(String content) {
		try {
			// Empty content, as after a signing failure, leaves the image blank instead of
			// encoding.
			if (content == null || "".equals(content) || content.length() < 1) {
				return;
			}
			Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, java.lang.Object>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// The UTF-8 hint matches how the payload was encoded; WriterException is caught below
			// and only logged.
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
					codeWidth, codeHeight, hst);
			int[] pixels = new int[codeWidth * codeHeight];
			for (int i = 0; i < codeHeight; i++) {
				for (int j = 0; j < codeWidth; j++) {
					if (matrix.get(j, i)) {
						// Row-major layout: row i, column j goes to index i*400+j, so row 2,
						// column 5 is 805; set modules are opaque black, the rest opaque white.
						pixels[i * codeWidth + j] = 0xFF000000;
					} else {
						pixels[i * codeWidth + j] = 0xFFFFFFFF;
					}
				}
			}
			Bitmap bmp = Bitmap.createBitmap(codeWidth, codeHeight,
					Bitmap.Config.ARGB_8888);
			bmp.setPixels(pixels, 0, codeWidth, 0, 0, codeWidth, codeHeight);
			qrImage.setImageBitmap(bmp);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 处理金额
	 */
	private String formatAmount(String amount) {
		String methodReturn = "";
		// Blank, "0.0" and any value parsing to zero give an empty string.
		if (amount.trim().equals("") || amount.trim().equals("0.0") || Double.parseDouble(amount.trim()) == 0)
			return methodReturn;
		double amountDouble = 0;
		try {
			amountDouble = Double.parseDouble(amount);
		} catch (Exception e) {

		}
		// The ".00" pattern drops the leading zero, so "0.5" becomes ".50" and is then fixed to
		// "0.50"; "12.3" becomes "12.30".
		DecimalFormat df = new DecimalFormat(".00");
		methodReturn = df.format(amountDouble);
		if (methodReturn.equals("0") || methodReturn.equals("0.0") || methodReturn.equals("0.00")
				|| methodReturn.equals(".00") || methodReturn.equals(".0"))
			methodReturn = "";
		if (methodReturn.indexOf(".") == 0) {
			methodReturn = methodReturn.replace(".", "0.");
		}
		return methodReturn;
	}

	@Override
	public void onClick(View view) {
		// Debounce: clicks within 650 ms of the last accepted one are refused with a toast;
		// accepted at 1000, refused at 1500, accepted at 1700.
		if (lastClickTime != 0) {
			if (System.currentTimeMillis() - lastClickTime > 650) {
				lastClickTime = System.currentTimeMillis();
			} else {
				Toast.makeText(ShowDimensionalCodeActivity.this, "请不要频繁操作!", Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		switch (view.getId()) {
		
		case R.id.title_iv_rightorder:
			Intent orderIntent = new Intent(this, OrderActivity.class);
			orderIntent.putExtra("type", "dimensionalCode");
			// Request code 1; onActivityResult does not check it and looks only at the result
			// code.
			startActivityForResult(orderIntent, 1);
			break;

		case R.id.submit:	
				finish();
			break;
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result 1 from the order screen is passed up to this screen's caller as result 2, and
		// this screen closes.
		if (resultCode == 1) {
			setResult(2);
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers a failure before the receiver was created in onCreate.
		if (payReceiver != null) {
			unregisterReceiver(payReceiver);
		}
	}
	/**
	 * Receiver for payment result broadcasts
	 */
	class PayResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean paySuccess = intent.getBooleanExtra("pay_success", false);
			String orderId = intent.getStringExtra("order_id");
			String resultMsg = intent.getStringExtra("pay_result");
			// All three must hold; a missing order_id never equals pendingOrderId, and a
			// failed-payment broadcast is dropped.
			if (paySuccess && waitingForPay && pendingOrderId.equals(orderId)) {
				Message msg = handler.obtainMessage(6, resultMsg);
				msg.sendToTarget();
			}
		}
	}

	

}
