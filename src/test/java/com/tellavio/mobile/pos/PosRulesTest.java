/*
 * Checks the card-terminal rules of the payment code against fake PosDevice terminals that answer
 * every frame with a fixed reply. answer builds each reply as two ASCII code characters, a
 * two-byte big-endian length and the data. result sends one operation through
 * PosTransactionUtil.sendPospResultToPos and reads the "result" that the handler receives. One
 * test runs a loopback host socket to check a reply that arrives in two writes; the others check
 * result codes, the terminal's check answer, command strings, list frames and the print TLV
 * encoding. Several tests read or set shared statics: ElecPaymentApplicatoin's instance,
 * PosConstants' host fields and PosTransactionUtil's tag values.
 */
package com.tellavio.mobile.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lib.pos.device.PosDevice;
import com.tellavio.mobile.AppDriver;
import com.tellavio.mobile.domain.ChunkBuffer;
import com.tellavio.mobile.domain.DataBlock;
import com.tellavio.mobile.domain.PrintLine;
import com.tellavio.mobile.pos.util.CommonUtil;
import com.tellavio.mobile.pos.util.ElecPaymentApplicatoin;
import com.tellavio.mobile.pos.util.FrameBuilder;
import com.tellavio.mobile.pos.util.PosConstants;
import com.tellavio.mobile.pos.util.PosTransactionUtil;
import com.tellavio.mobile.pos.util.PrintEncoder;
import com.tellavio.mobile.pos.util.TlvCodec;
import com.tellavio.mobile.pos.util.TlvTags;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosRulesTest {
	static final Charset GBK = Charset.forName("GBK");
	/**
	 * Merchant and terminal numbers used in packets and in the check answer; they are 15 and 8
	 * characters long, so a packet's command code starts at offset 12 + 15 + 8 = 35.
	 */
	static final String MER = "898100054110001";
	static final String TERM = "20260001";

	/** A terminal that answers every frame with the given answer, or returns the given error code. */
	static PosDevice device(byte[] answer, int error) {
		// transmit and process give the same reply, so a test need not know which call an
		// operation makes; a reply longer than resp is cut to resp's length, and the return value
		// is the error code alone.
		return new PosDevice() {
			public int transmit(byte[] req, byte[] resp) {
				System.arraycopy(answer, 0, resp, 0, Math.min(answer.length, resp.length));
				return error;
			}

			public int process(byte[] req, byte[] resp) {
				return transmit(req, resp);
			}
		};
	}

	static byte[] answer(String code, byte[] data) {
		// Example: answer("00", "REQ".getBytes()) gives '0','0',0,3,'R','E','Q', seven bytes; the
		// length counts the data only, not the four header bytes.
		byte[] out = new byte[4 + data.length];
		out[0] = (byte) code.charAt(0);
		out[1] = (byte) code.charAt(1);
		out[2] = (byte) (data.length >> 8);
		out[3] = (byte) data.length;
		System.arraycopy(data, 0, out, 4, data.length);
		return out;
	}

	static int result(int op, byte[] answer, int error) {
		// Starts at Integer.MIN_VALUE, so a run in which no message reaches the handler shows that
		// value instead of a real result.
		int[] got = { Integer.MIN_VALUE };
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got[0] = m.getData().getInt("result");
			}
		};
		PosTransactionUtil.sendPospResultToPos(RuntimeEnvironment.getApplication(), op, h, new byte[] { '0' },
				device(answer, error));
		// got[0] is read only after AppDriver.idle, so a message queued on the main looper has had
		// its chance to be handled.
		AppDriver.idle();
		return got[0];
	}

	static byte[] tlv(String... tagValue) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Arguments come in pairs, the low tag byte in hex and then the value, so tlv("0A", "12")
		// gives 9F 0A 02 '1' '2'; the length is a single byte, and every value used here is under
		// 20 bytes.
		for (int i = 0; i < tagValue.length; i += 2) {
			byte[] v = tagValue[i + 1].getBytes(GBK);
			out.write(0x9f);
			out.write(Integer.parseInt(tagValue[i], 16));
			out.write(v.length);
			out.write(v, 0, v.length);
		}
		return out.toByteArray();
	}

	@Test
	public void terminalResultCodesMapToTheResultsTheScreensHandle() {
		byte[] none = new byte[0];
		// With code 00 the result is the operation plus 20 in every row here (9 to 29, 11 to 31,
		// 18 to 38, 24 to 44); code 01 gives a different negative value for each operation, and a
		// device error of -1 gives -1 whatever the code.
		assertEquals(-20, result(0, answer("01", none), 0));
		assertEquals(-3, result(10, answer("01", none), 0));
		assertEquals(-9, result(11, answer("01", none), 0));
		assertEquals(-17, result(3, answer("01", none), 0));
		assertEquals(-6, result(1, answer("08", none), 0));
		assertEquals(45, result(24, answer("05", none), 0));
		assertEquals(5, result(2, answer("05", none), 0));
		assertEquals(-1, result(2, answer("00", none), -1));
		assertEquals(44, result(24, answer("00", none), 0));
		assertEquals(31, result(11, answer("00", none), 0));
		assertEquals(29, result(9, answer("00", none), 0));
		assertEquals(38, result(18, answer("00", none), 0));
		// A code the mapping does not know, such as 0X, gives -1000.
		assertEquals(-1000, result(2, answer("0X", none), 0));
	}

	@Test
	public void theHostAnswerIsUnpackedByTheTerminalAndKeptForTheReceipt() {
		int[] got = { 0 };
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got[0] = m.getData().getInt("result");
			}
		};
		byte[] trade = tlv("0A", "000000001200", "08", "100000000001");
		// Host bytes: a two-byte length of 2, then "00".
		byte[] host = { 0, 2, '0', '0' };
		PosTransactionUtil.unpackPosResponse(1, h, host, device(answer("00", trade), 0));
		AppDriver.idle();
		assertEquals(21, got[0]);
		// getKey must return the whole trade TLV array that the terminal answered, not a parsed
		// part of it.
		assertArrayEquals(trade, ElecPaymentApplicatoin.getInstance().getKey());
		// Operation 23 gives 43 and leaves the stored key as operation 1's trade, so this reply
		// does not replace it.
		PosTransactionUtil.unpackPosResponse(23, h, host, device(answer("00", new byte[] { 1 }), 0));
		AppDriver.idle();
		assertEquals(43, got[0]);
		assertArrayEquals(trade, ElecPaymentApplicatoin.getInstance().getKey());
		// A code other than 00, such as 51, is passed through as the result.
		PosTransactionUtil.unpackPosResponse(1, h, host, device(answer("51", new byte[0]), 0));
		AppDriver.idle();
		assertEquals(51, got[0]);
	}

	@Test
	public void aHostAnswerInTwoPiecesIsReadWholeAndTheConnectionClosed() throws Exception {
		byte[] reply = new byte[300];
		Arrays.fill(reply, (byte) '7');
		boolean[] closed = { false };
		byte[][] unpacked = { null };
		int[] got = { 0 };
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got[0] = m.getData().getInt("result");
			}
		};
		PosDevice pos = new PosDevice() {
			public int transmit(byte[] req, byte[] resp) {
				// Seven bytes is exactly answer("00", "REQ"); the host thread reads exactly three
				// bytes, the length of "REQ", before it replies.
				System.arraycopy(answer("00", "REQ".getBytes()), 0, resp, 0, 7);
				return 0;
			}

			public int process(byte[] req, byte[] resp) {
				// Keeps the request so the test can check that the whole host reply arrived in one
				// call.
				unpacked[0] = req;
				System.arraycopy(answer("00", new byte[0]), 0, resp, 0, 4);
				return 0;
			}
		};
		String address = PosConstants.hostAddress;
		int port = PosConstants.hostPort;
		// Port 0 takes any free port, with a backlog of 1 and loopback only; the chosen port is
		// written into PosConstants.hostPort below.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread host = new Thread(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					in.readFully(new byte[3]);
					OutputStream out = s.getOutputStream();
					// The prefix {1, 44} is 0x012C = 300, the length of reply; the body goes out
					// as 100 bytes, a three-second pause, then the last 200 bytes, so the client
					// has to keep reading after the first piece.
					out.write(new byte[] { 1, 44 });
					out.write(reply, 0, 100);
					out.flush();
					Thread.sleep(3000);
					out.write(reply, 100, 200);
					out.flush();
					s.setSoTimeout(10000);
					// read returns -1 only once the client has closed its side; otherwise the
					// 10-second timeout ends the wait, the exception is printed, and closed stays
					// false.
					closed[0] = in.read() == -1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			host.start();
			// These statics are shared by every test, so the finally block restores them even when
			// the call fails.
			PosConstants.hostAddress = "127.0.0.1";
			PosConstants.hostPort = server.getLocalPort();
			PosTransactionUtil.sendPospResultToPos(RuntimeEnvironment.getApplication(), 2, h, new byte[] { '0' }, pos);
			AppDriver.idle();
			host.join(15000);
		} finally {
			PosConstants.hostAddress = address;
			PosConstants.hostPort = port;
		}
		// 22 is operation 2 plus 20; 302 is the two prefix bytes plus the 300-byte body, which
		// follows from offset 2.
		assertEquals(22, got[0]);
		assertEquals(302, unpacked[0].length);
		assertArrayEquals(reply, Arrays.copyOfRange(unpacked[0], 2, 302));
		assertTrue(closed[0]);
	}

	@Test
	public void theCheckAnswerIsReadIntoTheApplication() {
		byte[] check = tlv("2B", "S1", "2C", "K1", "2F", TERM, "2E", MER, "02", "0007", "30", "20260101", "03",
				"POS_V1.1", "20", "01");
		byte[] withBind = Arrays.copyOf(check, check.length + 5);
		// Appends item 9F31 holding the two raw bytes 0x0A 0xBC, which the app keeps as the
		// lowercase hex text "0abc" rather than as GBK text.
		System.arraycopy(new byte[] { (byte) 0x9f, 0x31, 2, 0x0a, (byte) 0xbc }, 0, withBind, check.length, 5);
		assertEquals(28, result(8, answer("00", withBind), 0));
		ElecPaymentApplicatoin app = ElecPaymentApplicatoin.getInstance();
		assertEquals(TERM, app.getTerminalNo());
		assertEquals(MER, app.getMerchantNo());
		assertEquals("S1", app.getSessionToken());
		assertEquals("0abc", app.getBindCode());
		assertEquals("01", app.getReversalFlag());
		// The 9F02, 9F30 and 9F03 values land in static fields of PosTransactionUtil, not in the
		// application object, so they stay set for later tests.
		assertEquals("0007", PosTransactionUtil.tag9F02Value);
		assertEquals("20260101", PosTransactionUtil.tag9F30Value);
		assertEquals("POS_V1.1", PosTransactionUtil.tag9F03Value);
		byte[] noFlag = tlv("2B", "S2", "2C", "K1", "2F", TERM, "2E", MER, "02", "0007", "30", "20260101", "03",
				"POS_V1.1");
		// Without tag 20 the reversal flag becomes an empty string, not the "01" left over from
		// the previous answer.
		assertEquals(28, result(8, answer("00", noFlag), 0));
		assertEquals("", app.getReversalFlag());
		// A body of 300 zero bytes gives -1000, the same value as an unknown result code.
		assertEquals(-1000, result(8, answer("00", new byte[300]), 0));
	}

	@Test
	public void commandFramesPutTheCodeAfterAmountMerchantAndTerminal() {
		// Every command string starts with a 12-digit zero amount, then the merchant and terminal
		// numbers, then the command code.
		String zeros = "000000000000";
		assertEquals(zeros + MER + TERM + "02", PosConstants.buildPacket(2, MER, TERM));
		assertEquals(zeros + MER + TERM + "13", PosConstants.buildPacket(13, MER, TERM));
		// buildPacketWithCode does not always write the operation number: operation 0 adds "00",
		// "01" and "0000", and operation 24 writes "F5".
		assertEquals(zeros + MER + TERM + "00" + "01" + "0000", PosConstants.buildPacketWithCode(0, MER, TERM));
		assertEquals(zeros + MER + TERM + "F5", PosConstants.buildPacketWithCode(24, MER, TERM));
		assertEquals(zeros + MER + TERM, PosConstants.buildPacketPadded("", MER, TERM));
		// padWithZeros("") gives 35 characters, the combined length of amount, merchant and
		// terminal.
		assertEquals(35, PosConstants.padWithZeros("").length());
		// formatAmountField turns "12.00" into the 12-digit 000000001200; after the code comes
		// "00123456" and then the reference.
		String revoke = PosConstants.buildPacketWithMac(CommonUtil.formatAmountField("12.00"), 17, TERM, MER, "100000000001");
		assertEquals("000000001200", revoke.substring(0, 12));
		assertEquals("17", revoke.substring(35, 37));
		assertEquals("00123456100000000001", revoke.substring(37));
		// parseHexString turns a \xHH escape into one byte and copies every other character as it
		// is.
		assertArrayEquals(new byte[] { 'A', (byte) 0x9f, 'B' }, CommonUtil.parseHexString("A\\x9FB"));
	}

	@Test
	public void aListFrameHoldsBlocksPastOneKilobyte() throws Exception {
		// Each block is a 4-character name plus 700 content bytes, 704 in all, so two blocks make
		// 1408, past 1024.
		byte[] content = new byte[700];
		Arrays.fill(content, (byte) '8');
		ArrayList<DataBlock> blocks = new ArrayList<>();
		for (String name : new String[] { "9F1A", "9F1B" }) {
			DataBlock block = new DataBlock();
			AppDriver.setField(DataBlock.class, block, "name", name);
			AppDriver.setField(DataBlock.class, block, "content", content);
			blocks.add(block);
		}
		byte[] frame = FrameBuilder.buildListFrame(blocks);
		// The frame is a 0x33 type byte, a two-byte big-endian length of 1408, then the blocks
		// back to back, so the second name starts at 3 + 704.
		assertEquals(3 + 1408, frame.length);
		assertArrayEquals(new byte[] { 0x33, (byte) (1408 >> 8), (byte) 1408 }, Arrays.copyOf(frame, 3));
		assertEquals("9F1B", new String(frame, 3 + 704, 4, GBK));
		assertEquals('8', frame[frame.length - 1]);
	}

	@Test
	public void printLinesBecomeTlvItemsTheParserReadsBack() {
		byte[] longValue = new byte[300];
		Arrays.fill(longValue, (byte) '8');
		List<PrintLine> lines = new ArrayList<>();
		// The item's value is the label's GBK bytes followed by the value: two characters of two
		// bytes each, a colon and "12.00" make 10 bytes.
		lines.add(new PrintLine("\u91d1\u989d:", "12.00".getBytes()));
		// A 300-byte value needs the long length form: 0x82, then 0x2C 0x01, low byte first.
		lines.add(new PrintLine("", longValue));
		// A null value leaves only the label text as the item's value.
		lines.add(new PrintLine("note", null));
		byte[] text = PrintEncoder.encode(lines);
		assertArrayEquals(new byte[] { (byte) 0x9f, 0x1a, 10 }, Arrays.copyOf(text, 3));
		int second = 3 + 10;
		assertArrayEquals(new byte[] { (byte) 0x9f, 0x1a, (byte) 0x82, 0x2c, 0x01 }, Arrays.copyOfRange(text, second, second + 5));
		byte[] image = PrintEncoder.encodeImage(new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { (byte) 0x9f, 0x1b, 3, 1, 2, 3 }, image);
		byte[] job = new byte[text.length + image.length];
		System.arraycopy(text, 0, job, 0, text.length);
		System.arraycopy(image, 0, job, text.length, image.length);
		// Text and image are parsed as one stream, giving three 9F1A lines and one 9F1B image.
		List<ChunkBuffer> items = TlvCodec.parseTlv(job);
		assertEquals(4, items.size());
		assertEquals("\u91d1\u989d:12.00", new String(items.get(0).getValue(), GBK));
		assertArrayEquals(longValue, items.get(1).getValue());
		assertEquals("note", new String(items.get(2).getValue(), GBK));
		assertArrayEquals(new byte[] { 1, 2, 3 }, TlvCodec.findTlvValue(TlvTags.tag9F1B, items));
		// An absent tag gives an empty array, not null.
		assertEquals(0, TlvCodec.findTlvValue(TlvTags.tag9F1C, items).length);
	}
}
