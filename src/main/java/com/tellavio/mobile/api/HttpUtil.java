/*
 * Sends one HTTP POST and returns the whole response body as a string, encoding the request body
 * and decoding the reply as GBK.
 */
package com.tellavio.mobile.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	@SuppressWarnings("resource")
	public static String postRequest(String urlstr, String param,
			String contenttype) throws Exception {
		URL url = new URL(urlstr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		// A null contenttype leaves the content-type header unset.
		if (contenttype != null) {
			conn.setRequestProperty("content-type", contenttype);
		}

		// Both timeouts are 60 000 ms; a stall beyond that throws to the caller.
		conn.setConnectTimeout(1000 * 60);
		conn.setReadTimeout(1000 * 60);
		conn.setRequestMethod("POST");
		conn.connect();
		// A null param still opens and closes the output stream, so the POST goes out with an
		// empty body.
		if (param != null) {
			byte[] data = param.getBytes("GBK");
			OutputStream out = conn.getOutputStream();
			out.write(data, 0, data.length);
			out.close();
		} else {
			OutputStream out = conn.getOutputStream();
			out.close();
		}
		// HttpURLConnection throws here for status 400 and above, so such replies reach the caller
		// as exceptions, not as text.
		InputStream in = conn.getInputStream();
		InputStreamReader sr = new InputStreamReader(in, "GBK");
		BufferedReader br = new BufferedReader(sr);
		char[] buf = new char[8192];
		int len;
		StringBuffer sb = new StringBuffer();
		while ((len = br.read(buf)) != -1) {
			sb.append(buf, 0, len);
		}
		String result = sb.toString();
		br.close();
		sr.close();
		conn.disconnect();
		return result;
	}
}
