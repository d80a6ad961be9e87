/*
 * Stand-in for the Umeng SDK's JsonUtil: fromMap turns a map into a JSON object, with the request's param
 * string under "param" when it is not empty.
 */
package com.umeng.common.util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public static JSONObject fromMap(Map<String, Object> map, String param) {
		JSONObject object = new JSONObject(map);
		if (param != null && param.length() > 0) {
			try {
				object.put("param", param);
			} catch (JSONException e) {
			}
		}
		return object;
	}
}
