/*
 * Gives the stats tests their shared steps on top of AppDriver: signing in as the manager of S001
 * and returning the backend, writing a day offset as the screens do, driving an open date picker,
 * holding one backend call's replies while an action runs, and reading a list row's text.
 */
package com.tellavio.mobile.stats;

import android.widget.Adapter;
import android.widget.ListView;

import com.tellavio.mobile.AppDriver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.BackendServer;

/** What the stats tests share: the manager's login, the days as the screens write them, reading the lists, holding a load. */
abstract class StatsScreens extends AppDriver {

	static BackendServer manager() throws Exception {
		loginAsManager("S001");
		return backend();
	}

	/** The day d days before today, as the screens write it. */
	static String day(int d) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -d);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Sets the open date picker to the date ("yyyy-MM-dd") and confirms it. */
	static void pick(String date) {
		String[] p = date.split("-");
		pickDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}

	/** What the action returns, run while the backend holds its answers to the call; they go out after it. */
	static <T> T holding(String call, Callable<T> action) throws Exception {
		// The call's handler is swapped for one that blocks its request thread on the latch;
		// restoring the real handler before opening the latch lets later requests skip the wait,
		// even if the action throws.
		BackendServer.Call real = backend.calls.get(call);
		CountDownLatch done = new CountDownLatch(1);
		backend.calls.put(call, (request, session) -> {
			done.await();
			return real.answer(request, session);
		});
		try {
			return action.call();
		} finally {
			backend.calls.put(call, real);
			done.countDown();
		}
	}

	/** The texts row i of the list shows, as its adapter draws it. */
	static String row(ListView list, int i) {
		Adapter a = list.getAdapter();
		String texts = texts(a.getView(i, null, list));
		// A fresh view is drawn for position i rather than read off the screen, and a trailing "
		// |" is dropped, so "a | b |" reads "a | b".
		return texts.endsWith(" |") ? texts.substring(0, texts.length() - 2) : texts;
	}
}
