package com.tellavio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellavio.mobile.activity.BuyModulesActivity;
import com.tellavio.mobile.activity.FAQActivity;
import com.baidu.android.pushservice.PushManager;
import com.tellavio.mobile.api.ApiClient;
import com.tellavio.mobile.pos.util.PosConstants;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.BackendServer;
import standin.PaymentCalls;
import standin.pos.PosHost;
import standin.pos.Tms;
import standin.Orders;
import standin.QrCalls;

/** Drives the app under Robolectric against the stand-in servers, as a user would. */
public class AppDriver {
	public static BackendServer backend;
	public static PosHost posHost;
	public static Tms tms;

	public static BackendServer backend() throws Exception {
		if (backend == null) {
			backend = new BackendServer();
			ApiClient.baseUrl = backend.start();
			PosConstants.hostAddress = "127.0.0.1";
			posHost = new PosHost();
			PosConstants.hostPort = posHost.start();
			Orders.voidedAtHost = ref -> {
				synchronized (posHost) {
					return posHost.terminals.values().stream()
							.anyMatch(a -> a.batch.stream().anyMatch(t -> t.voided && ref.equals(t.referenceNo)));
				}
			};
			PaymentCalls.saleAtHost = orderId -> {
				synchronized (posHost) {
					return posHost.terminals.values().stream().flatMap(a -> a.batch.stream())
							.filter(t -> !t.voided && orderId.equals(t.orderId)).findFirst()
							.map(t -> new String[] { t.referenceNo, t.trace }).orElse(null);
				}
			};
			tms = new Tms(posHost);
			PosConstants.tmsPort = tms.start();
			PushManager.server = QrCalls.pushAddress;
			BuyModulesActivity.mallHost = ApiClient.baseUrl;
			FAQActivity.faqHost = ApiClient.baseUrl + "file/";
		}
		return backend;
	}

	/** Runs the main looper (the app's handlers) until the condition holds or the time is up. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits for the activity to start another one and brings that one up with its intent. */
	public static Activity next(Activity from, long millis) throws Exception {
		Intent[] started = new Intent[1];
		if (!waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, millis)) {
			return null;
		}
		Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, started[0]);
		return c.setup().get();
	}

	/** The visible texts of a screen, top to bottom. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
