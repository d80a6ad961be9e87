package com.tellavio.mobile.stats;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.ShopInfo;
import com.tellavio.mobile.domain.VersionInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** What the stats tests share: logging in as LoginActivity does, and reading the screens. */
abstract class StatsScreens {
	static final long WAIT = 10000;

	/** Consults, then logs in with phone and password and, for an account of several shops, into shopNo. */
	static ApiResponse login(String phone, String password, String shopNo) throws Exception {
		AppDriver.backend();
		ApiFacade.sendWithContext(RuntimeEnvironment.getApplication(), new VersionInfo());
		ArrayList<ShopInfo> shops = new ArrayList<ShopInfo>();
		ApiResponse rs = ApiFacade.sendWithPromotions(phone, password, shops, "", new ArrayList<String>());
		if (rs != null && rs.isSuccess() && !shops.isEmpty()) {
			rs = ApiFacade.sendWithStrings(phone, "", shopNo, new ArrayList<String>());
		}
		return rs;
	}

	static BackendServer manager() throws Exception {
		login("13800000001", "123456", "S001");
		return AppDriver.backend();
	}

	/** The day d days before today, as the screens write it. */
	static String day(int d) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -d);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static String dialogText() {
		Dialog d = dialog();
		return d == null ? "" : AppDriver.texts(d.getWindow().getDecorView());
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Sets the open date picker to the date ("yyyy-MM-dd") and confirms it. */
	static void pick(String date) {
		DatePickerDialog d = (DatePickerDialog) dialog();
		String[] p = date.split("-");
		d.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> true, 0);
	}

	/** The texts row i of the list shows, as its adapter draws it. */
	static String row(ListView list, int i) {
		Adapter a = list.getAdapter();
		String texts = AppDriver.texts(a.getView(i, null, list));
		return texts.endsWith(" |") ? texts.substring(0, texts.length() - 2) : texts;
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
