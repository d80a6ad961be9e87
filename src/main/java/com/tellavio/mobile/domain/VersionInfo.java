/*
 * A version-check record with no setters. getContent aliases message, getDownloadUrl aliases url,
 * and force defaults to false.
 */
package com.tellavio.mobile.domain;

public class VersionInfo {

	private String code = "";

	private String versionName = "";

	private String message = "";

	private String url = "";

	private boolean force;

	public String getCode() {
		return code;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getMessage() {
		return message;
	}

	public String getContent() {
		return message;
	}

	public String getUrl() {
		return url;
	}

	public String getDownloadUrl() {
		return url;
	}

	/**
	 * A plain flag; nothing here ties it to code or versionName.
	 */
	public boolean isForce() {
		return force;
	}
}
