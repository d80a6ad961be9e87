/*
 * Checks that the detail of an unpaid DLBPAY order shows a QR code whose URL points at the
 * backend's pay path. It then checks that paying through that URL and tapping refresh brings the
 * detail to the paid status. The payment goes straight to the backend over HTTP while the dialog
 * stays open, and the order's JSON in the backend data changes to SUCCESS.
 */
package com.tellavio.mobile.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.OrderActivity;
import com.tellavio.mobile.activity.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderQrTest extends OrderScreens {

	@Before
	public void start() throws Exception {
		login();
	}

	@Test
	public void unpaidQrOrderShowsItsPayCodeAndRefreshAsksTheServer() throws Exception {
		JSONObject unpaid = order("SALES", "DLBPAY", "INIT", "20.00", 1).put("transNo", "桌号8");
		OrderActivity oa = Robolectric.buildActivity(OrderActivity.class).setup().get();
		// The default list hides unpaid orders, so the init status filter is needed before the
		// order shows.
		filter(oa, R.id.layout_filter_status, R.id.layout_status_init);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(unpaid)), WAIT));
		tapRow(oa, 0);
		assertTrue(waitDialogWith(R.id.img_dimensional));
		Dialog d = lastShowingDialogWith(R.id.img_dimensional);
		assertTrue(shown(d, R.id.img_dimensional));
		assertEquals("桌号8", text(d, R.id.txt_remark));
		// The URL is read back from the drawn bitmap, so the test checks the code a payer would
		// scan.
		String url = decodeQrCode(((BitmapDrawable) ((ImageView) view(d, R.id.img_dimensional)).getDrawable()).getBitmap());
		assertTrue(url, url.startsWith(backend.baseUrl.replace("/cashier/", "/cashier/pay/n/")));

		assertTrue(httpGetJson(url + "?payer=286000000000000001").getBoolean("success"));
		assertEquals("SUCCESS", unpaid.getString("status"));
		// On an unpaid order btn_refund acts as refresh: it asks the server again, and the detail
		// then shows the paid status.
		tap(view(d, R.id.btn_refund));
		assertTrue(waitDetailStatus("支付成功"));
	}
}
