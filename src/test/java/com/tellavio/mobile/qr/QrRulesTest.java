/*
 * Checks the merchant's pay code and the scanner's result contract against the test backend. code
 * opens the screen that shows a code, decodes its QR bitmap to a pay URL, and Base64-decodes the
 * URL's path into five '|' fields: a check, S001, the amount, an order number and the remark. It
 * also checks the copy the screen saved in dimensional.txt and leaves the URL in lastUrl for the
 * caller. hmacMd5 computes the check with javax.crypto, so both HmacUtils and the code's check
 * field can be compared against it.
 */
package com.tellavio.mobile.qr;

import static com.tellavio.mobile.AppDriver.WAIT;
import static com.tellavio.mobile.AppDriver.decodeQrCode;
import static com.tellavio.mobile.AppDriver.httpGetJson;
import static com.tellavio.mobile.AppDriver.pressKeys;
import static com.tellavio.mobile.AppDriver.tapPastClickGuard;
import static com.tellavio.mobile.AppDriver.texts;
import static com.tellavio.mobile.AppDriver.waitForAdvancingClock;
import static com.tellavio.mobile.qr.QrScreensTest.capture;
import static com.tellavio.mobile.qr.QrScreensTest.keys;
import static com.tellavio.mobile.qr.QrScreensTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.rennelio.pay.zxing.CaptureActivity;
import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.DimensionalCodeActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.ShowDimensionalCodeActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.util.HmacUtils;

import java.io.ObjectInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;
import standin.Orders;

/** The merchant code's content rule and the scanner's result contract. */
@RunWith(RobolectricTestRunner.class)
public class QrRulesTest {

	@Test
	public void theMerchantsCodeIsThePayUrlOfThePayloadAndItsHmacCheck() throws Exception {
		// HmacUtils.hmac must give the same lowercase hex as HmacMD5 for a short key and for a
		// 40-byte one.
		for (String key : new String[] { "0C4F1A7E2B", "a longer key of the shop, 40 bytes long.." }) {
			assertEquals(hmacMd5("S001|8.00|261214210000123|", key), HmacUtils.hmac("S001|8.00|261214210000123|", key));
		}
		BackendServer backend = QrScreensTest.login();
		keys();
		String code = code("8", "桌号3");
		String url = lastUrl;
		// The limit of -1 keeps a trailing empty field, so a code without a remark still splits
		// into five parts.
		String[] parts = code.split("\\|", -1);
		assertEquals(5, parts.length);
		// The check field is 10 characters (5 + 5 taken from a 32-character digest), so the
		// payload starts at 11, after the check and its '|'.
		assertEquals("S001|8.00|" + parts[3] + "|桌号3", code.substring(11));
		// The check is HMAC-MD5 of the payload keyed with ApiFacade.avatarUrl, kept as its first
		// five and last five hex characters.
		String h = hmacMd5(code.substring(11), ApiFacade.avatarUrl);
		assertEquals(h.substring(0, 5) + h.substring(27), parts[0]);
		// Amounts get two decimals, so "0.5" becomes "0.50".
		assertEquals("0.50", code("0.5", null).split("\\|")[2]);
		assertEquals(3, ApiFacade.pageSize);

		// Keeps the same check but changes the amount to 0.01, encoded the way the screen encodes
		// it; the backend refuses it with 7101.
		String forged = "http://" + ApiFacade.remark + "/pay/n/" + java.net.URLEncoder.encode(Base64.getEncoder()
				.encodeToString(code.replace("|8.00|", "|0.01|").getBytes(StandardCharsets.UTF_8)), "UTF-8");
		assertEquals("7101", httpGetJson(forged + "?payer=" + QrScreensTest.RICH).getString("code"));
		// Payer POOR gives 7106 and RICH pays; the order's transNo is the remark, and paying the
		// same URL again gives 7103.
		assertEquals("7106", httpGetJson(url + "?payer=" + QrScreensTest.POOR).getString("code"));
		JSONObject paid = httpGetJson(url + "?payer=" + QrScreensTest.RICH);
		assertTrue(paid.getBoolean("success"));
		assertEquals("桌号3", Orders.find(backend.seed, parts[3]).getString("transNo"));
		assertEquals("7103", httpGetJson(url + "?payer=" + QrScreensTest.RICH).getString("code"));
	}

	@Test
	public void theScannerReturnsTheFirstCodeItSeesAndTheScreenSubmitsOnlyThat() throws Exception {
		BackendServer backend = QrScreensTest.login();
		DimensionalCodeActivity a = keys();
		pressKeys(a, "6");
		tapPastClickGuard(a, R.id.ok);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// Request code 10001 and the extra spelled "amout" carry the amount to the scanner.
		assertEquals(10001, started.requestCode);
		assertEquals("6", started.intent.getStringExtra("amout"));
		CaptureActivity c = capture(started.intent);
		// show with null must not finish the scanner; the 500 ms wait checks that it stays open.
		show(c, null);
		AppDriver.waitFor(() -> false, 500);
		assertFalse(c.isFinishing());
		show(c, "286000000000000009");
		assertTrue(AppDriver.waitFor(() -> c.isFinishing(), WAIT));
		// A scan finishes with result code 10002 and hands back the code as "data", the amount as
		// "money" and a 15-digit orderId.
		assertEquals(10002, shadowOf(c).getResultCode());
		Intent result = shadowOf(c).getResultIntent();
		assertEquals("286000000000000009", result.getStringExtra("data"));
		assertEquals("6", result.getStringExtra("money"));
		assertTrue(result.getStringExtra("orderId").matches("\\d{15}"));

		int orders = Orders.all(backend.seed).length();
		// A cancelled result must add no order; the clock is advanced for 300 ms before the orders
		// are counted again.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		waitForAdvancingClock(() -> false, 300, 100);
		assertEquals(orders, Orders.all(backend.seed).length());
		shadowOf(a).receiveResult(started.intent, 10002, result);
		// Returning the scanned code leads to the dialog with the expected text, no order stored
		// under the returned orderId, and the screen still open.
		assertTrue(waitForAdvancingClock(() -> texts(ShadowDialog.getLatestDialog()).contains("付款码无效"), 10000, 100));
		assertNull(Orders.find(backend.seed, result.getStringExtra("orderId")));
		assertFalse(a.isFinishing());
		// Result code 1 finishes the screen.
		shadowOf(a).receiveResult(started.intent, 1, null);
		assertTrue(a.isFinishing());
	}

	static String lastUrl;

	/** The text inside the merchant's code the screen shows for this amount (and remark). */
	static String code(String amount, String remark) throws Exception {
		Intent intent = new Intent().putExtra("amout", amount);
		if (remark != null) {
			intent.putExtra("remark", remark);
		}
		ShowDimensionalCodeActivity show = Robolectric.buildActivity(ShowDimensionalCodeActivity.class, intent)
				.setup().get();
		// The window gets focus before the image view is read, and the QR bitmap is then decoded
		// from that view.
		show.onWindowFocusChanged(true);
		String url = decodeQrCode(((BitmapDrawable) ((ImageView) show.findViewById(R.id.showImage)).getDrawable())
				.getBitmap());
		String prefix = "http://" + ApiFacade.remark + "/pay/n/";
		assertTrue(url, url.startsWith(prefix));
		// MIME decoding accepts line breaks inside the Base64 text.
		String code = new String(Base64.getMimeDecoder().decode(URLDecoder.decode(url.substring(prefix.length()),
				"UTF-8")), StandardCharsets.UTF_8);
		// dimensional.txt holds a serialized Map keyed by the order number; the entry must start
		// with the URL, '#', the remark or nothing, and '#'.
		try (ObjectInputStream in = new ObjectInputStream(show.openFileInput("dimensional.txt"))) {
			String kept = ((Map<?, ?>) in.readObject()).get(code.split("\\|")[3]).toString();
			assertTrue(kept, kept.startsWith(url + "#" + (remark == null ? "" : remark) + "#"));
		}
		lastUrl = url;
		return code;
	}

	static String hmacMd5(String text, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two lowercase hex digits, so MD5's 16-byte MAC gives 32 characters.
		for (byte x : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
