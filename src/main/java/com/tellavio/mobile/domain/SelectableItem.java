/*
 * Holds one label string, "" until setLabel replaces it.
 */
package com.tellavio.mobile.domain;

public class SelectableItem {

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
