/*
 * Holds the tag byte arrays used to build and look up TLV items with TlvCodec. Every constant is
 * two bytes beginning with 0x9F. TlvCodec.parseTlv reads each one as a single two-byte tag,
 * because 0x9F has its low five bits set and the second byte, at most 0x31 here, has its top bit
 * clear and ends the tag. The named constants either alias a numbered array or hold a new array
 * with the same two bytes.
 */
package com.tellavio.mobile.pos.util;

/**
 * EMV 标签常量，均为以 0x9F 开头的两字节标签。
 */
public class TlvTags {
	/**
	 * Callers share these arrays and must not write into them: a change would show for every user
	 * and, for an alias, under both names.
	 */
	public static final byte[] tag9F01 = { (byte) 0x9f, 0x01 };
	public static final byte[] tag9F02 = { (byte) 0x9f, 0x02 };
	public static final byte[] tag9F03 = { (byte) 0x9f, 0x03 };
	public static final byte[] tag9F04 = { (byte) 0x9f, 0x04 };
	public static final byte[] tag9F05 = { (byte) 0x9f, 0x05 };
	public static final byte[] tag9F06 = { (byte) 0x9f, 0x06 };
	public static final byte[] tag9F07 = { (byte) 0x9f, 0x07 };
	public static final byte[] tag9F08 = { (byte) 0x9f, 0x08 };
	public static final byte[] tag9F09 = { (byte) 0x9f, 0x09 };
	public static final byte[] tag9F0A = { (byte) 0x9f, 0x0A };
	public static final byte[] tag9F0B = { (byte) 0x9f, 0x0B };
	public static final byte[] tag9F0C = { (byte) 0x9f, 0x0C };
	public static final byte[] tag9F0D = { (byte) 0x9f, 0x0D };
	public static final byte[] tag9F0E = { (byte) 0x9f, 0x0E };
	public static final byte[] tag9F0F = { (byte) 0x9f, 0x0F };
	public static final byte[] tag9F10 = { (byte) 0x9f, 0x10 };
	public static final byte[] tag9F11 = { (byte) 0x9f, 0x11 };
	public static final byte[] tag9F12 = { (byte) 0x9f, 0x12 };
	public static final byte[] tag9F13 = { (byte) 0x9f, 0x13 };
	public static final byte[] tag9F14 = { (byte) 0x9f, 0x14 };
	public static final byte[] tag9F15 = { (byte) 0x9f, 0x15 };
	public static final byte[] tag9F16 = { (byte) 0x9f, 0x16 };
	public static final byte[] tag9F17 = { (byte) 0x9f, 0x17 };
	public static final byte[] tag9F18 = { (byte) 0x9f, 0x18 };
	public static final byte[] tag9F28Alt = { (byte) 0x9f, 0x28 };// 与 tag9F28 的值相同
	public static final byte[] tag9F1A = { (byte) 0x9f, 0x1a };
	public static final byte[] tag9F1B = { (byte) 0x9f, 0x1b };
	public static final byte[] tag9F1C = { (byte) 0x9f, 0x1c };
	public static final byte[] tag9F1D = { (byte) 0x9f, 0x1d };
	public static final byte[] tag9F1E = { (byte) 0x9f, 0x1e };
	public static final byte[] tag9F1F = { (byte) 0x9f, 0x1f };
	public static final byte[] tag9F20 = { (byte) 0x9f, 0x20 };
	public static final byte[] tag9F21 = { (byte) 0x9f, 0x21 };
	public static final byte[] tag9F22 = { (byte) 0x9f, 0x22 };
	public static final byte[] tag9F23 = { (byte) 0x9f, 0x23 };
	public static final byte[] tag9F24 = { (byte) 0x9f, 0x24 };
	public static final byte[] tag9F25 = { (byte) 0x9f, 0x25 };
	public static final byte[] tag9F26 = { (byte) 0x9f, 0x26 };
	public static final byte[] tag9F27 = { (byte) 0x9f, 0x27 };
	/**
	 * A separate array from tag9F28Alt; TlvCodec.findTlvValue compares tags by hex text, so either
	 * one finds the same item.
	 */
	public static final byte[] tag9F28 = { (byte) 0x9f, 0x28 };
	public static final byte[] tag9F29 = { (byte) 0x9f, 0x29 };
	public static final byte[] tag9F2A = { (byte) 0x9f, 0x2a };
	public static final byte[] tag9F2B = { (byte) 0x9f, 0x2b };
	public static final byte[] tag9F2C = { (byte) 0x9f, 0x2c };
	public static final byte[] tag9F2D = { (byte) 0x9f, 0x2d };
	public static final byte[] tag9F2E = { (byte) 0x9f, 0x2e };
	public static final byte[] tag9F2F = { (byte) 0x9f, 0x2f };
	public static final byte[] tag9F30 = { (byte) 0x9f, 0x30 };
	public static final byte[] tag9F31 = { (byte) 0x9f, 0x31 };

	/**
	 * Named tags of the terminal's TLV data: the POS check (operate 8) asks for the reversal
	 * tags with the merchant and terminal numbers, and answers them with the session key (9F2B),
	 * sign key, business code (9F02), parameter version (9F30), program version (9F03) and bind
	 * code (9F31); the trade data kept with setKey carries the receipt tags and the card fields.
	 * Where a name is one of the tags above, it is that same array.
	 */
	public static final byte[] tagSignKey = { (byte) 0x9f, 0x2c };
	/**
	 * A new array equal in content to tag9F2E rather than an alias of it, which findTlvValue
	 * treats the same way.
	 */
	public static final byte[] MERCHANT_NO = { (byte) 0x9f, 0x2e };
	public static final byte[] TERMINAL_NO = tag9F2F;
	public static final byte[] SERIAL_NO = { (byte) 0x9f, 0x2d };
	/**
	 * The five reversal tags take 9F20 to 9F24 in order, each its own array with the same bytes as
	 * the numbered constant.
	 */
	public static final byte[] REVERSAL_FLAG = { (byte) 0x9f, 0x20 };
	public static final byte[] REVERSAL_CODE = { (byte) 0x9f, 0x21 };
	public static final byte[] REVERSAL_TRACE = { (byte) 0x9f, 0x22 };
	public static final byte[] REVERSAL_AMOUNT = { (byte) 0x9f, 0x23 };
	public static final byte[] REVERSAL_TIME = { (byte) 0x9f, 0x24 };
	/**
	 * OPERATOR_NO through AMOUNT hold 9F04 to 9F0A in order, one new array each.
	 */
	public static final byte[] OPERATOR_NO = { (byte) 0x9f, 0x04 };
	public static final byte[] ISSUER_CODE = { (byte) 0x9f, 0x05 };
	public static final byte[] TRADE_TYPE = { (byte) 0x9f, 0x06 };
	public static final byte[] BATCH_NO = { (byte) 0x9f, 0x07 };
	public static final byte[] REFERENCE_NO = { (byte) 0x9f, 0x08 };
	public static final byte[] VOUCHER_NO = { (byte) 0x9f, 0x09 };
	public static final byte[] AMOUNT = { (byte) 0x9f, 0x0A };
	public static final byte[] TRADE_DATE = { (byte) 0x9f, 0x0D };
	public static final byte[] TRADE_TIME = { (byte) 0x9f, 0x0E };
	public static final byte[] REMARK = { (byte) 0x9f, 0x10 };
	public static final byte[] CARD_HOLDER = { (byte) 0x9f, 0x11 };
	/**
	 * CARD_NO and PIN_DATA alias tag9F0F and tag9F0B, so any change to their bytes shows under
	 * both names.
	 */
	public static final byte[] CARD_NO = tag9F0F;
	public static final byte[] EXPIRY_DATE = tag9F0C;
	/**
	 * TRACK_DATA and EXPIRY_DATE are the same array, so a lookup by either returns the value of
	 * the first 9F0C item found.
	 */
	public static final byte[] TRACK_DATA = tag9F0C;
	public static final byte[] PIN_DATA = tag9F0B;
	public static final byte[] IC_DATA = tag9F03;
}
