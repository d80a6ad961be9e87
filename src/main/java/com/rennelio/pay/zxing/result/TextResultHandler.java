/*
 * ResultHandlerFactory uses this as the fallback for every parsed type it doesn't map elsewhere;
 * it passes the activity, the parsed result and the raw result to the base constructor.
 */
package com.rennelio.pay.zxing.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.tellavio.mobile.activity.R;

/**
 * Handles plain text and every other result type.
 */
public final class TextResultHandler extends ResultHandler {

  /**
   * Four labels in order: web search, share by email, share by SMS and custom product search.
   */
  private static final int[] buttonIds = new int[] {
      R.string.button_web_search,
      R.string.button_share_by_email,
      R.string.button_share_by_sms,
      R.string.button_custom_product_search
  };

  public TextResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
  }

}
