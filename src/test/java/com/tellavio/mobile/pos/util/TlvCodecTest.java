/*
 * Round-trips hand-built byte layouts through TlvCodec: parseTlv builds ChunkBuffer items,
 * findTlvValue looks a tag up in a list, and encodeTlv must give back the exact input bytes. join
 * and filled build the inputs, which cover a two-byte long length, constructed templates with
 * two-byte and one-byte lengths, and a length longer than the data.
 */
package com.tellavio.mobile.pos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.tellavio.mobile.domain.ChunkBuffer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * TlvCodec reads two-byte 9Fxx tags, long-form lengths (0x8n and n length bytes, low byte first)
 * and constructed tags, whose first nested item it keeps in child; encodeTlv writes the same bytes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TlvCodecTest {

	@Test
	public void longLengthRoundTrip() {
		byte[] longValue = filled(300, (byte) 0x41);
		// 0x82 2C 01 declares 300 bytes, low byte first (0x012C), and a short 9F2E item follows.
		byte[] data = join(new byte[] { (byte) 0x9f, 0x1a, (byte) 0x82, 0x2c, 0x01 }, longValue,
				new byte[] { (byte) 0x9f, 0x2e, 0x03, '1', '2', '3' });

		List<ChunkBuffer> items = TlvCodec.parseTlv(data);

		assertEquals(2, items.size());
		assertArrayEquals(TlvTags.tag9F1A, items.get(0).getTag());
		// getLengthFieldSize reports the two length bytes after the 0x82 marker.
		assertEquals(2, items.get(0).getLengthFieldSize());
		assertArrayEquals(longValue, items.get(0).getValue());
		assertArrayEquals("123".getBytes(), TlvCodec.findTlvValue(TlvTags.MERCHANT_NO, items));
		// A tag absent from the list gives an empty array, not null.
		assertEquals(0, TlvCodec.findTlvValue(TlvTags.TERMINAL_NO, items).length);
		// Writing back must reproduce the long form unchanged rather than shorten it.
		assertArrayEquals(data, TlvCodec.encodeTlv(items));
	}

	@Test
	public void nestedRoundTrip() {
		// 0x81 C8 is a single length byte of 200, so the inner block is 4 + 200 + 5 = 209 bytes.
		byte[] inner = join(new byte[] { (byte) 0x9f, 0x1a, (byte) 0x81, (byte) 0xc8 }, filled(200, (byte) 0x30),
				new byte[] { (byte) 0x9f, 0x2f, 0x02, '4', '5' });
		// BF0C is constructed; its length of 209 is written as 0x82, then the low byte 209 and the
		// high byte 0.
		byte[] data = join(new byte[] { (byte) 0xbf, 0x0c, (byte) 0x82, (byte) inner.length, 0x00 }, inner,
				new byte[] { (byte) 0x9f, 0x20, 0x02, '0', '1' });

		List<ChunkBuffer> items = TlvCodec.parseTlv(data);

		assertEquals(2, items.size());
		ChunkBuffer template = items.get(0);
		assertArrayEquals(new byte[] { (byte) 0xbf, 0x0c }, template.getTag());
		assertArrayEquals(inner, template.getValue());
		// child holds only the first nested item; the second, 9F2F, is reached by parsing the
		// template's value again as its own list.
		assertArrayEquals(TlvTags.tag9F1A, template.child.getTag());
		assertEquals(200, template.child.getValue().length);
		// A primitive item has no child.
		assertNull(items.get(1).child);
		assertArrayEquals("01".getBytes(), TlvCodec.findTlvValue(TlvTags.REVERSAL_FLAG, items));
		List<ChunkBuffer> children = TlvCodec.parseTlv(template.getValue());
		assertArrayEquals("45".getBytes(), TlvCodec.findTlvValue(TlvTags.TERMINAL_NO, children));
		assertArrayEquals(data, TlvCodec.encodeTlv(items));
	}

	@Test
	public void nestedWithOneLengthByte() {
		// 145 is 0x91, past 0x7F, so even this inner item uses the 0x81 form; the inner block is
		// 154 bytes, which still fits one length byte.
		byte[] inner = join(new byte[] { (byte) 0x9f, 0x1a, (byte) 0x81, (byte) 0x91 }, filled(145, (byte) 0x30),
				new byte[] { (byte) 0x9f, 0x2f, 0x02, '4', '5' });
		byte[] data = join(new byte[] { (byte) 0xbf, 0x0c, (byte) 0x81, (byte) inner.length }, inner,
				new byte[] { (byte) 0x9f, 0x20, 0x02, '0', '1' });

		List<ChunkBuffer> items = TlvCodec.parseTlv(data);

		assertEquals(2, items.size());
		assertArrayEquals(inner, items.get(0).getValue());
		assertArrayEquals(TlvTags.tag9F1A, items.get(0).child.getTag());
		assertEquals(145, items.get(0).child.getValue().length);
		assertArrayEquals("01".getBytes(), TlvCodec.findTlvValue(TlvTags.REVERSAL_FLAG, items));
		assertArrayEquals(data, TlvCodec.encodeTlv(items));
	}

	@Test
	public void truncatedInputGivesEmptyList() {
		// 0x82 FF 00 claims 255 bytes but only one follows; the result is an empty list rather
		// than a short item.
		byte[] data = { (byte) 0x9f, 0x2e, (byte) 0x82, (byte) 0xff, 0x00, '1' };

		assertEquals(0, TlvCodec.parseTlv(data).size());
	}

	private static byte[] filled(int length, byte b) {
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, b);
		return bytes;
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
