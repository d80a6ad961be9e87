/*
 * A request entity whose body is JSON built from the map passed to the constructor plus the string
 * given to setParam. getBody rebuilds it on every call, so later map changes show up. toJson
 * always returns null.
 */
package com.umeng.xp.body;

import com.umeng.common.util.JsonUtil;
import com.umeng.common.net.RequestEntity;

import java.util.Map;

import org.json.JSONObject;

public class MapBody extends RequestEntity{
	
	private Map<String,Object> params;
	public MapBody(Map<String, Object> data){
		super("");
		this.params = data;
	}
	@Override
	public JSONObject toJson() {
		return null;
	}

	@Override
	public void setParam(String param) {
		this.param = param;
	}

	@Override
	public String getBody() {
		JSONObject object = JsonUtil.fromMap(params,param);		
		return object.toString();
	}

	@Override
	public String getType() {
		return RequestEntity.BODY_TYPE;
	}

}
