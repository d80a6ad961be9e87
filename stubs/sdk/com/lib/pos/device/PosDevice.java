/*
 * Stand-in for the POS SDK's PosDevice: a card terminal that answers frames. transmit sends a command frame,
 * process hands the terminal the host's answer; both put the terminal's answer ("00" result code, 2-byte
 * big-endian length, data) into resp and return 0, or a negative code when no answer came.
 */
package com.lib.pos.device;

public abstract class PosDevice {
	protected int timeout = 60;

	public abstract int transmit(byte[] req, byte[] resp);

	public abstract int process(byte[] req, byte[] resp);

	public void setTimeout(int seconds) {
		timeout = seconds;
	}
}
