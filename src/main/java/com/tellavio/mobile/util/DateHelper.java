/*
 * Formats and parses calendar days with one shared SimpleDateFormat in the default time zone.
 * Today, yesterday and the week bounds come from shifting a fresh current Calendar.
 */
package com.tellavio.mobile.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as "yyyy-MM-dd"; a week starts on Monday.
 */
public class DateHelper {

	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	public Date parseDate(String date) {
		try {
			return format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Days from startDate to endDate; negative when startDate is later. */
	public long daysBetween(String endDate, String startDate) {
		// Rounding absorbs a 23- or 25-hour day around a clock change: 23 hours gives 0.958, which
		// rounds to 1. Example: the 1st to the 3rd of a month gives 2.
		return Math.round((parseDate(endDate).getTime() - parseDate(startDate).getTime()) / (24.0 * 60 * 60 * 1000));
	}

	public String getToday() {
		return format.format(daysFromToday(0).getTime());
	}

	public String getYesterday() {
		return format.format(daysFromToday(-1).getTime());
	}

	public String getThisWeekStart() {
		return format.format(weekStart(0).getTime());
	}

	public String getLastWeekStart() {
		return format.format(weekStart(-7).getTime());
	}

	public String getLastWeekEnd() {
		// Monday minus one day is the previous Sunday.
		return format.format(weekStart(-1).getTime());
	}

	private Calendar daysFromToday(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar;
	}

	/** This week's Monday plus days. */
	private Calendar weekStart(int days) {
		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so Monday gives 0, Saturday 5 and
		// Sunday 6, which keeps Sunday at the end of the week.
		int sinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		calendar.add(Calendar.DAY_OF_MONTH, days - sinceMonday);
		return calendar;
	}
}
