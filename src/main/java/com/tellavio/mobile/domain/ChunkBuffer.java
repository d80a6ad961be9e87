/*
 * A mutable TLV node with public fields; a nested item hangs off child.
 */
package com.tellavio.mobile.domain;

/** One TLV item: tag bytes, length bytes, value bytes, and its first nested item. */
public class ChunkBuffer {

	public byte[] tag;

	/**
	 * Kept apart from tag.length; nothing here keeps the two in step.
	 */
	public int tagSize;

	public byte[] lengthField;

	public int lengthFieldSize;

	public byte[] value;

	/**
	 * Has no accessor; read and write the public field directly.
	 */
	public ChunkBuffer child;

	public byte[] getTag() {
		return tag;
	}

	public void setTag(byte[] tag) {
		this.tag = tag;
	}

	public int getTagSize() {
		return tagSize;
	}

	/**
	 * Writes tagSize despite its name; setLength and setLengthSize likewise write lengthField and
	 * lengthFieldSize.
	 */
	public void setTagLength(int tagSize) {
		this.tagSize = tagSize;
	}

	public byte[] getLengthField() {
		return lengthField;
	}

	public void setLength(byte[] lengthField) {
		this.lengthField = lengthField;
	}

	public int getLengthFieldSize() {
		return lengthFieldSize;
	}

	public void setLengthSize(int lengthFieldSize) {
		this.lengthFieldSize = lengthFieldSize;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}
}
