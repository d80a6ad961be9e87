/*
 * Turns a backend reply text into typed fields: parse reads the JSON envelope, and each
 * constructor decides what a text that is not JSON becomes. The decrypted-reply constructor keeps
 * such text as the error message with success left false. The plain-body constructors treat it as
 * successful data instead. The getters and their aliases read the same fields, and the few setters
 * let callers overwrite values after parsing.
 */
package com.tellavio.mobile.domain;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply of every backend call. The decrypted reply text is one JSON object, any key may be missing:
 * {"success":bool, "code":"<error code>", "msg":"<message>", "more":bool, "data":"<string>",
 *  "singleData":"<string>", "singleDatas":["<string>",...], "obj":{...}, "rows":[{...},...]}
 * "more" is true when more pages follow. Missing strings read as "", a missing singleDatas as an empty array.
 */
public class ApiResponse {

	private boolean success;

	public String errorCode = "";

	private String errorMsg = "";

	private boolean more;

	public String data = "";

	public String singleData = "";

	public String[] singleDatas = new String[0];

	/**
	 * Holds the parsed envelope, or an empty object when parsing failed, so getJson never returns
	 * null.
	 */
	private JSONObject json = new JSONObject();

	public ApiResponse() {
	}

	public ApiResponse(String decryptedJson) {
		if (!parse(decryptedJson)) {
			errorMsg = decryptedJson;
		}
	}

	/**
	 * A plain (not encrypted) HTTP 200 body, as bytes (UTF-8) or text: read as the envelope when it
	 * is one, else kept whole in data as a success.
	 */
	public ApiResponse(byte[] body, String message) {
		this(new String(body, StandardCharsets.UTF_8), message);
	}

	public ApiResponse(String body, String message) {
		if (!parse(body)) {
			// Example: body "OK" gives success true, data "OK" and errorMsg message. A JSON body
			// such as {"success":false} ignores message and keeps success false.
			success = true;
			data = body;
			errorMsg = message;
		}
	}

	private boolean parse(String text) {
		try {
			// When the constructor throws, json keeps its previous value and none of the fields
			// below are touched.
			json = new JSONObject(text);
		} catch (JSONException e) {
			return false;
		}
		success = json.optBoolean("success");
		errorCode = json.optString("code", "");
		errorMsg = json.optString("msg", "");
		more = json.optBoolean("more");
		data = json.optString("data", "");
		singleData = json.optString("singleData", "");
		// A singleDatas value that is missing or is not an array leaves the empty array in place.
		JSONArray array = json.optJSONArray("singleDatas");
		if (array != null) {
			singleDatas = new String[array.length()];
			for (int i = 0; i < singleDatas.length; i++) {
				singleDatas[i] = array.optString(i, "");
			}
		}
		return true;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getMessage() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean hasMore() {
		return more;
	}

	public void setMore(boolean more) {
		this.more = more;
	}

	public String getData() {
		return data;
	}

	public String getSingleData() {
		return singleData;
	}

	public JSONObject getJson() {
		return json;
	}
}
