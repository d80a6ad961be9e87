/*
 * Stand-in for the Bluetooth card terminal that the POS SDK talks to: a plain device that answers each frame of
 * com.pos.sdk.core.PosSocketConnection (1 byte kind 1 = transmit / 2 = process, 2-byte big-endian length, the
 * request) with 2 ASCII result-code bytes, a 2-byte big-endian length and the data, as PosTransactionUtil and
 * ParentActivity read it.
 *
 * USAGE (tests; see also com.tellavio.mobile.pos.PosRun, which does all of this):
 *   PosTerminal t = new PosTerminal("POS-TEST", host);   // host = the running PosHost (AppDriver.posHost)
 *   t.pair();              // Robolectric: Bluetooth on, a bonded device of that name whose RFCOMM socket the
 *                          // terminal serves once the app's BluetoothConnectTask has connected it
 *   t.insertCard("6222020000000000000", "3012", "6222020000000000000=30121010000");  // card for the next sale/void (Luhn-valid)
 *   ... the app runs sale (op 1), void (op 3), print (op 6) ...
 *   t.receipts             // decoded lines of each print job (label + value, GBK), t.images the ticket images
 *   t.leaveReversal("000000000100")   // as after a sale whose host reply never came: reversal flag "01"
 *   t.disconnect(context)  // the link drops: the app gets ACL_DISCONNECTED
 *   Other numbers: set t.merchantNo / t.terminalNo before connecting and AppDriver.posHost.register(them).
 *   Card declines come from the host (PosHost): a bad Luhn digit, an expiry before this month, a card added to
 *   AppDriver.posHost.declineCards; t.batchCapacity = n makes the n+1th sale answer "batch full".
 * While the adapter discovers, the terminal is found (ACTION_FOUND), as a device in range is.
 *
 * Command frames (transmit), ASCII: amount(12) merchantNo(15) terminalNo(8) code(2) rest; the revoke frame has
 * the terminal number before the merchant number, so the code is always at 35. Codes: 00 sign-in, 02 reversal,
 * 05 sign-out, 13 settle (clear the batch), 16 sale (rest: order id), 17 void (rest: "00123456" + trade no),
 * F5 write parameters (rest: the TMS parameter text, key=value lines, version=... required). Header with no
 * code: program file info "name|size" (op 10), or nothing at all: install the received file (op 11).
 * 35 '0' + TLV tags 9F20...: the check (op 8), answered with TLV 9F2B session token, 9F2C sign key, 9F2F
 * terminal no, 9F2E merchant no, 9F02 business code, 9F30 parameter version, 9F03 program version, 9F31 bind
 * code, 9F20 reversal flag ("01" pending), 9F21-9F24 the pending trade. 35 '0' + other TLV: device info (op 9).
 * A frame that starts with tag 9F1A/9F1B is a print job (op 6).
 * Host-bound commands answer "00" + the host request (see PosHost); process() then takes the host reply and
 * answers "00" + the trade TLV (9F2E, 9F2F, 9F04 operator, 9F05 issuer, 9F0F card, 9F06 trade type, 9F0C expiry,
 * 9F0B PIN/status, 9F03 card serial, 9F07 batch, 9F08 reference, 9F09 voucher, 9F0A amount, 9F0D date MMdd,
 * 9F0E time HHmmss), or the host's result code. Terminal codes: 01 failed / no card / nothing pending, 03 not
 * signed in, 04 a reversal is pending (sale refused), 09 batch full.
 * TLV lengths above 127 use 0x80|n and n bytes, low byte first (TlvCodec's convention).
 */
package standin.pos;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class PosTerminal {
	static final Charset GBK = Charset.forName("GBK");
	static final String ZEROS = "00000000000000000000000000000000000";

	public final String name;
	public final String address;
	public final PosHost host;
	public String merchantNo = "898100054110001";
	public String terminalNo = "20260001";
	public String serialNo = "";
	public String sessionToken = "S0000001";
	public String signKey = "K0000001";
	public String businessCode = "0001";
	public String paramVersion = "20260101";
	public String programVersion = "POS_V1.1";
	public byte[] bindCode = { 0x1a, 0x2b, 0x3c, 0x4d };
	public boolean signedIn;
	public String workKey = "";
	public int batchNo = 1;
	public int trace;
	public int batchCapacity = 200;
	public String[] pendingReversal;
	public final List<String[]> batch = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, String> params = new LinkedHashMap<>();
	public final List<List<String>> receipts = Collections.synchronizedList(new ArrayList<>());
	public final List<byte[]> images = Collections.synchronizedList(new ArrayList<>());
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
	public byte[] program;
	private String[] card;
	private String[] awaiting;
	private String fileName;
	private int fileSize = -1;
	private ByteArrayOutputStream file;
	private volatile BluetoothSocket served;
	private BluetoothDevice device;
	private volatile boolean on = true;

	public PosTerminal(String name, PosHost host) {
		this.name = name;
		this.host = host;
		this.address = String.format("00:11:22:33:%02X:%02X", name.hashCode() & 0xff, (name.hashCode() >> 8) & 0xff);
		host.register(merchantNo, terminalNo);
	}

	/** The card the next sale or void reads (one swipe each). */
	public synchronized void insertCard(String cardNo, String expiry, String track) {
		card = new String[] { cardNo, expiry, track };
	}

	/** As after a sale that reached the host but whose answer never came back. */
	public synchronized void leaveReversal(String amount) {
		pendingReversal = new String[] { String.format("%06d", ++trace), amount, "", "" };
	}

	public List<String> lastReceipt() {
		return receipts.isEmpty() ? null : receipts.get(receipts.size() - 1);
	}

	/** Bluetooth on, this terminal bonded under its name; serves the app's connection once it is opened. */
	public void pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		Thread watcher = new Thread(this::watch, "pos-terminal-" + name);
		watcher.setDaemon(true);
		watcher.start();
	}

	/** The link drops: the app's streams are closed and the system reports ACL_DISCONNECTED. */
	public void disconnect(Context context) {
		BluetoothSocket s = served;
		served = null;
		if (s != null) {
			try {
				shadowOf(s).getInputStreamFeeder().close();
			} catch (Exception e) {
			}
		}
		Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
		context.sendBroadcast(intent);
	}

	public void powerOff() {
		on = false;
	}

	private void watch() {
		boolean found = false;
		while (on) {
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter.isDiscovering() && !found) {
					// Only EXTRA_DEVICE is put on this ACTION_FOUND, while Android's discovery
					// broadcast always carries EXTRA_CLASS as well.
					Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
					intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
					RuntimeEnvironment.getApplication().sendBroadcast(intent);
				}
				found = adapter.isDiscovering();
				BluetoothSocket s = appSocket();
				if (s != null && s != served && s.getRemoteDevice().getAddress().equals(address)) {
					served = s;
					Thread t = new Thread(() -> serve(s), "pos-terminal-link");
					t.setDaemon(true);
					t.start();
				}
				Thread.sleep(5);
			} catch (Exception e) {
				System.out.println("[pos-terminal] " + e);
			}
		}
	}

	/** The socket of the connection the app holds (ElecPaymentApplicatoin.sdkManager), if any. */
	private static BluetoothSocket appSocket() throws Exception {
		Object connection = Class.forName("com.tellavio.mobile.pos.util.ElecPaymentApplicatoin")
				.getField("sdkManager").get(null);
		if (connection == null) {
			return null;
		}
		Field f = Class.forName("com.pos.sdk.bluetooth.BluetoothPosConnection").getDeclaredField("socket");
		f.setAccessible(true);
		return (BluetoothSocket) f.get(connection);
	}

	private void serve(BluetoothSocket s) {
		try {
			InputStream in = shadowOf(s).getOutputStreamSink();
			OutputStream out = shadowOf(s).getInputStreamFeeder();
			while (on && served == s) {
				byte[] head = read(in, 3, s);
				if (head == null) {
					return;
				}
				byte[] body = read(in, ((head[1] & 0xff) << 8) | (head[2] & 0xff), s);
				if (body == null) {
					return;
				}
				byte[] answer = head[0] == 1 ? transmit(body) : process(body);
				out.write(answer);
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("[pos-terminal] link closed: " + e);
		}
	}

	private byte[] read(InputStream in, int n, BluetoothSocket s) throws Exception {
		byte[] buf = new byte[n];
		int got = 0;
		while (got < n) {
			if (!on || served != s) {
				return null;
			}
			if (in.available() > 0) {
				got += in.read(buf, got, Math.min(n - got, in.available()));
			} else {
				Thread.sleep(2);
			}
		}
		return buf;
	}

	static byte[] answer(String code, byte[] data) {
		byte[] out = new byte[4 + data.length];
		out[0] = (byte) code.charAt(0);
		out[1] = (byte) code.charAt(1);
		out[2] = (byte) (data.length >> 8);
		out[3] = (byte) data.length;
		System.arraycopy(data, 0, out, 4, data.length);
		return out;
	}

	static byte[] answer(String code) {
		return answer(code, new byte[0]);
	}

	/** A command frame (PosDevice.transmit). */
	public synchronized byte[] transmit(byte[] b) {
		frames.add(b);
		if (b.length >= 2 && (b[0] & 0xff) == 0x9f && (b[1] == 0x1a || b[1] == 0x1b)) {
			commands.add("print");
			return print(b);
		}
		String s = new String(b, StandardCharsets.ISO_8859_1);
		if (s.startsWith(ZEROS) && b.length > 36 && (b[35] & 0xff) == 0x9f) {
			if (b[36] == 0x20) {
				commands.add("check");
				return check();
			}
			commands.add("deviceInfo");
			Map<String, byte[]> tlv = Tlv.parse(java.util.Arrays.copyOfRange(b, 35, b.length));
			byte[] serial = tlv.get("9F2D");
			serialNo = serial == null ? "" : new String(serial, StandardCharsets.ISO_8859_1);
			return answer("00");
		}
		if (s.length() < 35) {
			return answer("01");
		}
		String amount = s.substring(0, 12);
		boolean ours = s.startsWith(merchantNo + terminalNo, 12) || s.startsWith(terminalNo + merchantNo, 12);
		if (!ours) {
			commands.add("foreign");
			return answer("01");
		}
		String rest = s.substring(35).replace("\0", "");
		if (rest.isEmpty()) {
			commands.add("install");
			if (file == null || file.size() != fileSize) {
				return answer("01");
			}
			programVersion = fileName;
			program = file.toByteArray();
			file = null;
			return answer("00");
		}
		if (rest.contains("|")) {
			commands.add("fileInfo");
			String[] f = rest.split("\\|");
			fileName = f[0];
			fileSize = Integer.parseInt(f[1].trim());
			file = new ByteArrayOutputStream();
			return answer("00", "0".getBytes());
		}
		String code = rest.substring(0, Math.min(2, rest.length()));
		commands.add(code);
		switch (code) {
		case "00":
			return toHost("SIGNIN", null);
		case "05":
			return toHost("SIGNOUT", null);
		case "02":
			if (pendingReversal == null) {
				return answer("01");
			}
			return toHost("REVERSAL", pendingReversal[0] + "|" + pendingReversal[1]);
		case "16":
			if (!signedIn) {
				return answer("03");
			}
			if (pendingReversal != null) {
				return answer("04");
			}
			if (batch.size() >= batchCapacity) {
				return answer("09");
			}
			if (card == null) {
				return answer("01");
			}
			String[] c = card;
			card = null;
			byte[] req = toHost("SALE", amount + "|" + c[0] + "|" + c[1] + "|" + c[2] + "|" + rest.substring(2));
			awaiting = new String[] { "SALE", String.format("%06d", trace), amount, c[0], c[1], rest.substring(2) };
			pendingReversal = new String[] { awaiting[1], amount, c[0], c[1] };
			return req;
		case "17":
			if (!signedIn) {
				return answer("03");
			}
			if (card == null) {
				return answer("01");
			}
			String[] v = card;
			card = null;
			String tradeNo = rest.length() > 10 ? rest.substring(10) : "";
			byte[] vreq = toHost("VOID", amount + "|" + tradeNo + "|" + v[0]);
			awaiting = new String[] { "VOID", String.format("%06d", trace), amount, v[0], v[1], tradeNo };
			return vreq;
		case "13":
			int count = 0;
			long total = 0;
			synchronized (batch) {
				for (String[] t : batch) {
					count++;
					total += Long.parseLong(t[2]);
				}
			}
			return toHost("SETTLE", count + "|" + total);
		case "F5":
			return writeParams(java.util.Arrays.copyOfRange(b, 37, b.length));
		default:
			return answer("01");
		}
	}

	private byte[] toHost(String type, String fields) {
		trace++;
		String req = type + "|" + merchantNo + "|" + terminalNo + "|" + String.format("%06d", trace);
		if (!type.startsWith("SIGN")) {
			req += "|" + String.format("%06d", batchNo);
		}
		if (fields != null) {
			req += "|" + fields;
		}
		awaiting = new String[] { type };
		byte[] r = req.getBytes(StandardCharsets.US_ASCII);
		byte[] framed = new byte[r.length + 2];
		framed[0] = (byte) (r.length >> 8);
		framed[1] = (byte) r.length;
		System.arraycopy(r, 0, framed, 2, r.length);
		return answer("00", framed);
	}

	/** The host's reply handed back by the app (PosDevice.process), or a chunk of the program file. */
	public synchronized byte[] process(byte[] b) {
		if (file != null && awaiting == null) {
			if (file.size() + b.length > fileSize) {
				return answer("01");
			}
			file.write(b, 0, b.length);
			return answer("00");
		}
		String[] a = awaiting;
		awaiting = null;
		if (a == null || b.length < 2) {
			return answer("01");
		}
		String[] reply = new String(b, 2, b.length - 2, StandardCharsets.US_ASCII).split("\\|");
		String code = reply[0];
		if (a[0].equals("SALE")) {
			pendingReversal = null;
		}
		if (!code.equals("00")) {
			return answer(code.length() == 2 ? code : "06");
		}
		switch (a[0]) {
		case "SIGNIN":
			signedIn = true;
			workKey = reply[1];
			batchNo = Integer.parseInt(reply[2]);
			return answer("00", tradeTlv(null, null, null));
		case "SIGNOUT":
			signedIn = false;
			return answer("00");
		case "REVERSAL":
			pendingReversal = null;
			return answer("00");
		case "SALE":
			String[] sale = { a[1], reply[1], a[2], a[3], a[4], a[5] };
			batch.add(sale);
			return answer("00", tradeTlv(sale, reply, "SALE"));
		case "VOID":
			synchronized (batch) {
				batch.removeIf(t -> t[1].equals(reply[1]));
			}
			return answer("00", tradeTlv(new String[] { a[1], reply[1], a[2], a[3], a[4], a[5] }, reply, "VOID"));
		case "SETTLE":
			batch.clear();
			batchNo++;
			return answer("00", tradeTlv(null, null, null));
		default:
			return answer("01");
		}
	}

	/** Trace, reference, amount, card, expiry, order/trade no; host reply: code, reference, issuer, MMdd, HHmmss. */
	private byte[] tradeTlv(String[] t, String[] reply, String type) {
		Tlv tlv = new Tlv();
		tlv.put("9F2E", merchantNo).put("9F2F", terminalNo).put("9F04", "01").put("9F07", String.format("%06d", batchNo));
		String now = new java.text.SimpleDateFormat("MMddHHmmss").format(new java.util.Date());
		if (t == null) {
			tlv.put("9F0D", now.substring(0, 4)).put("9F0E", now.substring(4));
		} else {
			tlv.put("9F05", reply[2]).put("9F0F", t[3]).put("9F06", type)
					.put("9F0C", t[4]).put("9F0B", "00").put("9F03", "001").put("9F08", reply[1]).put("9F09", t[0])
					.put("9F0A", t[2]).put("9F0D", reply[3]).put("9F0E", reply[4]);
		}
		return tlv.bytes();
	}

	private byte[] check() {
		Tlv tlv = new Tlv();
		tlv.put("9F2B", sessionToken).put("9F2C", signKey).put("9F2F", terminalNo).put("9F2E", merchantNo)
				.put("9F02", businessCode).put("9F30", paramVersion).put("9F03", programVersion).put("9F31", bindCode)
				.put("9F20", pendingReversal == null ? "00" : "01");
		if (pendingReversal != null) {
			tlv.put("9F21", "98").put("9F22", pendingReversal[0]).put("9F23", pendingReversal[1]);
		}
		return answer("00", tlv.bytes());
	}

	private byte[] writeParams(byte[] text) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String line : new String(text, GBK).replace("\0", "").split("\n")) {
			int i = line.indexOf('=');
			if (i > 0) {
				p.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
		if (!p.containsKey("version")) {
			return answer("01");
		}
		params.clear();
		params.putAll(p);
		paramVersion = p.get("version");
		return answer("00");
	}

	private byte[] print(byte[] b) {
		List<String> lines = new ArrayList<>();
		int i = 0;
		while (i + 2 < b.length && (b[i] & 0xff) == 0x9f) {
			int tag = b[i + 1];
			int[] len = Tlv.length(b, i + 2);
			byte[] v = java.util.Arrays.copyOfRange(b, len[1], len[1] + len[0]);
			if (tag == 0x1a) {
				lines.add(new String(v, GBK));
			} else {
				images.add(v);
			}
			i = len[1] + len[0];
		}
		receipts.add(lines);
		return answer("00");
	}

	/** TLV with 2-byte 9Fxx tags and TlvCodec's length convention. */
	static class Tlv {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Tlv put(String tag, String value) {
			return put(tag, value.getBytes(GBK));
		}

		Tlv put(String tag, byte[] value) {
			out.write(Integer.parseInt(tag.substring(0, 2), 16));
			out.write(Integer.parseInt(tag.substring(2), 16));
			if (value.length > 0x7f) {
				out.write(0x82);
				out.write(value.length);
				out.write(value.length >> 8);
			} else {
				out.write(value.length);
			}
			out.write(value, 0, value.length);
			return this;
		}

		byte[] bytes() {
			return out.toByteArray();
		}

		/** {length, offset of the value} for the length field at i. */
		static int[] length(byte[] b, int i) {
			int first = b[i] & 0xff;
			if (first < 0x80) {
				return new int[] { first, i + 1 };
			}
			int n = first & 0x7f;
			int len = 0;
			for (int k = 0; k < n; k++) {
				len |= (b[i + 1 + k] & 0xff) << (8 * k);
			}
			return new int[] { len, i + 1 + n };
		}

		static Map<String, byte[]> parse(byte[] b) {
			Map<String, byte[]> m = new LinkedHashMap<>();
			int i = 0;
			while (i + 2 < b.length && (b[i] & 0xff) == 0x9f) {
				String tag = String.format("9F%02X", b[i + 1]);
				int[] len = length(b, i + 2);
				m.put(tag, java.util.Arrays.copyOfRange(b, len[1], len[1] + len[0]));
				i = len[1] + len[0];
			}
			return m;
		}
	}
}
