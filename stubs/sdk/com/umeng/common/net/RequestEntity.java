/*
 * Stand-in for the Umeng SDK's RequestEntity: the base of a request body (MapBody extends it).
 */
package com.umeng.common.net;

import org.json.JSONObject;

public abstract class RequestEntity {
	public static final String BODY_TYPE = "json";

	protected String param;

	public RequestEntity(String param) {
		this.param = param;
	}

	public abstract JSONObject toJson();

	public abstract void setParam(String param);

	public abstract String getBody();

	public abstract String getType();
}
