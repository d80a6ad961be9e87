package com.tellavio.mobile.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.ConsumptionActivity;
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
		login();
		ApiFacade.autoLogin = true;
		terminal = PosRun.terminal();
	}

	@Test
	public void cardSaleWithoutMember() throws Exception {
		ConsumptionActivity co = Robolectric.buildActivity(ConsumptionActivity.class).setup().get();
		assertTrue(PosRun.connectAndSignIn(co, terminal));
		terminal.insertCard("6222020000000000000", "3012", "6222020000000000000=30121010000");
		keys(co, "88");
		tap(co, R.id.ok);
		int orders = orderCount();
		tap(co, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> orderCount() > orders && dialog() == null, WAIT));
		tap(co, R.id.creditCard);
		assertTrue(waitDialog("交易成功!"));
		JSONObject order = lastOrder();
		assertEquals("SUCCESS", order.getString("status"));
		assertEquals("BANKCARD", order.getString("payMethod"));
		assertEquals("88.00", order.getString("bankName"));
		assertEquals("000000100001".length(), order.getString("memo").length());
		assertTrue(terminal.lastReceipt().contains(order.getString("id")));
	}

	@Test
	public void memberCardSaleForWhatIsLeft() throws Exception {
		JSONObject m = member("13700000052", "", "8.00", "");
		ConsumptionActivity co = Robolectric.buildActivity(ConsumptionActivity.class).setup().get();
		assertTrue(PosRun.connectAndSignIn(co, terminal));
		terminal.insertCard("6222020000000000000", "3012", "6222020000000000000=30121010000");
		keys(co, "50");
		tap(co, R.id.ok);
		keys(co, "13700000052");
		int orders = orderCount();
		tap(co, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> orderCount() > orders && dialog() == null, WAIT));
		assertEquals("¥42.00", text(co, R.id.amountsReceivable));
		tap(co, R.id.creditCard);
		assertTrue(waitDialog("交易成功!"));
		assertTrue(AppDriver.posHost.log.toString().contains("|000000004200|"));
		JSONObject order = lastOrder();
		assertEquals("BANKCARD&REDPACKET", order.getString("payMethod"));
		assertEquals("42.00", order.getString("bankName"));
		assertEquals("0.00", m.getString("redPacket"));
	}

	@Test
	public void failedSubmitRetriesThenOffersResubmit() throws Exception {
		ConsumptionActivity co = Robolectric.buildActivity(ConsumptionActivity.class).setup().get();
		assertTrue(PosRun.connectAndSignIn(co, terminal));
		terminal.insertCard("6222020000000000000", "3012", "6222020000000000000=30121010000");
		BackendServer.Call payment = AppDriver.backend().calls.get("order/payment");
		int[] refused = new int[1];
		AppDriver.backend().calls.put("order/payment", (req, s) -> {
			refused[0]++;
			return BackendServer.fail("9999", "系统繁忙");
		});
		try {
			keys(co, "16");
			tap(co, R.id.ok);
			int orders = orderCount();
			tap(co, R.id.ok);
			assertTrue(AppDriver.waitFor(() -> orderCount() > orders && dialog() == null, WAIT));
			tap(co, R.id.creditCard);
			assertTrue(waitDialog("提交失败，是否重新提交？"));
			assertEquals(4, refused[0]);
		} finally {
			AppDriver.backend().calls.put("order/payment", payment);
		}
		tapDialog(R.id.btn_ok);
		assertTrue(waitDialog("交易成功!"));
		assertEquals("SUCCESS", lastOrder().getString("status"));
	}

	@Test
	public void cardRecharge() throws Exception {
		JSONObject m = member("13700000051", "100.00", "0.00", "123456");
		RechargeActivity re = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		assertTrue(PosRun.connectAndSignIn(re, terminal));
		terminal.insertCard("6222020000000000000", "3012", "6222020000000000000=30121010000");
		keys(re, "13700000051");
		tap(re, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> "请输入充值金额:".equals(text(re, R.id.title_text_center)), WAIT));
		keys(re, "25");
		int orders = orderCount();
		tap(re, R.id.ok);
		assertTrue(AppDriver.waitFor(() -> orderCount() > orders && dialog() == null, WAIT));
		tap(re, R.id.creditCard);
		assertTrue(waitDialog("交易成功!"));
		assertEquals(orders + 1, orderCount());
		JSONObject order = lastOrder();
		assertEquals("CARDLOAD", order.getString("receiptNo"));
		assertEquals("BANKCARD", order.getString("payMethod"));
		assertEquals("125.00", m.getString("balance"));
		assertTrue(terminal.lastReceipt().contains(order.getString("id")));
	}
}
