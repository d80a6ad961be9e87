/*
 * Tests card orders on the orders screen while the POS terminal is connected and signed in. A
 * refund has the terminal void the sale, after which the server refunds the order and a receipt
 * prints. A reprint shows the card fields stored on the order, and cancelling an order swiped at
 * the terminal completes it. A refund the server keeps refusing ends in an offer to resubmit.
 * saleAtHost puts an approved trade in the host's batch for this terminal and ties it to the
 * order's id, which lets the void find it. The tests watch the order's JSON fields change as the
 * server handles the app's calls.
 */
package com.tellavio.mobile.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.OrderActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.pos.PosRun;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;
import standin.pos.PosHost;
import standin.pos.PosTerminal;

/** A card order's refund (the server asks for the terminal's void, 7012, then refunds and the receipt is printed) and reprint. */
@RunWith(RobolectricTestRunner.class)
public class OrderCardRefundTest extends OrderScreens {
	/**
	 * This card number is used for every host sale and for the card inserted at the terminal.
	 */
	static final String CARD = "6222020000000000008";
	PosTerminal terminal;

	@Before
	public void start() throws Exception {
		login();
		terminal = PosRun.terminal();
	}

	/** The orders screen, connected and signed in at the terminal. */
	OrderActivity signedIn() {
		OrderActivity oa = Robolectric.buildActivity(OrderActivity.class).setup().get();
		// The test fails at once if the screen cannot connect to and sign in at the terminal.
		assertTrue(PosRun.connectAndSignIn(oa, terminal));
		return oa;
	}

	/** A card sale of the order the terminal's acquirer approved. */
	PosHost.Trade saleAtHost(JSONObject order, String trace, String amount, String referenceNo) throws Exception {
		PosHost.Trade sale = new PosHost.Trade();
		sale.trace = trace;
		sale.amount = amount;
		sale.card = CARD;
		sale.orderId = order.getString("id");
		sale.referenceNo = referenceNo;
		// amount is given in cents, padded to twelve digits, so "000000008800" is 88.00.
		AppDriver.posHost.account(terminal.merchantNo, terminal.terminalNo).batch.add(sale);
		return sale;
	}

	@Test
	public void refundACardOrderThroughTheTerminal() throws Exception {
		OrderActivity oa = signedIn();
		// a card sale as the payment screens leave it: approved at the host, its voucher and reference kept
		JSONObject paid = order("SALES", "BANKCARD", "SUCCESS", "88.00", 1).put("bankName", "88.00");
		PosHost.Trade sale = saleAtHost(paid, "000012", "000000008800", "100000000012");
		// orderNo and memo hold the sale's trace number and reference number, which the refund
		// path needs.
		paid.put("orderNo", sale.trace).put("memo", sale.referenceNo);
		filter(oa, R.id.layout_filter_day, R.id.layout_today);// reloads the list
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(paid)), WAIT));

		tapRow(oa, 0);
		assertTrue(waitDialogWith(R.id.btn_refund));
		tapInDialog(R.id.btn_refund);
		assertTrue(waitDialogWith(R.id.edit_login_pwd));
		// Before the card is inserted and the password is entered, the order is still unrefunded.
		assertEquals("SUCCESS", paid.getString("status"));
		terminal.insertCard(CARD, "3012", CARD + "=30121010000");
		password("123456");
		// The order turns to REFUND only after the terminal has voided the sale, and a receipt
		// with the amount and the order id follows.
		assertTrue(AppDriver.waitFor(() -> sale.voided, WAIT));
		assertTrue(AppDriver.waitFor(() -> "REFUND".equals(paid.optString("status")), WAIT));
		assertTrue(AppDriver.waitFor(() -> terminal.lastReceipt() != null, WAIT));
		assertTrue(terminal.lastReceipt().toString().contains("88.00"));
		assertTrue(terminal.lastReceipt().toString().contains(paid.getString("id")));
		// The order is marked printed only after the receipt has been produced.
		assertTrue(AppDriver.waitFor(() -> paid.optBoolean("printed"), WAIT));
	}

	@Test
	public void reprintACardOrderWithItsOwnCardDataAndTheOperator() throws Exception {
		OrderActivity oa = signedIn();
		JSONObject paid = order("SALES", "BANKCARD", "SUCCESS", "36.60", 60).put("bankName", "36.60");
		// The reprint must show these ticket fields, rather than anything read at the terminal,
		// together with the operator's name.
		paid.getJSONObject("ticket").put("trxType", "BANKCARD").put("cardNo", "622202******0008")
				.put("referenceNo", "100000000031").put("voucherNo", "000031").put("tradeTime", "2026-01-02 10:20:30");
		filter(oa, R.id.layout_filter_day, R.id.layout_today);// reloads the list
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(paid)), WAIT));

		tapRow(oa, 0);
		assertTrue(waitDialogWith(R.id.btn_cancel));
		// In this dialog btn_cancel leads to the reprint, and confirmPrint accepts the print
		// prompt.
		tapInDialog(R.id.btn_cancel);
		confirmPrint();
		assertTrue(AppDriver.waitFor(() -> terminal.lastReceipt() != null, WAIT));
		List<String> receipt = terminal.lastReceipt();
		assertTrue(receipt.toString(), receipt.containsAll(Arrays.asList("王经理", "622202******0008",
				"100000000031", "000031", "36.60", "\n2026-01-02 10:20:30")));
		assertTrue(AppDriver.waitFor(() -> paid.optBoolean("printed"), WAIT));
	}

	@Test
	public void cancellingAnOrderSwipedAtTheTerminalCompletesItInstead() throws Exception {
		OrderActivity oa = signedIn();
		JSONObject member = backend.seed.getJSONArray("members").getJSONObject(0);
		BigDecimal balance = new BigDecimal(member.getString("balance"));
		// The CARDLOAD order is still INIT but already has an approved host sale, so the cancel
		// button asks for confirmation instead of refunding.
		JSONObject load = order("CARDLOAD", "", "INIT", "50.00", 1).put("due", "50.00")
				.put("customerPhone", member.getString("phone"));
		PosHost.Trade sale = saleAtHost(load, "000021", "000000005000", "100000000021");
		filter(oa, R.id.layout_filter_status, R.id.layout_status_init);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(load)), WAIT));

		tapRow(oa, 0);
		assertTrue(waitDialogWith(R.id.btn_refund));
		tapInDialog(R.id.btn_refund);
		assertTrue(waitDialogWith(R.id.checkPrompt));
		// the completion reloads the list (resetList), which the screen skips within a second of its last reload
		assertTrue(waitPastReloadGuard(oa));
		tap(view(lastShowingDialogWith(R.id.checkPrompt), R.id.btn_ok));
		// the stand-in marks the order paid before it credits the member: read both once the app has the reply
		// (the detail of the completed order shows after the reply's list reload)
		boolean detail = waitDetailStatus("支付成功");
		// (showDetailAfterReload still true here: the list reloaded before the app set its flag to show the detail after it)
		assertTrue("no detail of the completed order; status=" + load.optString("status") + ", showDetailAfterReload="
				+ getField(OrderActivity.class, oa, "showDetailAfterReload") + ", rows=" + rows(oa) + ", last dialog: "
				+ texts(lastShowingDialog()), detail);
		// The order becomes SUCCESS and the member's balance grows by the loaded amount, for
		// example from 100.00 to 150.00.
		assertEquals("SUCCESS", load.getString("status"));
		assertEquals(balance.add(new BigDecimal("50.00")).toString(), member.getString("balance"));
	}

	@Test
	public void aRefundTheServerRefusesThreeTimesOffersTheRefundAgain() throws Exception {
		OrderActivity oa = signedIn();
		JSONObject paid = order("SALES", "BANKCARD", "SUCCESS", "88.00", 1).put("bankName", "88.00");
		PosHost.Trade sale = saleAtHost(paid, "000013", "000000008800", "100000000013");
		paid.put("orderNo", sale.trace).put("memo", sale.referenceNo);
		// once the terminal has voided the sale, the server no longer knows the order
		AtomicInteger refused = new AtomicInteger();
		BackendServer.Call refund = backend.calls.get("order/refund");
		// The wrapping handler passes refunds to the original handler until the sale is voided.
		// After that it answers code 7010, so every refund after the void fails.
		backend.calls.put("order/refund", (req, s) -> {
			if (!sale.voided) {
				return refund.answer(req, s);
			}
			refused.incrementAndGet();
			return BackendServer.fail("7010", "订单不存在");
		});
		try {
			// The log length is kept, so the final check reads only the calls made during this
			// test.
			int logged = backend.log.length();
			filter(oa, R.id.layout_filter_day, R.id.layout_today);// reloads the list
			assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(paid)), WAIT));
			tapRow(oa, 0);
			assertTrue(waitDialogWith(R.id.btn_refund));
			tapInDialog(R.id.btn_refund);
			terminal.insertCard(CARD, "3012", CARD + "=30121010000");
			password("123456");
			assertTrue(AppDriver.waitFor(() -> messageDialog("退款提交失败，是否重新提交？") != null, WAIT));
			assertEquals(4, refused.get());// the first refusal and three retries
			tap(view(messageDialog("退款提交失败，是否重新提交？"), R.id.btn_ok));
			// Confirming the question starts another four attempts, eight in all, after which the
			// same question appears again.
			assertTrue(AppDriver.waitFor(() -> refused.get() == 8 && messageDialog("退款提交失败，是否重新提交？") != null, WAIT));
			// The repeated failures never lead the app to a payment call.
			assertFalse(backend.log.substring(logged).contains("order/payment"));
		} finally {
			// The calls map is shared, so the original refund handler is restored even when an
			// assertion fails.
			backend.calls.put("order/refund", refund);
		}
	}
}
