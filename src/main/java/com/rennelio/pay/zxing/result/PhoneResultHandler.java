/*
 * Wraps a telephone parsed result, forwarding the activity and result to the ResultHandler
 * constructor; its button labels are the dial and add-contact strings, in that order.
 */
package com.rennelio.pay.zxing.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;
import com.tellavio.mobile.activity.R;

/**
 * Handles phone numbers.
 */
public final class PhoneResultHandler extends ResultHandler {

  private static final int[] buttonIds = new int[] {
      R.string.button_dial,
      R.string.button_add_contact
  };

  public PhoneResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

}
