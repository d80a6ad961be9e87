/*
 * ResultHandlerFactory creates this handler for PRODUCT-type results, passing the activity, the
 * parsed result and the raw result to the base constructor; its labels are product, web and custom
 * product search.
 */
package com.rennelio.pay.zxing.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.tellavio.mobile.activity.R;

/**
 * Handles product barcode results.
 */
public final class WebSearchResultHandler extends ResultHandler {

  private static final int[] buttonIds = new int[] {
      R.string.button_product_search,
      R.string.button_web_search,
      R.string.button_custom_product_search,
  };

  public WebSearchResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
  }

}
