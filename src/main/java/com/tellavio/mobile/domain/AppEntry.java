/*
 * A serializable launcher entry holding strings and an icon resource id. Every string defaults to
 * "", and the class has no setters, so values are fixed once a constructor has run.
 */
package com.tellavio.mobile.domain;

import java.io.Serializable;

public class AppEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url = "";

	private String className = "";

	private String type = "";

	private String key = "";

	private String name = "";

	private String permission = "";

	private int iconRes;

	/**
	 * Neither constructor sets iconUrl or iconPath, so both stay "".
	 */
	private String iconUrl = "";

	private String iconPath = "";

	public AppEntry() {
	}

	public AppEntry(String url, String className, String type, String key, String name, String permission, int iconRes) {
		this.url = url;
		this.className = className;
		this.type = type;
		this.key = key;
		this.name = name;
		this.permission = permission;
		this.iconRes = iconRes;
	}

	public String getUrl() {
		return url;
	}

	public String getClassName() {
		return className;
	}

	public String getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getPermission() {
		return permission;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getIconPath() {
		return iconPath;
	}

	/**
	 * Returns the int autoboxed, so the result is never null; it is 0 when the default constructor
	 * was used.
	 */
	public Integer getIconRes() {
		return iconRes;
	}
}
