/*
 * Turns a raw ZXing decode result into a type-specific ResultHandler. createHandler first parses
 * the raw result with ResultParser, then switches on the parsed type to pick which handler class
 * to build for the capture activity.
 */
package com.rennelio.pay.zxing.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.rennelio.pay.zxing.CaptureActivity;

/**
 * Manufactures Result handlers based on the type of the result.
 */
public final class ResultHandlerFactory {
	
	public static ResultHandler createHandler(CaptureActivity activity,
			Result rawResult) {
		ParsedResult result = parseResult(rawResult);
		ResultHandler resultHandler;
		switch (result.getType()) {
			case EMAIL_ADDRESS:
				resultHandler = new EmailResultHandler(activity, result);
				break;
			// PRODUCT results go to WebSearchResultHandler, while ISBN results go to
			// ProductSearchResultHandler; these two and the text fallback also receive rawResult.
			case PRODUCT:
				resultHandler = new WebSearchResultHandler(activity, result,
						rawResult);
				break;
			case GEO:
				resultHandler = new MapResultHandler(activity, result);
				break;
			case TEL:
				resultHandler = new PhoneResultHandler(activity, result);
				break;
			case CALENDAR:
				resultHandler = new CalendarResultHandler(activity, result);
				break;
			case ISBN:
				resultHandler = new ProductSearchResultHandler(activity,
						result, rawResult);
				break;
			// Any parsed type not listed here, such as URI, TEXT or WIFI, falls back to
			// TextResultHandler.
			default:
				resultHandler = new TextResultHandler(activity, result, rawResult);
		}
		return resultHandler;
	}


	  /**
	   * Delegates to ZXing's ResultParser, whose result type drives the switch in createHandler.
	   */
	  private static ParsedResult parseResult(Result rawResult) {
	    return ResultParser.parseResult(rawResult);
	  }

}
