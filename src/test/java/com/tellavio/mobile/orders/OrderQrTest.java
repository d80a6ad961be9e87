package com.tellavio.mobile.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.OrderActivity;
import com.tellavio.mobile.activity.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
		filter(oa, R.id.layout_filter_status, R.id.layout_status_init);
		assertTrue(AppDriver.waitFor(() -> rows(oa).equals(ids(unpaid)), WAIT));
		tapRow(oa, 0);
		assertTrue(waitDialogWith(R.id.img_dimensional));
		Dialog d = dialogWith(R.id.img_dimensional);
		assertTrue(shown(d, R.id.img_dimensional));
		assertEquals("桌号8", text(d, R.id.txt_remark));
		String url = decode(((BitmapDrawable) ((ImageView) view(d, R.id.img_dimensional)).getDrawable()).getBitmap());
		assertTrue(url, url.startsWith(backend.baseUrl.replace("/cashier/", "/cashier/pay/n/")));

		HttpURLConnection c = (HttpURLConnection) new URL(url + "?payer=286000000000000001").openConnection();
		try (InputStream in = c.getInputStream()) {
			assertTrue(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBoolean("success"));
		}
		assertEquals("SUCCESS", unpaid.getString("status"));
		tap(view(d, R.id.btn_refund));
		assertTrue(AppDriver.waitFor(() -> dialogWith(R.id.txt_order_status) != null
				&& "支付成功".equals(text(dialogWith(R.id.txt_order_status), R.id.txt_order_status)), WAIT));
	}

	static String decode(Bitmap b) throws Exception {
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
	}
}
