/*
 * Stand-in for the POS SDK's PosSocketConnection: a PosDevice reached over a pair of streams.
 * Frame sent: 1 byte kind (KIND_TRANSMIT for transmit, KIND_PROCESS for process), 2-byte big-endian length,
 * the request bytes. Answer read: 2 ASCII result-code bytes, 2-byte big-endian length, that many data bytes;
 * all of it is copied into resp (as far as resp holds). Returns 0, TIMEOUT when the answer is not complete
 * within the timeout (seconds), IO_ERROR when a stream fails. One receive thread reads the input stream for the
 * life of the connection and keeps what arrives until an exchange takes it.
 */
package com.pos.sdk.core;

import com.lib.pos.device.PosDevice;

import java.io.ByteArrayOutputStream;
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
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile boolean closed;

	protected PosSocketConnection(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		Thread receiver = new Thread("pos-sdk-receive") {
			public void run() {
				byte[] buf = new byte[1024];
				try {
					for (int n; (n = PosSocketConnection.this.in.read(buf)) >= 0;) {
						synchronized (received) {
							received.write(buf, 0, n);
						}
					}
				} catch (IOException e) {
				}
				closed = true;
			}
		};
		receiver.setDaemon(true);
		receiver.start();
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
		while (true) {
			synchronized (received) {
				if (received.size() >= buf.length) {
					byte[] all = received.toByteArray();
					System.arraycopy(all, 0, buf, 0, buf.length);
					received.reset();
					received.write(all, buf.length, all.length - buf.length);
					return true;
				}
			}
			if (closed) {
				throw new IOException("closed");
			} else if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	public void reset() {
		synchronized (received) {
			received.reset();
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
