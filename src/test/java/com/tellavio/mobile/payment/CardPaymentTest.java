/*
 * Runs card sales and a card recharge through the consumption and recharge screens, using the
 * terminal from PosRun and AppDriver's POS host, with the manager of shop S001 logged in. Each
 * test opens a screen signed in at the terminal with a card inserted, types the amount (and a
 * member phone where needed), and confirms until the backend has a new order. It then taps credit
 * card and waits for the success dialog. The checks read the last order, member balances, the POS
 * host log and the terminal's receipt. One test swaps the backend's order/payment handler to count
 * the retries before the resubmit offer.
 */
package com.tellavio.mobile.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ConsumptionActivity;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.RechargeActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.pos.PosRun;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;
import standin.pos.PosTerminal;

/** Card payments through the screens, the terminal stand-in and the POS host. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest extends PaymentScreens {
	PosTerminal terminal;

	@Before
	public void start() throws Exception {
		loginAsManager("S001");
		ApiFacade.autoLogin = true;
		terminal = PosRun.terminal();
	}

	/** The screen open and signed in at the terminal, a card in the terminal. */
	<T extends ParentActivity> T openWithCardInserted(Class<T> type) {
		T screen = Robolectric.buildActivity(type).setup().get();
		// Connecting and signing in must succeed before the card goes in, so the sale can run
		// through the terminal.
		assertTrue(PosRun.connectAndSignIn(screen, terminal));
		terminal.insertCard("6222020000000000000", "3012", "6222020000000000000=30121010000");
		return screen;
	}

	/** Whether the terminal prints (or has printed) the receipt of the order: the app prints after the sale's reply. */
	boolean printed(String orderId) {
		return waitFor(() -> terminal.lastReceipt() != null && terminal.lastReceipt().contains(orderId), WAIT);
	}

	/** Confirms with OK until the order is created and no dialog shows; returns the order count before. */
	static int submitUntilOrderCreated(Activity a) {
		// orderCount is read before the tap so the wait can see the new order. The wait also
		// requires that no dialog is showing, so the next tap reaches the screen.
		int orders = orderCount();
		tapPastClickGuard(a, R.id.ok);
		assertTrue(waitFor(() -> orderCount() > orders && lastShowingDialog() == null, WAIT));
		return orders;
	}

	@Test
	public void cardSaleWithoutMember() throws Exception {
		ConsumptionActivity co = openWithCardInserted(ConsumptionActivity.class);
		pressKeys(co, "88");
		// The first OK accepts the amount, and submitUntilOrderCreated taps OK again to create the
		// order.
		tapPastClickGuard(co, R.id.ok);
		submitUntilOrderCreated(co);
		tapPastClickGuard(co, R.id.creditCard);
		assertTrue(waitDialog("交易成功!"));
		JSONObject order = lastOrder();
		assertEquals("SUCCESS", order.getString("status"));
		assertEquals("BANKCARD", order.getString("payMethod"));
		assertEquals("88.00", order.getString("bankName"));
		// Only the memo's length is checked: twelve characters.
		assertEquals("000000100001".length(), order.getString("memo").length());
		assertTrue(printed(order.getString("id")));
	}

	@Test
	public void memberCardSaleForWhatIsLeft() throws Exception {
		// A member with 8.00 in red packet: a 50 sale leaves 42.00 for the card. The POS host log
		// shows that amount as 000000004200, twelve digits in cents. The red packet ends at 0.00.
		JSONObject m = member("13700000052", "", "8.00", "");
		ConsumptionActivity co = openWithCardInserted(ConsumptionActivity.class);
		pressKeys(co, "50");
		tapPastClickGuard(co, R.id.ok);
		pressKeys(co, "13700000052");
		submitUntilOrderCreated(co);
		assertEquals("¥42.00", text(co, R.id.amountsReceivable));
		tapPastClickGuard(co, R.id.creditCard);
		assertTrue(waitDialog("交易成功!"));
		assertTrue(AppDriver.posHost.log.toString().contains("|000000004200|"));
		JSONObject order = lastOrder();
		assertEquals("BANKCARD&REDPACKET", order.getString("payMethod"));
		assertEquals("42.00", order.getString("bankName"));
		assertEquals("0.00", m.getString("redPacket"));
	}

	@Test
	public void failedSubmitRetriesThenOffersResubmit() throws Exception {
		ConsumptionActivity co = openWithCardInserted(ConsumptionActivity.class);
		// The original handler is kept and put back in finally, so later steps and tests get the
		// normal payment reply.
		BackendServer.Call payment = AppDriver.backend().calls.get("order/payment");
		int[] refused = new int[1];
		// Counts each refused payment. The screen tries four times before it offers to resubmit.
		AppDriver.backend().calls.put("order/payment", (req, s) -> {
			refused[0]++;
			return BackendServer.fail("9999", "系统繁忙");
		});
		try {
			pressKeys(co, "16");
			tapPastClickGuard(co, R.id.ok);
			submitUntilOrderCreated(co);
			tapPastClickGuard(co, R.id.creditCard);
			assertTrue(waitDialog("提交失败，是否重新提交？"));
			assertEquals(4, refused[0]);
		} finally {
			AppDriver.backend().calls.put("order/payment", payment);
		}
		// OK on the resubmit dialog sends the payment again, this time to the restored handler,
		// and the sale succeeds.
		tapInDialog(R.id.btn_ok);
		assertTrue(waitDialog("交易成功!"));
		assertEquals("SUCCESS", lastOrder().getString("status"));
	}

	@Test
	public void cardRecharge() throws Exception {
		// A balance of 100.00 plus a recharge of 25 gives the 125.00 checked below.
		JSONObject m = member("13700000051", "100.00", "0.00", "123456");
		RechargeActivity re = openWithCardInserted(RechargeActivity.class);
		pressKeys(re, "13700000051");
		tapPastClickGuard(re, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> "请输入充值金额:".equals(text(re, R.id.title_text_center)), WAIT));
		pressKeys(re, "25");
		int orders = submitUntilOrderCreated(re);
		tapPastClickGuard(re, R.id.creditCard);
		assertTrue(waitDialog("交易成功!"));
		assertEquals(orders + 1, orderCount());
		JSONObject order = lastOrder();
		// For a recharge, receiptNo carries CARDLOAD.
		assertEquals("CARDLOAD", order.getString("receiptNo"));
		assertEquals("BANKCARD", order.getString("payMethod"));
		assertEquals("125.00", m.getString("balance"));
		assertTrue(printed(order.getString("id")));
	}
}
