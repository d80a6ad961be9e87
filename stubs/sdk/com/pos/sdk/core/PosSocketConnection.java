/*
 * Stand-in for the POS SDK's PosSocketConnection: a PosDevice reached over a pair of streams.
 * Frame sent: 1 byte kind (KIND_TRANSMIT for transmit, KIND_PROCESS for process), 2-byte big-endian length,
 * the request bytes. Answer read: 2 ASCII result-code bytes, 2-byte big-endian length, that many data bytes;
 * all of it is copied into resp (as far as resp holds). Returns 0, TIMEOUT when the answer is not complete
 * within the timeout (seconds), IO_ERROR when a stream fails.
 */
package com.pos.sdk.core;

import com.lib.pos.device.PosDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PosSocketConnection extends PosDevice {
	public static final int KIND_TRANSMIT = 1;
	public static final int KIND_PROCESS = 2;
	public static final int TIMEOUT = -1;
	public static final int IO_ERROR = -2;

	private InputStream in;
	private OutputStream out;

	protected PosSocketConnection(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	public int transmit(byte[] req, byte[] resp) {
		return exchange(KIND_TRANSMIT, req, resp);
	}

	@Override
	public int process(byte[] req, byte[] resp) {
		return exchange(KIND_PROCESS, req, resp);
	}

	private synchronized int exchange(int kind, byte[] req, byte[] resp) {
		try {
			byte[] frame = new byte[req.length + 3];
			frame[0] = (byte) kind;
			frame[1] = (byte) (req.length >> 8);
			frame[2] = (byte) req.length;
			System.arraycopy(req, 0, frame, 3, req.length);
			out.write(frame);
			out.flush();
			long deadline = System.currentTimeMillis() + timeout * 1000L;
			byte[] head = new byte[4];
			if (!read(head, deadline)) {
				return TIMEOUT;
			}
			byte[] data = new byte[((head[2] & 0xff) << 8) | (head[3] & 0xff)];
			if (!read(data, deadline)) {
				return TIMEOUT;
			}
			System.arraycopy(head, 0, resp, 0, Math.min(4, resp.length));
			if (resp.length > 4) {
				System.arraycopy(data, 0, resp, 4, Math.min(data.length, resp.length - 4));
			}
			return 0;
		} catch (IOException e) {
			return IO_ERROR;
		} catch (InterruptedException e) {
			return TIMEOUT;
		}
	}

	private boolean read(byte[] buf, long deadline) throws IOException, InterruptedException {
		int got = 0;
		while (got < buf.length) {
			if (in.available() > 0) {
				int n = in.read(buf, got, buf.length - got);
				if (n < 0) {
					throw new IOException("closed");
				}
				got += n;
			} else if (System.currentTimeMillis() > deadline) {
				return false;
			} else {
				Thread.sleep(10);
			}
		}
		return true;
	}

	public void reset() {
		try {
			in.skip(in.available());
		} catch (IOException e) {
		}
	}

	public void close() {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
		}
	}
}
