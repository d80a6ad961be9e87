/*
 * Pairs a label with raw value bytes for printing.
 */
package com.tellavio.mobile.domain;

/** One receipt line: a label and its value bytes (the value may be null). */
public class PrintLine {

	private String label = "";

	private byte[] value;

	public PrintLine(String label, byte[] value) {
		this.label = label;
		// Stores the caller's array without copying it, so later changes to that array show up
		// here.
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public byte[] getValue() {
		return value;
	}
}
