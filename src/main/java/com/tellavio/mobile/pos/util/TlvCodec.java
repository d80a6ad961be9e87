/*
 * Converts between TLV byte strings (tag, length, value) and lists of ChunkBuffer items. parseTlv
 * walks the bytes with a three-state loop and returns an empty list as soon as any field would run
 * past the end. encodeTlv writes a list back out from each item's stored tag, length and value
 * bytes. findTlvValue looks up a tag among the top-level items of a parsed list. Multi-byte
 * lengths are read and rebuilt low byte first in both directions, so parseTlv and encodeTlv agree
 * on byte order.
 */
package com.tellavio.mobile.pos.util;

import android.util.Log;

import com.tellavio.mobile.domain.ChunkBuffer;

import java.util.ArrayList;
import java.util.List;

public class TlvCodec {
	/**
	 * 解析 TLV 字节串，按 T（标签）、L（长度）、V（值）的顺序逐项读取。
	 * 长度字节最高位为 0 时，该字节即为值的长度；为 1 时，低 7 位表示后面
	 * 长度字节的个数，这些字节按低字节在前累加成值的长度。
	 * 构造类型标签（0x20 位）的值会递归解析，第一个子项存入 child，
	 * 之后照常读取该项的长度和值。
	 */
	 public static List<ChunkBuffer> parseTlv(byte[] buffer)
        {
            Log.i("TLV", CommonUtil.bytesToHex(buffer));
            int index = 0;
            // valueLen carries the length decoded in state 76 over to state 86; index is the only
            // read position and it only moves forward.
            int valueLen = 0;
            byte[] valueBytes = null;
            List<ChunkBuffer> list = new ArrayList<ChunkBuffer>();
            ChunkBuffer chunkBuffer = null;
            // 状态：84 ('T') 标签，76 ('L') 长度，86 ('V') 值
            int state = 84;
            // An item is added only in state 86, so an item whose bytes stop right after its tag
            // or length field is left out without an error.
            while (index < buffer.length)
            {
                switch (state)
                {
                    case 84:
                        chunkBuffer = new ChunkBuffer();
                        // Bit 0x20 of the first tag byte marks a constructed tag: 0x70 has it,
                        // 0x9F does not.
                        if ((buffer[index] & 0x20) != 0x20)// primitive tag
                        {
                            chunkBuffer.child = null;
                            // When the low five bits are all set, more tag bytes follow; each
                            // following byte with its top bit set continues the tag, and the first
                            // without it ends the tag. For 9F 02, n stops at index + 1 and the tag
                            // is 2 bytes.
                            if ((buffer[index] & 0x1f) == 0x1f)// long tag
                            {
                                int n = index;
                                do
                                {
                                    ++n;
                                    // Running off the end inside a tag discards every item read so
                                    // far, as every bounds failure in this method does.
                                    if (n >= buffer.length)
                                        return new ArrayList<ChunkBuffer>();
                                }
                                while ((buffer[n] & 0x80) == 0x80);
                                chunkBuffer.tag = new byte[n - index + 1];
                                System.arraycopy(buffer, index, chunkBuffer.tag, 0, n - index + 1);
                                chunkBuffer.tagSize = n - index + 1;
                                index += n - index + 1;
                            }
                            else
                            {
                                chunkBuffer.tag = new byte[1];
                                System.arraycopy(buffer, index, chunkBuffer.tag, 0, 1);
                                chunkBuffer.tagSize = 1;
                                index += 1;
                            }
                        }
                        else// constructed tag: the value is parsed recursively
                        {
                            if ((buffer[index] & 0x1f) == 0x1f)// long tag
                            {
                                int n = index;
                                do
                                {
                                    ++n;
                                    if (n >= buffer.length)
                                        return new ArrayList<ChunkBuffer>();
                                }
                                while ((buffer[n] & 0x80) == 0x80);
                                chunkBuffer.tag = new byte[n - index + 1];
                                System.arraycopy(buffer, index, chunkBuffer.tag, 0, n - index + 1);
                                chunkBuffer.tagSize = n - index + 1;
                                index += n - index + 1;
                            }
                            else
                            {
                                chunkBuffer.tag = new byte[1];
                                System.arraycopy(buffer, index, chunkBuffer.tag, 0, 1);
                                chunkBuffer.tagSize = 1;
                                index += 1;
                            }

                            // This branch reads the length only to cut out the value for
                            // recursion; index is not advanced, so state 76 decodes the same
                            // length again.
                            if (index >= buffer.length)
                                return new ArrayList<ChunkBuffer>();
                            if ((buffer[index] & 0x80) == 0x80)
                            {
                                // long form: the low 7 bits give the number of length bytes that follow
                                int len_of_len = buffer[index] & 0x7f;
                                if (!fits(buffer, index + 1, len_of_len))
                                    return new ArrayList<ChunkBuffer>();
                                valueLen = 0;
                                for (int i = 0; i < len_of_len; i++)
                                {
                                    // Length bytes add up low byte first: 82 2C 01 gives 0x2C +
                                    // (0x01 << 8) = 300.
                                    valueLen += (buffer[index + 1 + i] & 0xff) << (i * 8);
                                }
                                if (!fits(buffer, index + 1 + len_of_len, valueLen))
                                    return new ArrayList<ChunkBuffer>();
                                valueBytes = new byte[valueLen];
                                System.arraycopy(buffer, index + 1 + len_of_len,
                                        valueBytes, 0, valueLen);
                            }
                            else
                            {
                                valueLen = buffer[index];
                                if (!fits(buffer, index + 1, valueLen))
                                    return new ArrayList<ChunkBuffer>();
                                valueBytes = new byte[valueLen];
                                System.arraycopy(buffer, index + 1, valueBytes, 0, valueLen);
                            }
                            chunkBuffer.child = new ChunkBuffer();
                            // The value is parsed as its own TLV list; only its first item is
                            // kept, and an empty or unparsable value leaves child null.
                            List<ChunkBuffer> children = parseTlv(valueBytes);
                            chunkBuffer.child = children.isEmpty() ? null : children.get(0);
                            // index stays on the length byte, so the length and value
                            // of this item are read as well
                        }

                        valueLen = 0;
                        state = 76;
                        break;

                    case 76:
                        if ((buffer[index] & 0x80) == 0x80)// value length is
                                                           // greater than 127
                        {
                            valueLen = 0;
                            int len_of_len = buffer[index] & 0x7f; // number of
                                                                   // length bytes
                                                                   // that follow
                            if (!fits(buffer, index + 1, len_of_len))
                                return new ArrayList<ChunkBuffer>();
                            for (int i = 0; i < len_of_len; i++)
                                valueLen += (buffer[index + 1 + i] & 0xff) << (i * 8);

                            // lengthField keeps only the count bytes, not the 0x8n byte before
                            // them; encodeTlv writes that byte back for lengths above 127.
                            chunkBuffer.lengthField = new byte[len_of_len];
                            System.arraycopy(buffer, index + 1, chunkBuffer.lengthField, 0, len_of_len);
                            chunkBuffer.lengthFieldSize = len_of_len;
                            // Skips the prefix byte and the count bytes: for 82 2C 01, index moves
                            // by 3.
                            index += len_of_len + 1;
                        }
                        else
                        // value length is at most 127
                        {
                            chunkBuffer.lengthField = new byte[1];
                            System.arraycopy(buffer, index, chunkBuffer.lengthField, 0, 1);
                            chunkBuffer.lengthFieldSize = 1;

                            // With the top bit clear, the signed byte is already 0 to 127, so no
                            // masking is needed.
                            valueLen = chunkBuffer.lengthField[0];

                            index++; // move pointer to the value (V)
                        }

                        state = 86;
                        break;

                    case 86:
                        // fits also rejects a negative valueLen, which the int sum can give when a
                        // fourth length byte is 0x80 or above.
                        if (!fits(buffer, index, valueLen))
                            return new ArrayList<ChunkBuffer>();
                        chunkBuffer.value = new byte[valueLen];
                        System.arraycopy(buffer, index, chunkBuffer.value, 0, valueLen);
                        index += valueLen;

                        list.add(chunkBuffer);
                        state = 84;
                        break;

                    default:
                        return new ArrayList<ChunkBuffer>();
                }

            } // while
            return list;
        }
	 
	 /**
	  * Checks that len bytes from offset lie inside buffer, comparing len with buffer.length -
	  * offset so offset + len cannot overflow. For length 10 and offset 8, len 3 gives 3 <= 2,
	  * which is false; len 0 at offset 10 passes.
	  */
	 private static boolean fits(byte[] buffer, int offset, int len) {
		 return offset >= 0 && len >= 0 && offset <= buffer.length
				 && len <= buffer.length - offset;
	 }
	 
	 /**
	  * The encoded list must fit the 4096-byte scratch array or System.arraycopy throws
	  * IndexOutOfBoundsException; the result is then trimmed to the bytes written. child is not
	  * written, so a constructed item goes out through its own value bytes.
	  */
	 public static byte[] encodeTlv(List<ChunkBuffer> chunkList) {
		 byte[] buffer = new byte[4096];
		 int length = 0;
		 for(int i = 0; i < chunkList.size(); i++) {
			 ChunkBuffer c = chunkList.get(i);
			 System.arraycopy(c.getTag(), 0, buffer, length, c.getTagSize());
			 length += c.getTagSize();
			 int value_len = 0;
			 // Rebuilds the value length from lengthField low byte first, matching parseTlv.
			 for(int j = 0; j < c.getLengthFieldSize(); j++) {
				 value_len += (c.getLengthField()[j] & 0xff) << (j*8);
			 }
			 // The 0x80 | count prefix is written only for lengths above 127: lengthField 2C 01
			 // means 300, so 82 2C 01 is written.
			 if(value_len > 0x7f) {
				 buffer[length++] = (byte) (0x80 | c.getLengthFieldSize());
			 }
			 System.arraycopy(c.getLengthField(), 0, buffer, length, c.getLengthFieldSize());
			 length += c.getLengthFieldSize();
			 System.arraycopy(c.getValue(), 0, buffer, length, value_len);
			 length += value_len;
		 }
		 
		 byte[] encoded = new byte[length];
		 System.arraycopy(buffer, 0, encoded, 0, encoded.length);
		 return encoded;
	 }
	 
	 /**
	  * Compares tags by their hex text, so any array with the same bytes matches. Only top-level
	  * items are searched, not their child. The first match wins, and no match gives an empty
	  * array rather than null.
	  */
	 public static byte[] findTlvValue(byte[] tag, List<ChunkBuffer> buffer) {
		 for(ChunkBuffer bufferChunk : buffer) {
			 String tagHex = CommonUtil.bytesToHex(tag);
			 String chunkTagHex = CommonUtil.bytesToHex(bufferChunk.getTag());
			 if(tagHex.equals(chunkTagHex)) {
				 return bufferChunk.getValue();
			 }
		 }
		 return new byte[0];
	 }
}
