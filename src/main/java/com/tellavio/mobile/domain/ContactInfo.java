/*
 * A serializable contact record with several aliased accessors: getShopName reads role,
 * setPassword writes remark, and setRememberPassword writes verified.
 */
package com.tellavio.mobile.domain;

import java.io.Serializable;

public class ContactInfo implements Serializable {

	/**
	 * Kept fixed so that serialized forms still load after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String name = "";

	private String phone = "";

	private String role = "";

	/**
	 * Boxed, so it stays null unless the four-argument constructor supplies it.
	 */
	private Long time;

	private String remark = "";

	private boolean verified;

	public ContactInfo() {
	}

	/**
	 * Leaves role as "" and time as null.
	 */
	public ContactInfo(String name, String phone) {
		this.name = name;
		this.phone = phone;
	}

	public ContactInfo(String name, String phone, String role, Long time) {
		this.name = name;
		this.phone = phone;
		this.role = role;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getRole() {
		return role;
	}

	public String getShopName() {
		return role;
	}

	public Long getTime() {
		return time;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * Writes the same field as setRemark; the two setters are interchangeable.
	 */
	public void setPassword(String remark) {
		this.remark = remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setRememberPassword(boolean verified) {
		this.verified = verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}
}
