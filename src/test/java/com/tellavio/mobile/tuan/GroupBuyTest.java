/*
 * Drives the group-buy screens under Robolectric against the local backend, checking both what the
 * screens show and what lands in the backend's seed records. Each test signs in, opens a screen,
 * waits for loading to end, then taps, types or picks dates as a user would. Results are read back
 * through toasts, dialogs, list rows and seed records. Failures are forced by changing seed
 * records behind a screen or by running steps while the backend is unreachable. The Gallery
 * provider hands the form a picked picture through static fields the test sets first.
 */
package com.tellavio.mobile.tuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.activity.AddBuyActivity;
import com.tellavio.mobile.activity.BuyDetailsActivity;
import com.tellavio.mobile.activity.BuyModulesActivity;
import com.tellavio.mobile.activity.ManagementBuyActivity;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.activity.R;
import com.tellavio.mobile.activity.TuanCheckCodeActivity;
import com.tellavio.mobile.activity.TuanPayActivity;
import com.tellavio.mobile.activity.WebsiteActivity;
import com.tellavio.mobile.api.ApiClient;
import com.tellavio.mobile.api.ApiFacade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.BackendServer;

/** The group-buy hub, the merchant's group buys, the add/edit form and the details. */
@RunWith(RobolectricTestRunner.class)
public class GroupBuyTest extends TuanScreens {

	/**
	 * S002 starts with no mall account, so the hub's first load fails with the retry dialog and
	 * leaves the merchant id empty; once the account is seeded, tapping OK must load T2002 and its
	 * key.
	 */
	@Test
	public void hubLoadsTheAccountRetriesAndOpensEachScreen() throws Exception {
		BackendServer b = reset();
		login("S002");
		BuyModulesActivity a = open(BuyModulesActivity.class, new Intent());
		assertTrue(waitFor(() -> texts(latestDialog()).contains("获取数据失败,请点击确定按钮再次获取数据。") && !loading(a), WAIT));
		assertEquals("", ApiFacade.merchantId);
		assertFalse(ApiFacade.sessionId.isEmpty() || ApiFacade.userToken.isEmpty());
		// Lines logged under customerNumber must not carry the session id, nor start with the user
		// token followed by --customerName.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("customerNumber")) {
			assertFalse(item.msg, item.msg.contains(ApiFacade.sessionId) || item.msg.startsWith(ApiFacade.userToken + "--customerName"));
		}
		b.seed.getJSONArray("mallAccounts").put(new JSONObject().put("shopNo", "S002").put("merchantId", "T2002")
				.put("merchantKey", "K2002"));
		tap(view(latestDialog(), R.id.btn_ok));
		assertTrue(waitFor(() -> ApiFacade.merchantId.equals("T2002") && !loading(a), WAIT));
		assertEquals("K2002", ApiFacade.merchantKey);

		int[] tiles = { R.id.itembg1, R.id.itembg2, R.id.itembg3, R.id.itembg4 };
		Class<?>[] screens = { TuanPayActivity.class, TuanCheckCodeActivity.class, ManagementBuyActivity.class,
				TuanPayActivity.class };
		// Tiles one and four both open TuanPayActivity and differ only by the which extra, "2" and
		// "1"; the middle two send none, so getStringExtra gives null.
		String[] which = { "2", null, null, "1" };
		for (int i = 0; i < tiles.length; i++) {
			a.findViewById(tiles[i]).performClick();
			// getNextStartedActivity pops the intent, so each pass sees only the screen its own
			// tile started.
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(which[i], started.getStringExtra("which"));
		}
		a.findViewById(R.id.title_iv_right).performClick();
		Activity mall = AppDriver.next(a, WAIT);
		String url = shadowOf((WebView) mall.findViewById(R.id.webview)).getLastLoadedUrl();
		// The mall URL is ApiClient.baseUrl plus the merchant id, and fetching it from the local
		// backend returns a page containing 商城.
		assertEquals(ApiClient.baseUrl + "Show/shop?id=T2002", url);
		assertTrue(url.startsWith("http://127.0.0.1:"));
		assertTrue(new String(httpGet(url), StandardCharsets.UTF_8).contains("商城"));
		assertEquals(WebsiteActivity.class, mall.getClass());
	}

	/**
	 * Each screen is finished while its retry is in flight; when that retry also fails, no dialog
	 * may appear over the finished screen.
	 */
	@Test
	public void aScreenClosedWhileItsRetryRunsShowsNoDialogWhenItFails() throws Exception {
		manager();
		ApiFacade.merchantId = "";
		closedWhileRetrying(BuyModulesActivity.class, new Intent());
		closedWhileRetrying(ManagementBuyActivity.class, new Intent());
		closedWhileRetrying(AddBuyActivity.class, new Intent().putExtra("id", "G1002"));
		closedWhileRetrying(BuyDetailsActivity.class, new Intent().putExtra("id", "G1002"));
	}

	/** Opens the screen with the backend out of reach, retries from its failure dialog and leaves before the reply. */
	private static void closedWhileRetrying(Class<? extends ParentActivity> type, Intent intent) throws Exception {
		whileBackendUnreachable(() -> {
			ParentActivity a = open(type, intent);
			assertTrue(waitFor(() -> latestDialog() != null && !loading(a), WAIT));
			view(latestDialog(), R.id.btn_ok).performClick();
			// Tapping OK must start the retry at once, so the screen is loading again when it is
			// finished.
			assertTrue(loading(a));
			a.finish();
			assertTrue(waitFor(() -> !loading(a), WAIT));
			assertNull(type.getSimpleName(), latestDialog());
			return null;
		});
	}

	/**
	 * The test ends and resumes row 0 (G1001), deletes row 2 (G1003), and checks that list and
	 * seed records agree after each step.
	 */
	@Test
	public void managementListsPagesEndsResumesDeletesAndOpensTheOtherScreens() throws Exception {
		BackendServer b = manager();
		ManagementBuyActivity a = open(ManagementBuyActivity.class, new Intent());
		ListView list = (ListView) a.findViewById(R.id.tuanList);
		assertTrue(scrolledTo(list, 4, a) && toast().equals("已经是最后一页数据"));
		assertEquals("双人下午茶套餐 | ￥88 | 进行中 | 结束 |", rowText(list, 0));
		// The icon arrives after the text, so the test waits for a bitmap 240 pixels wide in row
		// 0.
		assertTrue(waitFor(() -> width(row(list, 0).findViewById(R.id.tuanicon)) == 240, WAIT));

		row(list, 0).findViewById(R.id.cancel).performClick();
		assertTrue(texts(latestDialog()).startsWith("确定结束如下团购? | 双人下午茶套餐 | 查看详情 | 结束团购"));
		// btn_cancel, not btn_ok, carries the action out: the seeded status of G1001 turns to 0
		// afterwards, and back to 1 when the same button confirms resuming.
		tap(view(latestDialog(), R.id.btn_cancel));
		assertTrue(waitFor(() -> rowText(list, 0).contains("已经结束") && !loading(a), WAIT));
		assertEquals("0", seedRecord("groupBuys", "id", "G1001").getString("status"));

		row(list, 0).findViewById(R.id.start).performClick();
		assertTrue(texts(latestDialog()).startsWith("确定继续如下团购?"));
		tap(view(latestDialog(), R.id.btn_cancel));
		assertTrue(waitFor(() -> rowText(list, 0).contains("进行中") && !loading(a), WAIT));
		assertEquals("1", seedRecord("groupBuys", "id", "G1001").getString("status"));

		row(list, 2).findViewById(R.id.deleted).performClick();
		assertTrue(texts(latestDialog()).startsWith("确定删除如下团购? | 单人工作餐"));
		tap(view(latestDialog(), R.id.btn_cancel));
		// Deleting row 2 drops the list from four rows to three and moves 周年庆代金券 up to index 2,
		// which is why its edit button below carries G1004.
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 3 && !loading(a), WAIT));
		assertNull(seedRecord("groupBuys", "id", "G1003"));
		assertTrue(rowText(list, 2).startsWith("周年庆代金券"));

		list.performItemClick(row(list, 1), 1, 0);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(BuyDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("G1002", details.getStringExtra("id"));
		row(list, 2).findViewById(R.id.edit).performClick();
		assertEquals("G1004", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
		// The title's right button opens AddBuyActivity with no id, which gives the blank add
		// form.
		a.findViewById(R.id.title_iv_right).performClick();
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(AddBuyActivity.class.getName(), add.getComponent().getClassName());
		assertFalse(add.hasExtra("id"));
	}

	/**
	 * The first load fails while the backend is unreachable; the retry's page must join the
	 * adapter through the screen's handler, not straight from the reply.
	 */
	@Test
	public void aPageLoadedAfterARowWasEndedJoinsTheListOnTheUiThread() throws Exception {
		manager();
		ManagementBuyActivity a = whileBackendUnreachable(() -> {
			ManagementBuyActivity m = open(ManagementBuyActivity.class, new Intent());
			assertTrue(waitFor(() -> latestDialog() != null && !loading(m), WAIT));
			return m;
		});
		ListView list = (ListView) a.findViewById(R.id.tuanList);
		// With the list gone the activity never lays it out, so oneRow's 480 by 60 layout decides
		// which rows exist as children.
		list.setVisibility(View.GONE);
		tap(view(latestDialog(), R.id.btn_ok));
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 3 && !loading(a), WAIT));
		oneRow(list).findViewById(R.id.cancel).performClick();
		tap(view(latestDialog(), R.id.btn_cancel));
		assertTrue(waitFor(() -> texts(oneRow(list)).contains("已经结束") && !loading(a), WAIT));
		row(list, 2);
		// The page must still be queued on the handler while the adapter counts three rows; only
		// when the looper runs it does the count reach four.
		assertTrue(queued(a.handler, 4));
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 4, WAIT));
	}

	/** The first row, the list laid out one row high (the list is hidden, so only the test lays it out). */
	private static View oneRow(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 60);
		return list.getChildAt(0);
	}

	@Test
	public void addBuyCreatesWithAGalleryPictureAndEditsWithACameraShot() throws Exception {
		BackendServer b = manager();
		// Built through an ActivityController so the list screen can be paused while the form is
		// open and resumed afterwards.
		ActivityController<ManagementBuyActivity> mc = Robolectric.buildActivity(ManagementBuyActivity.class).setup();
		ListView list = (ListView) mc.get().findViewById(R.id.tuanList);
		assertTrue(scrolledTo(list, 4, mc.get()));
		mc.get().findViewById(R.id.title_iv_right).performClick();
		AddBuyActivity a = (AddBuyActivity) AppDriver.next(mc.get(), WAIT);
		assertEquals("添加团购", text(a, R.id.title_text_center));
		mc.pause();

		File picture = galleryPicture(a);
		type(a, R.id.tuanTitle, "三人烤肉套餐");
		type(a, R.id.tuanDetail, "牛肉、羊肉各一份");
		type(a, R.id.tuanPeople, "0");
		type(a, R.id.tuanListPrice, "168.5");
		type(a, R.id.tuanPrice, "99.9");
		type(a, R.id.tuanEffectiveTime, "3");
		// Months are passed as written, not zero-based: 2030, 3, 1 is saved as 2030-3-1, without
		// padding.
		pickDate(a, R.id.tuanValidAgo, 2030, 3, 1);
		pickDate(a, R.id.tuanValidAfter, 2030, 4, 30);
		for (int id : new int[] { R.id.tuanSupportRefund, R.id.tuanAdvanceBooking, R.id.tuanOtherRestrictions }) {
			((CheckBox) a.findViewById(id)).setChecked(true);
		}
		type(a, R.id.tuanOtherRestrictionsText, "周末不可用");
		a.findViewById(R.id.tuanPostBuy).performClick();
		assertTrue(toasted(a, "发布成功!"));
		assertTrue(a.isFinishing());

		JSONObject g = seedRecord("groupBuys", "title", "三人烤肉套餐");
		// The new record takes the id after the seeded G1004; the three checked boxes come back as
		// 1 in refund, booking and otherRestrictions, every untouched box as 0.
		assertEquals("G1005 牛肉、羊肉各一份 168.5 99.9 2030-3-1 2030-4-30 3 1 0 1 0 0 0 1 周末不可用",
				String.join(" ", g.getString("id"), g.getString("detail"), g.getString("listPrice"), g.getString("price"),
						g.getString("startDate"), g.getString("endDate"), g.getString("effectiveHours"),
						g.getString("refund"), g.getString("universal"), g.getString("booking"), g.getString("otherOffers"),
						g.getString("privateRooms"), g.getString("drinks"), g.getString("otherRestrictions"),
						g.getString("restrictions")));
		// The uploaded picture must match, byte for byte, the file the gallery handed over.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), httpGet(b.baseUrl + g.getString("image")));

		// Posting leaves ManagementBuyActivity.refreshing set, and resuming the list then shows
		// five rows with the new one last.
		assertTrue(ManagementBuyActivity.refreshing);
		mc.resume();
		assertTrue(scrolledTo(list, 5, mc.get()));
		assertTrue(rowText(list, 4).startsWith("三人烤肉套餐 | ￥99.9 | 进行中"));

		// The screen's saved icon lives under this directory, as
		// aPickerWithoutAFilePathPostsTheSavedIcon reads back, so it is created before the camera
		// shot.
		new File(Environment.getExternalStorageDirectory(), "eyoukmobile").mkdirs();
		AddBuyActivity e = open(AddBuyActivity.class, new Intent().putExtra("id", "G1004"));
		assertTrue(waitFor(() -> text(e, R.id.tuanTitle).equals("周年庆代金券") && !loading(e), WAIT));
		assertEquals("编辑团购 | 周年庆代金券 | 100元代金券 | 40 | 100 | 80 | 2025-1-1 | 2025-6-30 | 0",
				String.join(" | ", text(e, R.id.title_text_center), text(e, R.id.tuanTitle), text(e, R.id.tuanDetail),
						text(e, R.id.tuanPeople), text(e, R.id.tuanListPrice), text(e, R.id.tuanPrice),
						text(e, R.id.tuanValidAgo), text(e, R.id.tuanValidAfter), text(e, R.id.tuanEffectiveTime)));
		assertFalse(((CheckBox) e.findViewById(R.id.tuanContainingDrinks)).isChecked());
		assertTrue(((CheckBox) e.findViewById(R.id.tuanOtherRestrictions)).isChecked());
		assertTrue(((CheckBox) e.findViewById(R.id.tuanSupportRefund)).isChecked());

		e.findViewById(R.id.myicon).performClick();
		// Item 1 of the picture chooser is the camera and item 0 the gallery; the shot returns as
		// a 160 by 120 bitmap in the data extra.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(e).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		pickDate(e, R.id.tuanValidAfter, 2099, 12, 31);
		type(e, R.id.tuanPrice, "70.5");
		e.findViewById(R.id.tuanPostBuy).performClick();
		assertTrue(toasted(e, "发布成功!"));
		JSONObject edited = seedRecord("groupBuys", "id", "G1004");
		// Only price and end date were changed; otherRestrictions stays 1 because its box loaded
		// checked, and the image path now names G1004.
		assertEquals("70.5 2099-12-31 1", edited.getString("price") + " " + edited.getString("endDate") + " "
				+ edited.getString("otherRestrictions"));
		assertTrue(edited.getString("image").startsWith("groupBuy/picture?id=G1004"));
		assertTrue(httpGet(b.baseUrl + edited.getString("image")).length > 0);
	}

	@Test
	public void detailsShowTheGroupBuyItsOptionsAndACountdownThatStopsAtTheEnd() throws Exception {
		manager();
		BuyDetailsActivity a = open(BuyDetailsActivity.class, new Intent().putExtra("id", "G1001"));
		assertTrue(waitFor(() -> text(a, R.id.tuanTitle).equals("双人下午茶套餐") && !loading(a), WAIT));
		assertEquals("蛋糕两份、饮品两杯 | 12购买 | ￥ 128 | ￥ 88 | (支付完成2小时后可使用) | 每桌限用一张",
				String.join(" | ", text(a, R.id.tuanDetail), text(a, R.id.tuanPeople), text(a, R.id.tuanListPrice),
						text(a, R.id.tuanPrice), text(a, R.id.tuanEffectiveTime), text(a, R.id.tuanOtherRestrictionsText)));
		int[] marks = { R.id.selected1, R.id.selected2, R.id.selected3, R.id.selected4, R.id.selected5, R.id.selected6,
				R.id.selected7 };
		StringBuilder shown = new StringBuilder();
		for (int id : marks) {
			shown.append(a.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0");
		}
		// Marks read selected1 to selected7, 1 for visible; for G1001 only the first, third and
		// sixth show.
		assertEquals("1010010", shown.toString());
		assertTrue(waitFor(() -> width(a.findViewById(R.id.area_img)) == 240, WAIT));
		String first = text(a, R.id.end_time);
		assertTrue(first, first.matches("\\d+天\\d+时\\d+分\\d+秒"));
		// The countdown must tick: its text changes within WAIT.
		assertTrue(waitFor(() -> !text(a, R.id.end_time).equals(first), WAIT));

		// startCountdown(2) must reach zero, then still read zero after another 1500 ms instead of
		// going below.
		a.startCountdown(2);
		assertTrue(waitFor(() -> text(a, R.id.end_time).equals("0天0时0分0秒"), WAIT));
		waitFor(() -> false, 1500);
		assertEquals("0天0时0分0秒", text(a, R.id.end_time));

		// G1003 is ended and G1004 past its end date, so each shows a status text instead of a
		// countdown.
		BuyDetailsActivity ended = open(BuyDetailsActivity.class, new Intent().putExtra("id", "G1003"));
		assertTrue(waitFor(() -> text(ended, R.id.end_time).equals("已经结束"), WAIT));
		BuyDetailsActivity expired = open(BuyDetailsActivity.class, new Intent().putExtra("id", "G1004"));
		assertTrue(waitFor(() -> text(expired, R.id.end_time).equals("已经过期"), WAIT));
	}

	/**
	 * Each post toasts the first rule still broken, in a fixed order; the log is cut at the
	 * screen's opening so that only this test's requests are checked for groupBuy/save.
	 */
	@Test
	public void theFormRefusesEachMissingOrWrongFieldInTurn() throws Exception {
		BackendServer b = manager();
		int logged = b.log.length();
		AddBuyActivity a = open(AddBuyActivity.class, new Intent());
		View post = a.findViewById(R.id.tuanPostBuy);
		post.performClick();
		assertEquals("请填写团购名称!", toast());
		type(a, R.id.tuanTitle, "试吃");
		post.performClick();
		assertEquals("请设置团购图片!", toast());
		galleryPicture(a);
		post.performClick();
		assertEquals("请填写团购详情!", toast());
		type(a, R.id.tuanDetail, "小份");
		post.performClick();
		assertEquals("请填写团购原价!", toast());
		// A lone dot counts as no list price at all.
		type(a, R.id.tuanListPrice, ".");
		post.performClick();
		assertEquals("请填写团购原价!", toast());
		type(a, R.id.tuanListPrice, "9.9");
		post.performClick();
		assertEquals("请填写团购现价!", toast());
		type(a, R.id.tuanPrice, ".");
		post.performClick();
		assertEquals("请填写团购现价!", toast());
		// 9.90 against 9.9 is refused as not lower, so prices compare as numbers; 12 is refused
		// likewise and 8.5 passes.
		type(a, R.id.tuanPrice, "9.90");
		post.performClick();
		assertEquals("团购现价要小于原价!", toast());
		type(a, R.id.tuanPrice, "12");
		post.performClick();
		assertEquals("团购现价要小于原价!", toast());
		type(a, R.id.tuanPrice, "8.5");
		post.performClick();
		assertEquals("请填写团购开始时间!", toast());
		pickDate(a, R.id.tuanValidAgo, 2030, 5, 2);
		post.performClick();
		assertEquals("请填写团购结束时间!", toast());
		// An end date equal to the start is refused just as one a day earlier is.
		pickDate(a, R.id.tuanValidAfter, 2030, 5, 2);
		post.performClick();
		assertEquals("团购结束时间要要大于开始时间!", toast());
		pickDate(a, R.id.tuanValidAfter, 2030, 5, 1);
		post.performClick();
		assertEquals("团购结束时间要要大于开始时间!", toast());
		assertFalse(b.log.substring(logged).contains("groupBuy/save"));
	}

	/**
	 * The backend's refusals for a delete and an end show in dialogs once loading stops, and a
	 * save while unreachable toasts the failure and keeps the form open.
	 */
	@Test
	public void failedRepliesCloseTheLoadingDialogAndSayWhy() throws Exception {
		BackendServer b = manager();
		ManagementBuyActivity m = open(ManagementBuyActivity.class, new Intent());
		ListView list = (ListView) m.findViewById(R.id.tuanList);
		assertTrue(scrolledTo(list, 4, m));
		// G1003 was loaded as ended, so its delete button shows; marking it in progress only in
		// the seed makes the backend refuse.
		seedRecord("groupBuys", "id", "G1003").put("status", "1");
		row(list, 2).findViewById(R.id.deleted).performClick();
		tap(view(latestDialog(), R.id.btn_cancel));
		assertTrue(waitFor(() -> texts(latestDialog()).contains("进行中的团购不能删除") && !loading(m), WAIT));
		assertEquals(4, list.getAdapter().getCount());
		row(list, 0).findViewById(R.id.cancel).performClick();
		// The status changes after the confirm dialog opened and before it is confirmed, so the
		// row still offered 结束.
		seedRecord("groupBuys", "id", "G1001").put("status", "0");
		tap(view(latestDialog(), R.id.btn_cancel));
		assertTrue(waitFor(() -> texts(latestDialog()).contains("团购当前状态不能结束") && !loading(m), WAIT));

		AddBuyActivity a = open(AddBuyActivity.class, new Intent().putExtra("id", "G1002"));
		assertTrue(waitFor(() -> text(a, R.id.tuanTitle).equals("四人火锅套餐") && !loading(a), WAIT));
		assertTrue(whileBackendUnreachable(() -> {
			a.findViewById(R.id.tuanPostBuy).performClick();
			return toasted(a, "上传数据失败,请重试!");
		}));
		assertFalse(a.isFinishing());
	}

	/**
	 * When the picked URI has no DATA column, the form posts the picture it saved as
	 * eyoukmobile/myIcon.jpg.
	 */
	@Test
	public void aPickerWithoutAFilePathPostsTheSavedIcon() throws Exception {
		BackendServer b = manager();
		new File(Environment.getExternalStorageDirectory(), "eyoukmobile").mkdirs();
		AddBuyActivity a = open(AddBuyActivity.class, new Intent().putExtra("id", "G1002"));
		assertTrue(waitFor(() -> text(a, R.id.myicon).isEmpty() && !loading(a), WAIT));
		Gallery.noPath = true;
		try {
			galleryPicture(a);
		} finally {
			// noPath is static and read on every query, so it is reset even if the pick fails,
			// keeping DATA for later tests.
			Gallery.noPath = false;
		}
		a.findViewById(R.id.tuanPostBuy).performClick();
		assertTrue(toasted(a, "发布成功!"));
		assertArrayEquals(Files.readAllBytes(Paths.get(Environment.getExternalStorageDirectory().getPath(), "eyoukmobile/myIcon.jpg")),
				httpGet(b.baseUrl + seedRecord("groupBuys", "id", "G1002").getString("image")));
	}

	/**
	 * In progress shows only end, ended shows resume and delete, expired shows delete and edit.
	 */
	@Test
	public void eachGroupBuyStatusShowsItsOwnButtons() throws Exception {
		manager();
		ManagementBuyActivity a = open(ManagementBuyActivity.class, new Intent());
		ListView list = (ListView) a.findViewById(R.id.tuanList);
		assertTrue(scrolledTo(list, 4, a));
		assertEquals("进行中 | 结束", buttons(list, 0));
		assertEquals("已经结束 | 继续 | 删除", buttons(list, 2));
		assertEquals("已过期 | 删除 | 编辑", buttons(list, 3));
	}

	/**
	 * Joins the status text with the texts of the visible buttons among start, cancel, deleted and
	 * edit, always in that order.
	 */
	private static String buttons(ListView list, int i) {
		View row = row(list, i);
		StringBuilder sb = new StringBuilder(((TextView) row.findViewById(R.id.Status)).getText());
		for (int id : new int[] { R.id.start, R.id.cancel, R.id.deleted, R.id.edit }) {
			if (row.findViewById(id).getVisibility() == View.VISIBLE) {
				sb.append(" | ").append(((TextView) row.findViewById(id)).getText());
			}
		}
		return sb.toString();
	}

	private static int width(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Clicks the field to open its picker, then sets and confirms year, 1-based month and day.
	 */
	private static void pickDate(Activity a, int id, int year, int month, int day) {
		a.findViewById(id).performClick();
		pickDate(year, month, day);
	}

	/** Picks a picture as the gallery would hand it back: a content URI whose DATA column names the file. */
	private static File galleryPicture(Activity a) throws Exception {
		// A temp copy of the image is what Gallery serves and what callers compare uploads
		// against.
		File f = File.createTempFile("pick", ".png");
		f.deleteOnExit();
		Files.copy(Paths.get("stubs/server/file/tuan2.png"), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Gallery.file = f;
		// Registers Gallery under the authority of the URI handed back below, so the form's query
		// and file open reach it.
		Robolectric.setupContentProvider(Gallery.class, "com.tellavio.mobile.tuan.gallery");
		a.findViewById(R.id.myicon).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.tellavio.mobile.tuan.gallery/images/1")));
		assertEquals("添加照片成功!", toast());
		assertNotNull(a.findViewById(R.id.myicon).getBackground());
		return f;
	}

	/**
	 * Serves the same picture for any URI; file and noPath are static because Robolectric creates
	 * the instance, so the test sets them before the form asks.
	 */
	public static class Gallery extends ContentProvider {
		static File file;
		/** Like a documents or cloud picker: no DATA column. */
		static boolean noPath;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order are ignored; with noPath the lone column is
			// DISPLAY_NAME holding the file name, otherwise DATA holding its full path.
			MatrixCursor c = new MatrixCursor(new String[] { noPath ? MediaStore.MediaColumns.DISPLAY_NAME : MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { noPath ? file.getName() : file.getPath() });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
