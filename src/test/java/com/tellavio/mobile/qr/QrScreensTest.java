/*
 * Drives the QR collection screens under Robolectric against the test backend, always starting
 * from a manager logged into S001 with the QR keys cleared. Most tests first call keys, which
 * opens the screen and waits until the batch preference is filled. The scan path chains scan,
 * capture, show and frame: it builds the scanner, starts its preview, feeds it a synthetic NV21
 * frame holding a QR code, and hands the scanner's result intent back to the screen. The other
 * path draws the merchant's code, decodes it and pays it over HTTP. Outcomes are read from
 * dialogs, broadcasts, notifications, the backend's seed and its request log, which polls counts.
 */
package com.tellavio.mobile.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.baidu.android.pushservice.PushManager;
import com.iflytek.cloud.speech.SpeechSynthesizer;
import com.rennelio.pay.zxing.CaptureActivity;
import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.DimensionalCodeActivity;
import com.tellavio.mobile.activity.OldUserActivity;
import com.tellavio.mobile.activity.OrderActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.ShowDimensionalCodeActivity;
import com.tellavio.mobile.activity.WelcomeActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.pos.util.BindUtil;
import com.tellavio.mobile.pos.util.PreferenceUtil;
import com.tellavio.mobile.receiver.MyPushMessageReceiver;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.BackendServer;
import standin.Orders;

/** QR collection (scan the customer's code, show the merchant's), its keys, and the two push receivers. */
@RunWith(RobolectricTestRunner.class)
public class QrScreensTest {
	/**
	 * Payer code that gets paid: scanning it for 12.50 takes the first qrWallets balance from
	 * 500.00 to 487.50.
	 */
	static final String RICH = "286000000000000001";
	/**
	 * Payer code whose scan in anUnpaidScanTimesOut is never paid, so the order ends in the
	 * timeout dialog.
	 */
	static final String POOR = "286000000000000002";
	BackendServer backend;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts with cleared keys, the same wallet balance
		// and no pending pushes.
		backend = login();
	}

	/** The manager logged into S001 through the app's own ApiFacade calls, the QR keys not yet fetched, no push pending. */
	static BackendServer login() throws Exception {
		AppDriver.loginAsManager("S001");
		BackendServer backend = AppDriver.backend;
		// Clearing these four keys makes the screen fetch them again; keys() and the first test
		// then treat a non-empty batch as the sign that the fetch is done.
		for (String key : new String[] { "submitIp", "desKey", "batch", "serialNumber" }) {
			PreferenceUtil.remove(key);
		}
		// Resets the first wallet to 500.00 so the 487.50 expected after a 12.50 collection holds
		// whatever earlier tests spent.
		backend.seed.getJSONArray("qrWallets").getJSONObject(0).put("balance", "500.00");
		backend.seed.remove("pushes");
		return backend;
	}

	@Test
	public void keysAreFetchedWhenTheScreenOpens() throws Exception {
		// setup() runs the screen through onCreate to onResume, and that start is what sends the
		// key request.
		Robolectric.buildActivity(DimensionalCodeActivity.class).setup();
		assertTrue(AppDriver.waitForAdvancingClock(() -> !PreferenceUtil.getString("batch").equals(""), 10000, 100));
		JSONObject shop = backend.seed.getJSONArray("shops").getJSONObject(0);
		assertEquals(ApiFacade.remark, PreferenceUtil.getString("submitIp"));
		assertEquals(backend.baseUrl, "http://" + ApiFacade.remark + "/");
		// The batch is the shop's qrBatch padded to six digits, e.g. 7 becomes "000007".
		assertEquals(String.format("%06d", shop.getInt("qrBatch")), PreferenceUtil.getString("batch"));
		assertEquals(shop.getString("desKey"), ApiFacade.avatarUrl);
		// Both the in-memory counter and the stored serialNumber start at 1 after a fresh fetch.
		assertEquals(1, ApiFacade.pageSize);
		assertEquals(1, PreferenceUtil.getInt("serialNumber"));
	}

	@Test
	public void scanningTheCustomersCodeCollects() throws Exception {
		DimensionalCodeActivity a = keys();
		// An amount of 0 is refused before any scan starts.
		AppDriver.pressKeys(a, "0");
		AppDriver.tapPastClickGuard(a, R.id.ok);
		assertEquals("输入的消费金额要大于零!", AppDriver.toast());
		AppDriver.pressKeys(a, "12.5");
		// A plain click right after the previous one hits the screen's click guard and shows the
		// "too frequent" toast, which is why tapPastClickGuard is used for the real tap below.
		a.findViewById(R.id.ok).performClick();
		assertEquals("请不要频繁操作!", AppDriver.toast());
		AppDriver.tapPastClickGuard(a, R.id.ok);
		// The screen starts the scanner for a result; that intent is captured so its result can be
		// fed back.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		Intent result = scan(intent, RICH);
		// Replays the scanner's result with the same request code 10002 that scan() checks the
		// scanner returned.
		shadowOf(a).receiveResult(intent, 10002, result);
		String orderId = result.getStringExtra("orderId");
		assertTrue(AppDriver.waitForAdvancingClock(() -> dialogText().contains("订单号"), 10000, 100));
		// The typed 12.5 is shown with two decimals in the success message.
		assertEquals("您成功收款12.50元，订单号：" + orderId, dialogText());
		JSONObject order = Orders.find(backend.seed, orderId);
		assertEquals("SUCCESS", order.getString("status"));
		assertEquals("487.50", backend.seed.getJSONArray("qrWallets").getJSONObject(0).getString("balance"));
		// A successful collection also leaves the shop's desKey in preferences.
		assertEquals(backend.seed.getJSONArray("shops").getJSONObject(0).getString("desKey"),
				PreferenceUtil.getString("desKey"));
	}

	@Test
	public void anUnpaidScanTimesOut() throws Exception {
		DimensionalCodeActivity a = keys();
		AppDriver.pressKeys(a, "30");
		AppDriver.tapPastClickGuard(a, R.id.ok);
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		Intent result = scan(intent, POOR);
		shadowOf(a).receiveResult(intent, 10002, result);
		// Waits until the screen has started polling order/payStatus, so the broadcast below
		// arrives mid-wait.
		assertTrue(AppDriver.waitForAdvancingClock(() -> polls() > 0, 10000, 100));
		// A paid result sent from another package's context does not end the wait: the timeout
		// dialog still follows.
		otherApp().sendBroadcast(payResult(result.getStringExtra("orderId")));
		// Allows up to 20 s in 1 s steps for the screen to give up and show the timeout dialog.
		assertTrue(AppDriver.waitForAdvancingClock(() -> AppDriver.texts(ShadowDialog.getLatestDialog()).contains("订单支付超时"), 20000, 1000));
		int polled = polls();
		// After the timeout the polling stops: at most one more payStatus request may appear
		// within the next 3 s.
		assertFalse(AppDriver.waitForAdvancingClock(() -> polls() > polled + 1, 3000, 500));
	}

	@Test
	public void showingTheMerchantsCodeCollectsWhenThePushArrives() throws Exception {
		// the push set-up the home screen makes
		Context home = RuntimeEnvironment.getApplication();
		// Registers push and the tag as the home screen does, so the backend can push the result
		// to this device.
		PushManager.startWork(home, 0, BindUtil.readMetaData(home, "api_key"));
		PushManager.setTags(home, Collections.singletonList(ApiFacade.operatorId));
		// With login_app true the notification opens OrderActivity; it is removed later to check
		// the logged-out route.
		PreferenceUtil.putValue("login_app", true);
		DimensionalCodeActivity a = keys();
		RadioGroup group = (RadioGroup) a.findViewById(R.id.rg_pay);
		// The second radio button selects showing the merchant's code instead of scanning the
		// customer's.
		group.check(group.getChildAt(1).getId());
		AppDriver.pressKeys(a, "8.8");
		AppDriver.tapPastClickGuard(a, R.id.ok);
		ShowDimensionalCodeActivity show = (ShowDimensionalCodeActivity) AppDriver.next(a, AppDriver.WAIT);
		// The window focus is given by hand; the code image is read only after the screen has been
		// told it has focus.
		show.onWindowFocusChanged(true);
		String url = AppDriver.decodeQrCode(((BitmapDrawable) ((ImageView) show.findViewById(R.id.showImage)).getDrawable()).getBitmap());
		// The decoded code is a pay URL on the same host as submitIp, under /pay/n/.
		assertTrue(url, url.startsWith("http://" + ApiFacade.remark + "/pay/n/"));
		assertTrue(show.getFileStreamPath("dimensional.txt").exists());
		// A paid result for the pending order, but sent from another package, must not close the
		// screen's wait: the dialog stays empty after idling.
		otherApp().sendBroadcast(payResult((String) AppDriver.getField(ShowDimensionalCodeActivity.class, show, "pendingOrderId")));
		AppDriver.idle();
		assertEquals("", dialogText());
		// Paying the URL as RICH is what makes the backend complete the order and send the push.
		JSONObject paid = AppDriver.httpGetJson(url + "?payer=" + RICH);
		assertTrue(paid.toString(), paid.getBoolean("success"));
		String orderId = paid.getString("data");
		assertTrue(AppDriver.waitForAdvancingClock(() -> dialogText().contains(orderId), 10000, 100));
		assertEquals("您成功收款8.80元，订单号：" + orderId, dialogText());
		// The app reports back that the push arrived; the backend log entry carries the order id.
		assertTrue(AppDriver.waitForAdvancingClock(() -> backend.log.indexOf("push/received {\"orderId\":\"" + orderId) >= 0, 10000, 100));

		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// The last notification posted is the one for this order.
		Notification n = shown.get(shown.size() - 1);
		n.contentIntent.send();
		Intent started = nextStarted();
		assertEquals(OrderActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(orderId, started.getStringExtra("order_id"));
		// Without login_app, the same notification sends the user to OldUserActivity, which is
		// told to continue to the order.
		PreferenceUtil.remove("login_app");
		n.contentIntent.send();
		started = nextStarted();
		assertEquals(OldUserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("login_to_order", started.getStringExtra("login_to"));
		assertEquals(orderId, started.getStringExtra("order_id"));
	}

	@Test
	public void jpushNotificationsAreSpokenAndOpenTheOrders() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The broadcast is limited to the app's package so only its own JPush receiver gets it.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_ALERT, "收款到账12.50元").putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 3));
		// The receiver speaks the alert text; the synthesizer records the last text it was given.
		assertTrue(AppDriver.waitForAdvancingClock(() -> "收款到账12.50元".equals(SpeechSynthesizer.getLastText()), AppDriver.WAIT, 500));
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_ALERT, "收款到账12.50元").putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 3);
		app.sendBroadcast(opened);
		assertEquals(OrderActivity.class.getName(), nextStarted().getComponent().getClassName());
		// With an empty cashierNo the same opened notification goes to WelcomeActivity instead of
		// the orders.
		ApiFacade.cashierNo = "";
		app.sendBroadcast(opened);
		assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void failedTagsAreAskedForAgainAFewTimes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// One normal setTags call first; its log lines are cleared below so only the retries are
		// counted.
		PushManager.setTags(app, Collections.singletonList(ApiFacade.operatorId));
		AppDriver.idle();
		ShadowLog.clear();
		MyPushMessageReceiver receiver = new MyPushMessageReceiver();
		for (int i = 0; i < 5; i++) { // the push service refusing each request
			// The receiver is called directly with error code 30607 five times in a row.
			receiver.onSetTags(app, 30607, null, Collections.singletonList(ApiFacade.operatorId), null);
		}
		// Five refusals give only three new setTags log lines, so the receiver stops asking again
		// after three tries.
		assertEquals(3, ShadowLog.getLogsForTag("PushManager").stream().filter(l -> l.msg.startsWith("setTags")).count());
	}

	/** Another app on the device (a package of its own). */
	static Context otherApp() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		Context app = RuntimeEnvironment.getApplication();
		// The package is installed first so createPackageContext can find it.
		shadowOf(app.getPackageManager()).installPackage(other);
		return app.createPackageContext(other.packageName, 0);
	}

	/** The pay result broadcast as the push receiver sends it for a paid order. */
	static Intent payResult(String orderId) {
		return new Intent("com.tellavio.mobile.activity.payreceiver").putExtra("pay_success", true)
				.putExtra("order_id", orderId).putExtra("pay_result", "您成功收款");
	}

	/** The next activity the app starts (from a notification or a broadcast), once it has started it. */
	static Intent nextStarted() {
		// A one-element array lets the lambda store the intent it found, since lambdas cannot
		// assign local variables.
		Intent[] started = new Intent[1];
		assertTrue(AppDriver.waitForAdvancingClock(
				() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
				AppDriver.WAIT, 100));
		return started[0];
	}

	/** The QR screen once its keys are in. */
	static DimensionalCodeActivity keys() {
		DimensionalCodeActivity a = Robolectric.buildActivity(DimensionalCodeActivity.class).setup().get();
		assertTrue(AppDriver.waitForAdvancingClock(() -> !PreferenceUtil.getString("batch").equals(""), 10000, 100));
		return a;
	}

	/** The scanner as started: the camera's preview frame shows the customer's code; returns its result. */
	static Intent scan(Intent intent, String code) throws Exception {
		CaptureActivity c = capture(intent);
		show(c, code);
		// The scanner finishes itself once it has decoded the frame.
		assertTrue(AppDriver.waitFor(() -> c.isFinishing(), AppDriver.WAIT));
		assertEquals(10002, shadowOf(c).getResultCode());
		return shadowOf(c).getResultIntent();
	}

	/** The scanner with its camera preview running. */
	static CaptureActivity capture(Intent intent) {
		CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		// The scanner's preview surface is the first child of its content view.
		SurfaceView surface = (SurfaceView) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric's fake holder does not call its callbacks itself; calling surfaceCreated on
		// each lets the scanner open the camera and start the preview.
		for (SurfaceHolder.Callback cb : ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
		}
		return c;
	}

	/** Hands the camera's preview callback a frame showing the QR code of this text (none if null). */
	static void show(CaptureActivity c, String code) throws Exception {
		// The frame must match the camera's preview size, so it is built from the scanner's own
		// camera parameters.
		Camera camera = (Camera) AppDriver.getField(CaptureActivity.class, c, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
	}

	/** A camera preview frame (NV21) showing the QR code of this text. */
	static byte[] frame(String text, int width, int height) throws Exception {
		int side = Math.min(width, height);
		// A null text gives an all-white square with no code in it; otherwise the QR matrix is
		// side by side.
		BitMatrix m = text == null ? new BitMatrix(side) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] yuv = new byte[width * height * 3 / 2];
		// 128 leaves the chroma neutral; every luma byte is overwritten below.
		java.util.Arrays.fill(yuv, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The square is centred horizontally: for 640x480, side is 480 and the offset is
				// 80, so x 80 to 559 map to matrix columns 0 to 479.
				int mx = x - (width - side) / 2;
				// Pixels outside the square, including rows at or below side when the frame is
				// taller than wide, are white.
				boolean black = mx >= 0 && mx < side && y < side && m.get(mx, y);
				yuv[y * width + x] = (byte) (black ? 0 : 255);
			}
		}
		return yuv;
	}

	int polls() {
		int n = 0;
		// Counts every occurrence of order/payStatus in the log, searching again from one past
		// each match.
		for (int i = backend.log.indexOf("order/payStatus"); i >= 0; i = backend.log.indexOf("order/payStatus", i + 1)) {
			n++;
		}
		return n;
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns an empty string when there is no dialog or it has no tv_content, so callers can
		// call contains() before any dialog shows.
		return d == null || AppDriver.view(d, R.id.tv_content) == null ? "" : AppDriver.text(d, R.id.tv_content);
	}
}
