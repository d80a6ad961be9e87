/*
 * Each call builds its print bytes into a fresh stream, and writeItem writes every item as tag,
 * then length, then value. encode emits one item per line in list order, and an empty list gives
 * an empty array. Because each output is a complete item sequence, outputs can be concatenated
 * byte by byte.
 */
package com.tellavio.mobile.pos.util;

import com.tellavio.mobile.domain.PrintLine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Print data for the terminal (operate 6): a TLV list that TlvCodec.parseTlv reads back. Each
 * line is one item of tag 9F1A whose value is the label in GBK followed by the line's value
 * bytes; an image is one item of tag 9F1B holding the image file. Lengths above 127 use the
 * long form, 0x80 | n followed by n length bytes, low byte first. A text list and an image can
 * be joined into one print job.
 */
public class PrintEncoder {

	public static byte[] encode(List<PrintLine> lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (PrintLine line : lines) {
			byte[] label = line.getLabel().getBytes(Charset.forName("GBK"));
			// A null value adds no bytes, so the item holds only the label.
			byte[] value = line.getValue() == null ? new byte[0] : line.getValue();
			byte[] text = new byte[label.length + value.length];
			System.arraycopy(label, 0, text, 0, label.length);
			System.arraycopy(value, 0, text, label.length, value.length);
			writeItem(out, TlvTags.tag9F1A, text);
		}
		return out.toByteArray();
	}

	public static byte[] encodeImage(byte[] imageFileBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeItem(out, TlvTags.tag9F1B, imageFileBytes);
		return out.toByteArray();
	}

	private static void writeItem(ByteArrayOutputStream out, byte[] tag, byte[] value) {
		out.write(tag, 0, tag.length);
		int length = value.length;
		// Example: length 300 (0x012C) gives size 2, written as 0x82, 0x2C, 0x01. Length 127 stays
		// one byte, 0x7F, and length 128 becomes 0x81, 0x80.
		if (length > 0x7f) {
			int size = 0;
			// Counts the bytes needed to hold length by shifting right eight bits until nothing is
			// left.
			for (int rest = length; rest > 0; rest >>= 8) {
				size++;
			}
			out.write(0x80 | size);
			for (int i = 0; i < size; i++) {
				out.write((length >> (i * 8)) & 0xff);
			}
		} else {
			out.write(length);
		}
		out.write(value, 0, length);
	}
}
