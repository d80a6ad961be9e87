/*
 * Test toolkit that starts the BackendServer, PosHost and Tms servers once per JVM, points the
 * app's static addresses at them, and lets tests act on screens and read back what they show.
 * Waiting pumps Robolectric's main looper in 20 ms rounds until a condition holds, since app work
 * ends in handlers on that looper while network calls run on real threads. Static state such as
 * backend, posHost, tms, ApiClient.baseUrl and ApiFacade.token is shared by every test in the JVM;
 * the while… helpers change it only for one action and put it back in finally.
 */
package com.tellavio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.tellavio.mobile.activity.BuyModulesActivity;
import com.tellavio.mobile.activity.FAQActivity;
import com.baidu.android.pushservice.PushManager;
import com.tellavio.mobile.api.ApiClient;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.domain.VersionInfo;
import com.tellavio.mobile.pos.util.PosConstants;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;
import standin.PaymentCalls;
import standin.pos.PosHost;
import standin.pos.Tms;
import standin.Orders;
import standin.QrCalls;

/** Drives the app under Robolectric against the stand-in servers, as a user would. */
public class AppDriver {
	/** How long the tests wait for the app and the stand-ins (ms). */
	public static final long WAIT = 10000;
	public static final String MANAGER_PHONE = "13800000001";
	public static final String MANAGER_PASSWORD = "123456";
	public static BackendServer backend;
	/**
	 * Wall-clock time of the last guarded tap; 0 until the first, so the first one never waits.
	 */
	private static long lastGuardedTap;
	public static PosHost posHost;
	public static Tms tms;

	public static BackendServer backend() throws Exception {
		// Only the first call starts the servers; later calls reuse them, and the addresses set
		// here hold for all later tests.
		if (backend == null) {
			backend = new BackendServer();
			ApiClient.baseUrl = backend.start();
			PosConstants.hostAddress = "127.0.0.1";
			posHost = new PosHost();
			PosConstants.hostPort = posHost.start();
			// Lets Orders ask whether any terminal's batch holds a voided transaction with this
			// reference number, read under posHost's monitor.
			Orders.voidedAtHost = ref -> {
				synchronized (posHost) {
					return posHost.terminals.values().stream()
							.anyMatch(a -> a.batch.stream().anyMatch(t -> t.voided && ref.equals(t.referenceNo)));
				}
			};
			// Reference number and trace of the first non-voided transaction for the order, or
			// null when the host has none.
			PaymentCalls.saleAtHost = orderId -> {
				synchronized (posHost) {
					return posHost.terminals.values().stream().flatMap(a -> a.batch.stream())
							.filter(t -> !t.voided && orderId.equals(t.orderId)).findFirst()
							.map(t -> new String[] { t.referenceNo, t.trace }).orElse(null);
				}
			};
			tms = new Tms(posHost);
			PosConstants.tmsPort = tms.start();
			// The remaining static addresses also go to the local servers: push to QrCalls'
			// address, mall and FAQ pages to the backend, FAQ files under file/.
			PushManager.server = QrCalls.pushAddress;
			BuyModulesActivity.mallHost = ApiClient.baseUrl;
			FAQActivity.faqHost = ApiClient.baseUrl + "file/";
		}
		return backend;
	}

	/** Runs the main looper (the app's handlers) until the condition holds or the time is up. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		return runLooperUntil(condition, millis, AppDriver::idle);
	}

	/** Runs the app's handlers, their clock moving on a step each 20 ms, while its threads work (up to realMillis). */
	public static boolean waitForAdvancingClock(BooleanSupplier condition, long realMillis, long clockStepMillis) {
		// idleFor moves the looper clock a whole step per round, so delays pass faster than real
		// time: with a 1000 ms step, a 5 s postDelayed runs after five rounds, about 100 ms of
		// real time.
		return runLooperUntil(condition, realMillis,
				() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMillis)));
	}

	private static boolean runLooperUntil(BooleanSupplier condition, long millis, Runnable runLooper) {
		// The deadline is wall-clock time, so time spent inside the looper counts toward it.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The looper runs before every check, so even with millis 0 due work runs and the
			// condition is tested once.
			runLooper.run();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}

	/** Waits, without running the app's handlers, until a worker has queued message what on the handler. */
	public static boolean queued(Handler handler, int what) throws Exception {
		// The looper is not run, so the message stays queued for the test to inspect or run
		// itself.
		long end = System.currentTimeMillis() + WAIT;
		while (!handler.hasMessages(what)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	/** Runs what the app's handlers have due now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity to start another one and brings that one up with its intent. */
	public static Activity next(Activity from, long millis) throws Exception {
		Intent[] started = new Intent[1];
		// getNextStartedActivity hands each started intent out once; the array carries it out of
		// the lambda.
		if (!waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, millis)) {
			return null;
		}
		// Needs an intent with an explicit component; an implicit one has none and fails here.
		Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, started[0]);
		// setup takes the new activity through create, start and resume.
		return c.setup().get();
	}

	/** What the action returns, run while the app's backend address leads nowhere. */
	public static <T> T whileBackendUnreachable(Callable<T> action) throws Exception {
		String reachable = ApiClient.baseUrl;
		ApiClient.baseUrl = "http://127.0.0.1:1/cashier/";
		try {
			// The old address comes back in finally even when the action throws, so later tests
			// reach the backend.
			return action.call();
		} finally {
			ApiClient.baseUrl = reachable;
		}
	}

	/** What the action returns while the app holds no session and the backend opens none (session calls return null). */
	public static <T> T whileNoSessionOpens(Callable<T> action) throws Exception {
		String token = ApiFacade.token;
		// Registers a throwing handler for consult in backend.plains, so no consult can open a
		// session; uses the backend field, so backend() must already have run.
		backend.plains.put("consult", (query, body) -> {
			throw new Exception("no session");
		});
		// Clearing the token drops the session the app holds.
		ApiFacade.token = "";
		try {
			return action.call();
		} finally {
			backend.plains.remove("consult");
			ApiFacade.token = token;
		}
	}

	/** Points the POS preferences at this test's application (the screens set them only when there are none). */
	public static void usePosPreferencesOfThisTest() {
		// Mode 0 is MODE_PRIVATE.
		PosConstants.preferences = RuntimeEnvironment.getApplication()
				.getSharedPreferences(PosConstants.prefFileName, 0);
	}

	/** The consult the app makes at start (WelcomeActivity) before any login. */
	public static ApiResponse consult() {
		return ApiFacade.consult(RuntimeEnvironment.getApplication(), new VersionInfo());
	}

	/**
	 * Consults and logs in through the app's own ApiFacade calls, as LoginActivity does: the account, then, for an
	 * account of several shops, the shop shopNo; the first terminal number of the reply becomes the merchant number.
	 */
	public static ApiResponse login(String phone, String password, String shopNo) throws Exception {
		backend();
		consult();
		List<ShopInfo> shops = new ArrayList<ShopInfo>();
		List<String> posNumbers = new ArrayList<String>();
		// shops and posNumbers are filled by the calls.
		ApiResponse response = ApiFacade.login(phone, password, shops, "", posNumbers);
		// Only an account with several shops fills shops, so only then does loginShop run; a
		// single-shop account ignores shopNo.
		if (response != null && response.isSuccess() && !shops.isEmpty()) {
			response = ApiFacade.loginShop(phone, "", shopNo, posNumbers);
		}
		if (response != null && response.isSuccess() && !posNumbers.isEmpty()) {
			ApiFacade.merchantNo = posNumbers.get(0);
		}
		// Runs whatever the outcome, storing whatever operatorId holds; commit writes
		// synchronously, so the next screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(ApiFacade.prefsName, 0).edit()
				.putString(ApiFacade.shopNoKey, ApiFacade.operatorId).commit();
		return response;
	}

	/** The seed's manager logged into the shop, as LoginActivity does it. */
	public static ApiResponse loginAsManager(String shopNo) throws Exception {
		return login(MANAGER_PHONE, MANAGER_PASSWORD, shopNo);
	}

	/** The record of the stand-in's state (seed key) whose field has the value, or null. */
	public static JSONObject seedRecord(String key, String field, String value) throws Exception {
		// Returns the first match; optString gives "" for a missing field, so value "" matches
		// records that lack it.
		JSONArray records = backend().seed.getJSONArray(key);
		for (int i = 0; i < records.length(); i++) {
			if (records.getJSONObject(i).optString(field).equals(value)) {
				return records.getJSONObject(i);
			}
		}
		return null;
	}

	/** Adds the record to the stand-in's state (seed key) in place of one with the same field value. */
	public static JSONObject putSeedRecord(String key, String field, JSONObject record) throws Exception {
		// Only the first record with the same field value goes, and the new one is appended at the
		// end, so order changes.
		JSONArray records = backend().seed.getJSONArray(key);
		for (int i = 0; i < records.length(); i++) {
			if (records.getJSONObject(i).optString(field).equals(record.optString(field))) {
				records.remove(i);
				break;
			}
		}
		records.put(record);
		return record;
	}

	/** Group 1 of the last match of the pattern in the stand-in's log, or null. */
	public static String lastLogged(String regex) {
		// The pattern must have a group 1, or group throws.
		Matcher m = Pattern.compile(regex).matcher(backend.log);
		String last = null;
		while (m.find()) {
			last = m.group(1);
		}
		return last;
	}

	/** The text of the latest toast ("null" before any). */
	public static String toast() {
		// String.valueOf turns a missing toast into "null".
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	public static boolean waitToast(String text) {
		// The toast must equal the text exactly.
		return waitFor(() -> text.equals(toast()), WAIT);
	}

	/** The dialog shown last, if it still shows; else null. */
	public static Dialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed latest dialog gives null, even while older dialogs still show.
		return d != null && d.isShowing() ? d : null;
	}

	/** The dialog shown last among those still showing. */
	public static Dialog lastShowingDialog() {
		return lastShowingDialogWith(0);
	}

	/** The dialog shown last among those still showing that hold a view of this id (0: any). */
	public static Dialog lastShowingDialogWith(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first, so the latest matching dialog wins.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && (id == 0 || d.getWindow().findViewById(id) != null)) {
				return d;
			}
		}
		return null;
	}

	public static View view(Dialog d, int id) {
		return d.getWindow().findViewById(id);
	}

	/** Taps the view of this id in the last showing dialog that holds one (dialog buttons take every tap). */
	public static void tapInDialog(int id) {
		// Fails with a NullPointerException when no showing dialog holds the id.
		tap(view(lastShowingDialogWith(id), id));
	}

	/** Sets the open date picker (the latest dialog) to the day (month 1 to 12) and confirms it. */
	public static void pickDate(int year, int month, int day) {
		DatePickerDialog d = (DatePickerDialog) latestDialog();
		// DatePicker months count from 0: month 3 (March) becomes 2.
		d.updateDate(year, month - 1, day);
		// The positive button fires the screen's date listener; idle runs what it posts.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	public static void tap(View v) {
		v.performClick();
		// idle runs what the click posted, so its results show before the next call.
		idle();
	}

	public static void tap(Activity a, int id) {
		tap(a.findViewById(id));
	}

	/** A tap as the user makes it on screens that drop taps following the last one within 650 ms. */
	public static void tapPastClickGuard(View v) {
		// 700 ms clears the 650 ms guard with 50 ms to spare: a tap 200 ms after the last waits
		// 500 ms.
		long wait = lastGuardedTap + 700 - System.currentTimeMillis();
		if (wait > 0) {
			// A never-true condition just pumps the looper for the whole wait instead of sleeping.
			waitFor(() -> false, wait);
		}
		v.performClick();
		// Stamped after the click, as the screen's guard counts from the tap it accepted.
		lastGuardedTap = System.currentTimeMillis();
		idle();
	}

	public static void tapPastClickGuard(Activity a, int id) {
		tapPastClickGuard(a.findViewById(id));
	}

	/** Presses the screen's own keypad keys: digits and "." (key10). */
	public static void pressKeys(Activity a, String keys) {
		for (char c : keys.toCharArray()) {
			// '.' maps to key10 and digits to key0 to key9 by name; any other character has no key
			// of that name.
			View key = a.findViewById(c == '.' ? com.tellavio.mobile.activity.R.id.key10
					: a.getResources().getIdentifier("key" + c, "id", a.getPackageName()));
			// No idle between keys, unlike tap.
			key.performClick();
		}
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	public static String text(Dialog d, int id) {
		return text(view(d, id));
	}

	public static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The visible texts of a dialog ("" for none). */
	public static String texts(Dialog d) {
		return d == null ? "" : texts(d.getWindow().getDecorView());
	}

	/** The visible texts of a screen, top to bottom. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		// trim drops only the trailing space, so two texts give "一号店 | 二号店 |".
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		// An invisible or gone view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so their labels count; empty texts are skipped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The text of the QR code the bitmap shows. */
	public static String decodeQrCode(Bitmap b) throws Exception {
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		// Row-major ARGB ints, with the bitmap width as stride.
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// PURE_BARCODE tells the reader the image holds only the code, as a generated bitmap does.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))),
				Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	public static byte[] httpGet(String url) throws Exception {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	public static JSONObject httpGetJson(String url) throws Exception {
		return new JSONObject(new String(httpGet(url), StandardCharsets.UTF_8));
	}

	/** Reads a private field of the target (null: a static field of the owner). */
	public static Object getField(Class<?> owner, Object target, String name) throws Exception {
		// getDeclaredField looks only at owner, not its superclasses, which is why the owner is
		// given.
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Sets a private field of the target (null: a static field of the owner). */
	public static void setField(Class<?> owner, Object target, String name, Object value) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
