/*
 * An abstract base that holds the activity, the parsed barcode result and an optional raw ZXing
 * result. Its constructors are package-private, so only classes in this package can extend it.
 */
package com.rennelio.pay.zxing.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Base of the handlers ResultHandlerFactory picks for a decoded barcode.
 */
public abstract class ResultHandler {
	private final Activity activity;
	private final ParsedResult result;
	private final Result rawResult;

	ResultHandler(Activity activity, ParsedResult result) {
		// The two-argument form leaves rawResult null.
		this(activity, result, null);
	}

	ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		this.activity = activity;
		this.result = result;
		this.rawResult = rawResult;
	}
}
