/*
 * Parses a JSON reply envelope into a success flag, a message and a data string. A body that is
 * not JSON leaves success false and sets a fixed error message. Missing keys fall back to false or
 * to empty strings.
 */
package com.rennelio.pay.zxing;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Result of a key/QR request. The body is the JSON reply envelope (UTF-8): "success", "msg" and "data";
 * the other constructor is a failure with its message.
 */
public class DesKeyResult {
	private boolean success;
	private String message = "";
	private String data = "";

	public DesKeyResult(byte[] body) {
		try {
			JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
			// optBoolean accepts true or the string "true"; any other value gives false.
			success = json.optBoolean("success");
			message = json.optString("msg");
			data = json.optString("data");
		} catch (JSONException e) {
			message = "数据格式错误";
		}
	}

	public DesKeyResult(String errorMsg) {
		message = errorMsg;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public String getData() {
		return data;
	}

	/**
	 * Returns the same data string as getData.
	 */
	public String getDesKey() {
		return data;
	}
}
