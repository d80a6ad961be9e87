/*
 * Maps android.util.Base64-style flags onto java.util.Base64. Encoding tests only the NO_WRAP bit,
 * and decoding always uses the MIME decoder.
 */
package com.calmeto.android.common.utils;

/**
 * Base64 with the flags of android.util.Base64 (DEFAULT wraps lines, NO_WRAP does not).
 */
public final class Base64 {

	public static final int DEFAULT = 0;
	public static final int NO_WRAP = 2;

	private Base64() {
	}

	public static byte[] encode(byte[] input, int flags) {
		if ((flags & NO_WRAP) != 0) {
			return java.util.Base64.getEncoder().encode(input);
		}
		// MIME encoding inserts a newline after every 76 output characters, so 57 input bytes fill
		// exactly one line.
		return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encode(input);
	}

	public static byte[] decode(byte[] input, int flags) {
		// The MIME decoder skips line breaks and other characters outside the alphabet, so both
		// wrapped and NO_WRAP text decode.
		return java.util.Base64.getMimeDecoder().decode(input);
	}
}
