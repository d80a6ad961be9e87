/*
 * Wraps an email-address parsed result, forwarding the activity and result to the ResultHandler
 * constructor; its button labels are the email and add-contact strings, in that order.
 */
package com.rennelio.pay.zxing.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;
import com.tellavio.mobile.activity.R;

/**
 * Handles email address results.
 */
public final class EmailResultHandler extends ResultHandler {

  private static final int[] buttonIds = new int[] {
      R.string.button_email,
      R.string.button_add_contact
  };

  public EmailResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

}
