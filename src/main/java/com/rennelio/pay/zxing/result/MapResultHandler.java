/*
 * Wraps a geographic parsed result, forwarding the activity and result to the ResultHandler
 * constructor; its button labels are the show-map and get-directions strings, in that order.
 */
package com.rennelio.pay.zxing.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;
import com.tellavio.mobile.activity.R;

/**
 * Handles geographic co-ordinates.
 */
public final class MapResultHandler extends ResultHandler {

  private static final int[] buttonIds = new int[] {
      R.string.button_show_map,
      R.string.button_get_directions
  };

  public MapResultHandler(Activity activity, ParsedResult result) {
    super(activity, result);
  }

}
