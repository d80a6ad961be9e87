/*
 * Stand-in for the TMS host (terminal parameters) at http://PosConstants.hostAddress:PosConstants.tmsPort (the
 * code's 203.0.113.10, port 80; runs use 127.0.0.1 and a free port).
 *   POST /tms/qqDown?type=paramter&posCATI=<terminalNo>        -> 200, the parameter text for that terminal
 *        (ASCII key=value lines, "version=" first; the app appends it to the op-24 frame), 404 unknown terminal
 *   GET  /tms/qqDown?type=paramterNotify&posCATI=<t>&version=<v> -> 200 when v is the version the terminal was
 *        given (kept as the terminal's confirmed version), 409 otherwise
 * State: the current parameter set (version + settings), what each terminal downloaded and confirmed.
 * Terminals are known when the POS host has them on file.
 */
package standin.pos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tms {
	public final PosHost host;
	public final Map<String, String> params = new LinkedHashMap<>();
	public final Map<String, String> downloaded = new HashMap<>();
	public final Map<String, String> confirmed = new HashMap<>();
	public final StringBuilder log = new StringBuilder();
	private HttpServer server;

	public Tms(PosHost host) {
		this.host = host;
		params.put("version", "20260101");
		params.put("hostTimeout", "60");
		params.put("merchantName", "Tellavio Test Shop");
	}

	public int start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tms/qqDown", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange ex) {
		try {
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(pair.substring(0, i), pair.substring(i + 1));
				}
			}
			String terminal = q.getOrDefault("posCATI", "");
			boolean known = false;
			for (String key : host.terminals.keySet()) {
				known |= key.endsWith("|" + terminal);
			}
			int status;
			String body = "";
			if (!known) {
				status = 404;
			} else if ("paramter".equals(q.get("type")) && ex.getRequestMethod().equals("POST")) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> e : params.entrySet()) {
					sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
				}
				body = sb.toString();
				downloaded.put(terminal, params.get("version"));
				status = 200;
			} else if ("paramterNotify".equals(q.get("type"))) {
				String v = q.getOrDefault("version", "");
				status = v.equals(downloaded.get(terminal)) ? 200 : 409;
				if (status == 200) {
					confirmed.put(terminal, v);
				}
			} else {
				status = 400;
			}
			log.append(ex.getRequestMethod()).append(' ').append(ex.getRequestURI()).append(" -> ").append(status).append('\n');
			System.out.println("[tms] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
			byte[] out = body.getBytes(StandardCharsets.US_ASCII);
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			if (out.length > 0) {
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}
}
