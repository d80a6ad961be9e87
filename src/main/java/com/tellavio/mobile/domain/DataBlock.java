/*
 * A named byte block; name starts as "" and content starts null.
 */
package com.tellavio.mobile.domain;

public class DataBlock {

	private String name = "";

	private byte[] content;

	public String getName() {
		return name;
	}

	public byte[] getContent() {
		return content;
	}
}
