/*
 * Wraps a calendar-type parsed barcode result for the capture activity, forwarding the activity
 * and result to the ResultHandler base constructor; its one button label is the add-to-calendar
 * string.
 */
package com.rennelio.pay.zxing.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;
import com.tellavio.mobile.activity.R;

/**
 * Handles appointments and other events.
 */
public final class CalendarResultHandler extends ResultHandler {

  private static final String TAG = CalendarResultHandler.class.getSimpleName();

  private static final int[] buttonIds = new int[] { R.string.button_add_calendar };

  public CalendarResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

}
