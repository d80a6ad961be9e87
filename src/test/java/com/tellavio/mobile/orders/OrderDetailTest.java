/*
 * Drives the order screen's detail dialog through Robolectric, against the backend data that
 * OrderScreens.login prepares by emptying shop S002 before every test. Each test creates orders
 * with order() and then builds OrderActivity so that its first fetch returns them. It waits until
 * the rows match, opens a row's dialog, and reads the dialog's text views and the visibility of
 * its layouts. The tests cover how sales, card loads and pocket orders lay out their fields, a
 * detail opened from an intent extra with no tap, and a receipt reprint through the detail's print
 * button.
 */
package com.tellavio.mobile.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.OrderActivity;
import com.tellavio.mobile.activity.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest extends OrderScreens {
	OrderActivity oa;

	@Before
	public void start() throws Exception {
		login();
	}

	/**
	 * Returns the last showing dialog that has the order number view, so the caller gets the
	 * dialog just opened and not one left from an earlier tap.
	 */
	Dialog openDetail(int row) {
		tapRow(oa, row);
		assertTrue(waitDialogWith(R.id.txt_order_no));
		return lastShowingDialogWith(R.id.txt_order_no);
	}

	@Test
	public void detailShowsEveryFieldByOrderType() throws Exception {
		// secondsAgo values of 3, 2 and 1 make the sale the newest, so the expected order is sale,
		// load, pocket, and rows 0, 1 and 2 below open them in that order. Keys such as channel
		// and customerNo are put on the order's JSON and come back in other views: channel 45.00
		// shows as the crash fee and customerNo 5.00 as the red fee.
		JSONObject pocket = order("CARD", "VIRTUALCARD", "SUCCESS", "30.00", 3).put("name", "13700000001")
				.put("couponCode", "洗车卡").put("cardNo", "十次卡").put("transNo", "口袋备注");
		JSONObject load = order("CARDLOAD", "BANKCARD", "SUCCESS", "100.00", 2).put("bankName", "100.00")
				.put("address", "B20260101").put("operator", "王经理");
		JSONObject sale = order("SALES", "CASH&REDPACKET", "SUCCESS", "50.00", 1).put("channel", "45.00")
				.put("customerNo", "5.00").put("posTerminalNo", "0.50").put("customerPhone", "13700000001")
				.put("redFee", "2.00").put("operator", "李店员");
		// The activity is built only after all three orders exist, so its first load already holds
		// them.
		oa = Robolectric.buildActivity(OrderActivity.class).setup().get();
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(sale, load, pocket)), WAIT));

		Dialog d = openDetail(0);
		assertEquals(sale.getString("id"), text(d, R.id.txt_order_no));
		assertEquals(sale.getString("time"), text(d, R.id.txt_order_time));
		assertEquals("50.00", text(d, R.id.txt_order_total_fee));
		assertEquals("45.00", text(d, R.id.txt_order_crash_fee));
		assertEquals("5.00", text(d, R.id.txt_order_red_fee));
		assertEquals("0.50", text(d, R.id.txt_red_server_fee));
		assertEquals("13700000001", text(d, R.id.txt_customer_phone));
		assertEquals("2.00", text(d, R.id.txt_red_fee));
		assertEquals("现金+红包", text(d, R.id.txt_order_payway));
		assertEquals("支付成功", text(d, R.id.txt_order_status));
		assertEquals("李店员", text(d, R.id.txt_operator));
		// shown checks the view and every ancestor, so a visible view inside a hidden layout still
		// counts as hidden.
		assertTrue(shown(d, R.id.layout_get_red_fee) && shown(d, R.id.information));
		assertFalse(shown(d, R.id.layout_bank_fee) || shown(d, R.id.layout_virtual_fee)
				|| shown(d, R.id.layout_bank_order_no) || shown(d, R.id.layout_pocket));
		// Closing the dialog first means the next openDetail cannot pick this one up as the last
		// showing dialog.
		tap(view(d, R.id.img_close));

		d = openDetail(1);
		assertEquals(load.getString("id"), text(d, R.id.txt_order_no));
		assertEquals("100.00", text(d, R.id.txt_order_bank_card_fee));
		assertEquals("B20260101", text(d, R.id.txt_bank_order_no));
		assertEquals("刷卡", text(d, R.id.txt_order_payway));
		assertFalse(shown(d, R.id.layout_get_red_fee) || shown(d, R.id.layout_crash_fee)
				|| shown(d, R.id.information));
		tap(view(d, R.id.img_close));

		d = openDetail(2);
		assertTrue(shown(d, R.id.layout_pocket));
		assertFalse(shown(d, R.id.layout_normal) || shown(d, R.id.layout_ticket_type));
		assertEquals(pocket.getString("id"), text(d, R.id.txt_order_no_pocket));
		assertEquals("30.00", text(d, R.id.txt_order_total_fee_pocket));
		assertEquals("13700000001", text(d, R.id.txt_user_phoneNo));
		assertEquals("洗车卡", text(d, R.id.txt_consume_name));
		assertEquals("十次卡", text(d, R.id.txt_product_name_pocket));
		assertEquals("口袋备注", text(d, R.id.txt_remark_pocket));
		assertEquals("二号店", text(d, R.id.txt_shop_name));
	}

	@Test
	public void anOrderOpenedFromAPushShowsItsDetail() throws Exception {
		// scanLabel is put after the order is created, and the detail shows it as the paying bank.
		JSONObject paid = order("SALES", "DLBPAY", "SUCCESS", "20.00", 1).put("scanLabel", "示例银行");
		// With order_id in its intent, the activity opens this order's detail itself, with no row
		// tapped.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
				.putExtra("order_id", paid.getString("id"));
		oa = Robolectric.buildActivity(OrderActivity.class, i).setup().get();
		assertTrue(waitDialogWith(R.id.txt_order_no));
		Dialog d = lastShowingDialogWith(R.id.txt_order_no);
		assertEquals(paid.getString("id"), text(d, R.id.txt_order_no));
		assertEquals("手机银行", text(d, R.id.txt_order_payway));
		assertEquals("示例银行", text(d, R.id.txt_paying_bank));
		// Once the detail has opened, the intent no longer carries order_id.
		assertFalse(oa.getIntent().hasExtra("order_id"));
	}

	@Test
	public void reprintAPaidOrdersReceipt() throws Exception {
		// This order carries terminal 10000009 and is older, so it sits in row 1. The order made
		// here has no terminal set and sits in row 0.
		JSONObject elsewhere = order("SALES", "VIRTUALCARD", "SUCCESS", "12.00", 2).put("terminal", "10000009");
		JSONObject here = order("SALES", "VIRTUALCARD", "SUCCESS", "15.00", 1);
		oa = Robolectric.buildActivity(OrderActivity.class).setup().get();
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(here, elsewhere)), WAIT));

		Dialog d = openDetail(0);
		// On a paid order btn_cancel is the print button, and it must be enabled before it is
		// tapped.
		assertTrue(view(d, R.id.btn_cancel).isEnabled());
		tap(view(d, R.id.btn_cancel));
		confirmPrint();
		// Confirming the print closes the detail. The backend log must then hold a request that
		// names this order as orderNumber.
		assertTrue(AppDriver.waitFor(() -> !d.isShowing(), WAIT));
		assertTrue(backend.log.toString().contains("\"orderNumber\":\"" + here.getString("id") + "\""));

		Dialog d2 = openDetail(1);
		tap(view(d2, R.id.btn_cancel));
		confirmPrint();
		// The reprint of the other terminal's order is checked only by its toast, not by the
		// backend log.
		assertTrue(waitToast("传送器成功打印小票"));
	}
}
