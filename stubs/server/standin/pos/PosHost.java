/*
 * Stand-in for the POS host (the acquirer's payment host) that PosTransactionUtil.sendToServer reaches over TCP at
 * PosConstants.hostAddress : PosConstants.hostPort (the code's 203.0.113.10:28000; runs use 127.0.0.1 and a free
 * port). One request per connection, as the terminal builds it: 2-byte big-endian length + ASCII fields joined by
 * '|'; one reply the same way, written at once (the app reads it with a single read and hands it to the terminal).
 *   SIGNIN|mer|term|trace                                   -> 00|workKey|batchNo
 *   SALE|mer|term|trace|batch|amount|card|expiry|track|orderId -> 00|referenceNo|issuerCode|MMdd|HHmmss
 *   REVERSAL|mer|term|trace|batch|origTrace|amount          -> 00
 *   VOID|mer|term|trace|batch|amount|tradeNo|card           -> 00|referenceNo|issuerCode|MMdd|HHmmss
 *   SETTLE|mer|term|trace|batch|count|total                 -> 00|count|total   (95 when the totals differ)
 *   SIGNOUT|mer|term|trace                                  -> 00
 * A VOID's tradeNo is the reference no., the order id, the trace, or the order screens' trade info: batch and
 * voucher no., then reference no. (12) and MMdd.
 * Declines: 05 unknown terminal, 03 not signed in, 14 card number fails the Luhn check, 54 expired card,
 * 13 bad amount, 51 card on the decline list, 12 no such trade to void.
 * State: the terminals on file (merchant|terminal) with their signed-in flag, batch number, open batch of
 * approved trades, and the batches settlement closed.
 */
package standin.pos;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PosHost {

	public static class Trade {
		public String trace;
		public String amount;
		public String card;
		public String orderId;
		public String referenceNo;
		public boolean voided;
	}

	public static class Account {
		public boolean signedIn;
		public int batchNo = 1;
		public String workKey = "";
		public final List<Trade> batch = new ArrayList<>();
		public final List<List<Trade>> settled = new ArrayList<>();
	}

	public final Map<String, Account> terminals = new HashMap<>();
	public final Set<String> declineCards = new HashSet<>();
	public final StringBuilder log = new StringBuilder();
	private ServerSocket server;
	private int reference = 100000;

	/** Starts on a free loopback port and returns the port. */
	public int start() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s), "pos-host-conn").start();
				} catch (Exception e) {
					return;
				}
			}
		}, "pos-host");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws Exception {
		server.close();
	}

	/** Puts a terminal on file (the acquirer knows it); returns its account. */
	public synchronized Account register(String merchantNo, String terminalNo) {
		return terminals.computeIfAbsent(merchantNo + "|" + terminalNo, k -> new Account());
	}

	public synchronized Account account(String merchantNo, String terminalNo) {
		return terminals.get(merchantNo + "|" + terminalNo);
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] body = new byte[in.readUnsignedShort()];
			in.readFully(body);
			String reply = answer(new String(body, StandardCharsets.US_ASCII));
			byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(out.length >> 8);
			frame.write(out.length);
			frame.write(out);
			OutputStream os = socket.getOutputStream();
			os.write(frame.toByteArray());
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	synchronized String answer(String request) {
		String reply = decide(request.split("\\|", -1));
		log.append(request).append(" -> ").append(reply).append('\n');
		System.out.println("[pos-host] " + request + " -> " + reply);
		return reply;
	}

	private String decide(String[] f) {
		Account a = account(f[1], f[2]);
		if (a == null) {
			return "05";
		}
		String type = f[0];
		if (type.equals("SIGNIN")) {
			a.signedIn = true;
			a.workKey = Long.toHexString(Double.doubleToLongBits(Math.random())).toUpperCase();
			return "00|" + a.workKey + "|" + String.format("%06d", a.batchNo);
		}
		if (!a.signedIn) {
			return "03";
		}
		if (type.equals("SIGNOUT")) {
			a.signedIn = false;
			return "00";
		}
		if (type.equals("SALE")) {
			String card = f[6];
			if (!luhn(card)) {
				return "14";
			}
			if (expired(f[7])) {
				return "54";
			}
			if (!f[5].matches("\\d{12}") || Long.parseLong(f[5]) == 0) {
				return "13";
			}
			if (declineCards.contains(card)) {
				return "51";
			}
			Trade t = new Trade();
			t.trace = f[3];
			t.amount = f[5];
			t.card = card;
			t.orderId = f[9];
			t.referenceNo = String.format("%012d", ++reference);
			a.batch.add(t);
			return approval(t);
		}
		if (type.equals("REVERSAL")) {
			for (Trade t : a.batch) {
				if (t.trace.equals(f[5])) {
					a.batch.remove(t);
					break;
				}
			}
			return "00";
		}
		if (type.equals("VOID")) {
			for (Trade t : a.batch) {
				if (!t.voided && t.card.equals(f[7]) && t.amount.equals(f[5])
						&& (f[6].equals(t.referenceNo) || f[6].equals(t.orderId) || f[6].equals(t.trace)
								|| f[6].length() >= 16
										&& f[6].substring(f[6].length() - 16, f[6].length() - 4).equals(t.referenceNo))) {
					t.voided = true;
					return approval(t);
				}
			}
			return "12";
		}
		if (type.equals("SETTLE")) {
			int count = 0;
			long total = 0;
			for (Trade t : a.batch) {
				if (!t.voided) {
					count++;
					total += Long.parseLong(t.amount);
				}
			}
			a.settled.add(new ArrayList<>(a.batch));
			a.batch.clear();
			a.batchNo++;
			boolean same = f[5].equals(String.valueOf(count)) && f[6].equals(String.valueOf(total));
			return (same ? "00|" : "95|") + count + "|" + total;
		}
		return "12";
	}

	private static String approval(Trade t) {
		String issuer = t.card.startsWith("62") ? "01020000" : t.card.startsWith("4") ? "03010000" : "00010000";
		Date now = new Date();
		return "00|" + t.referenceNo + "|" + issuer + "|" + new SimpleDateFormat("MMdd").format(now) + "|"
				+ new SimpleDateFormat("HHmmss").format(now);
	}

	private static boolean expired(String yymm) {
		return !yymm.matches("\\d{4}") || yymm.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0;
	}

	static boolean luhn(String card) {
		if (!card.matches("\\d{13,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < card.length(); i++) {
			int d = card.charAt(card.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
		}
		return sum % 10 == 0;
	}
}
