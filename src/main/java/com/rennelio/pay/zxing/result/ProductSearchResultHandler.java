/*
 * ResultHandlerFactory creates this handler for ISBN results; unlike the two-argument handlers, it
 * also passes the raw decoder Result to the base constructor.
 */
package com.rennelio.pay.zxing.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.tellavio.mobile.activity.R;

/**
 * Handles ISBN barcode results.
 */
public final class ProductSearchResultHandler extends ResultHandler {

  /**
   * Four labels in order: product search, book search, book-contents search and custom product
   * search.
   */
  private static final int[] buttonIds = new int[] {
      R.string.button_product_search,
      R.string.button_book_search,
      R.string.button_search_book_contents,
      R.string.button_custom_product_search
  };

  public ProductSearchResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
  }

}
