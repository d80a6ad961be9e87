/*
 * Helpers shared by the consumption and recharge tests, on top of AppDriver. They add members to
 * the backend seed, read and wait on showing dialogs, and read the newest order from the seed.
 * assertCancelRefusedOnceSwiped makes a cancel fail by putting a trade for the newest order into
 * the card host's batch.
 */
package com.tellavio.mobile.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import standin.pos.PosHost;

/** What the payment tests share: the members and orders of the stand-in, and reading the screens. */
abstract class PaymentScreens extends AppDriver {

	/** A member of the stand-in's state (seed "members"), added for one test so others keep theirs. */
	static JSONObject member(String phone, String balance, String redPacket, String payPassword) throws Exception {
		// The record is keyed by phone. The returned object is the one tests read back after the
		// app has changed balance, red packet or password.
		return putSeedRecord("members", "phone", new JSONObject().put("phone", phone).put("name", "测试")
				.put("balance", balance).put("redPacket", redPacket).put("payPassword", payPassword));
	}

	static JSONObject seedMember(String phone) throws Exception {
		return seedRecord("members", "phone", phone);
	}

	/** Clears the amount with the keypad's delete key. */
	static void clearAmount(Activity a) {
		// One delete press per character, until the field is empty.
		while (text(a, R.id.amountEditText).length() > 0) {
			a.findViewById(R.id.key10View).performClick();
		}
	}

	/** The texts of all showing dialogs. */
	static String dialogText() {
		StringBuilder sb = new StringBuilder();
		// getShownDialogs also keeps dialogs that have since closed, hence the isShowing filter.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				// The separator keeps the texts of different dialogs apart, so a contains check
				// cannot match across two of them.
				sb.append(texts(d)).append(" | ");
			}
		}
		return sb.toString();
	}

	/** Waits for a showing dialog whose texts contain the given text. */
	static boolean waitDialog(String text) {
		return waitFor(() -> dialogText().contains(text), WAIT);
	}

	static boolean visibleIn(int id) {
		Dialog d = lastShowingDialogWith(id);
		return d != null && view(d, id).getVisibility() == View.VISIBLE;
	}

	static int orderCount() {
		try {
			return backend().seed.getJSONArray("orders").length();
		} catch (Exception e) {
			// A seed with no orders array counts as zero orders.
			return 0;
		}
	}

	/** The newest order of the stand-in's store. */
	static JSONObject lastOrder() throws Exception {
		JSONArray orders = backend().seed.getJSONArray("orders");
		// The newest order is the one appended last; this throws when there are none.
		return orders.getJSONObject(orders.length() - 1);
	}

	/**
	 * The newest order, approved at the acquirer as when the terminal took the card but the app never submitted
	 * it: the screen refuses to cancel it.
	 */
	static void assertCancelRefusedOnceSwiped(Activity a) throws Exception {
		JSONObject order = lastOrder();
		// A trade carrying the order's id and total fee goes into the batch of a fixed merchant
		// and terminal, with posHost locked while the batch changes.
		PosHost.Trade t = new PosHost.Trade();
		t.orderId = order.getString("id");
		t.amount = order.getString("totalFee");
		t.referenceNo = "000000900001";
		t.trace = "000901";
		synchronized (posHost) {
			posHost.register("898100054110001", "20269999").batch.add(t);
		}
		tapPastClickGuard(a, R.id.cancelOrder);
		assertTrue(waitDialog("该订单已刷卡,请先完成支付"));
		// A refused cancel leaves the order in status INIT.
		assertEquals("INIT", order.getString("status"));
	}
}
