/*
 * Static helpers for the POS code that share no state: display unit conversion, external storage
 * paths, conversions between escaped hex text, bytes and fixed-width amount strings, and reading a
 * two-character prefix and a big-endian length from a packet header. They also cover an MD5-based
 * eight-character signature, a timestamp-plus-random id and a simple error dialog.
 * computeSignature relies on the private md5Hex and toHexString pair producing 32 lowercase hex
 * characters.
 */
package com.tellavio.mobile.pos.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tellavio.mobile.activity.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CommonUtil {
	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 1.5 gives
		// 15.5, cast to 15.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 返回外置SD卡下的目录，不存在则创建
	 */
	public static String getSdcardPath(String directoryName) {

		// With no card mounted the base is empty, so the result becomes "/" followed by
		// directoryName, directly under the filesystem root.
		String path = getExternalStoragePath() + "/" + directoryName;

		// When the path starts with "/mnt", replace removes every "/mnt" occurrence in it, not
		// only the leading one.
		if (path.substring(0, 4).equals("/mnt"))
			path = path.replace("/mnt", "");

		File file = new File(path);
		// The return value of mkdirs is ignored, so the returned path may still not exist if
		// creation fails.
		if (!file.exists())
			file.mkdirs();

		return path;
	}

	/**
	 * 获取外置SD卡目录
	 */
	private static String getExternalStoragePath() {

		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // 获取外存目录
		}

		return sdDir != null ? sdDir.toString() : "";
	}

	/**
	 * Each "\xHH" escape becomes one byte and every other character becomes its low eight bits, so
	 * "A\x41" yields {0x41, 0x41}. buf is sized to the input length, an upper bound because an
	 * escape turns four characters into one byte. The first j bytes are then copied out.
	 */
	public static byte[] parseHexString(String source) {

		int i, j;

		byte[] buf = new byte[source.length()];

		for (i = 0, j = 0; i < source.length();) {

			if (source.charAt(i) == '\\' && source.charAt(i + 1) == 'x') {
				System.out.println("substring is :"
						+ source.substring(i + 2, i + 4));
				buf[j] = (byte) Integer.parseInt(source.substring(i + 2,
						i + 4), 16);
				j++;
				i += 4;
			} else {
				buf[j] = (byte) source.charAt(i);
				j++;
				i++;
			}
		}

		byte[] content = new byte[j];

		for (i = 0; i < content.length; i++)
			content[i] = buf[i];

		return content;

	}

	/**
	 * %02x on a Byte prints its unsigned value in lowercase, so -1 becomes "ff" and 5 becomes
	 * "05".
	 */
	public static String bytesToHex(byte[] hashInBytes) {

		String result = new String();

		for (int i = 0; i < hashInBytes.length; i++) {
			result += String.format("%02x", hashInBytes[i]);
		}
		System.out.println(result);
		return result;

	}

	// 报文类型前缀
	public static String readPrefixString(byte[] content) {
		// Decodes the first two bytes with the platform default charset; content must hold at
		// least two bytes.
		return new String(content, 0, 2);
	}

	// 报文长度
	public static int readBigEndianShort(byte[] content) {
		int length;
		byte[] temp = new byte[2];
		System.arraycopy(content, 2, temp, 0, 2);
		// Bytes 2 and 3 form an unsigned big-endian length, so {…, …, 0x01, 0x02} gives 1*256+2 =
		// 258. Masking with 0xff keeps bytes above 0x7f from turning negative.
		length = (temp[0]&0xff) * 256 + (temp[1]&0xff);
		return length;
	}

	/**
	 * Produces 12 characters, right-aligned and left-padded with '0': "12.50" becomes "1250" and
	 * then "000000001250". Removing the point assumes the amount carries exactly two decimal
	 * places.
	 */
	public static String formatAmountField(String price) {

		price = price.replace(".", "");

		Log.i("showMoney", "---" + price);

		byte[] content = new byte[12];

		int j;

		j = price.length();

		System.arraycopy(price.getBytes(), 0, content, 12 - j, j);

		String string = new String();
		for (int k = 0; k < content.length; k++) {
			// Unfilled slots still hold byte 0, which is outside printable ASCII and so prints as
			// '0'. Any non-printable byte taken from price is shown as '0' too.
			if (content[k] < 0x20 || content[k] > 0x7e)
				string = string + "0";
			else
				string = string + String.format("%c", content[k]);
		}
		return string;
	}

	/**
	 * Reverses formatAmountField by inserting a point before the last two digits and reformatting
	 * with two decimals. For example, "000000001250" becomes "0000000012.50", which parses to 12.5
	 * and prints as "12.50". Input shorter than two bytes is parsed without a point.
	 */
	public static String formatAmountWithDecimal(byte[] content) {

		StringBuffer stringBuffer = new StringBuffer(new String(content));
		if (content.length >= 2 && stringBuffer != null)
			stringBuffer.insert(content.length - 2, '.');
		System.out.println(stringBuffer);
		double value = Double.parseDouble(new String(stringBuffer));
		stringBuffer = new StringBuffer(String.format("%.2f", value));

		System.out.println(stringBuffer);

		return stringBuffer.toString();
	}
	

	
	public static boolean isExternalStorageMounted(){
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	
	

	/**
	 * Returns null for null or empty input. Otherwise it emits two lowercase hex digits per byte,
	 * padding values below 0x10 with a leading 0.
	 */
	private static String toHexString(byte[] b) { 
		StringBuilder sb = new StringBuilder(""); 
		if(b ==null || b.length <=0) { 
			return null; 
		} 
		for (int i = 0; i < b.length; i++) { 
			int v = b[i] &0xFF; 
			String hv = Integer.toHexString(v); 
			if(hv.length() <2) { 
				sb.append(0); 
			} 
			sb.append(hv); 
		} 
		return sb.toString(); 
	}

	/**
	 * Returns the 32-character lowercase MD5 hex of the message's UTF-8 bytes, or "" if MD5 or
	 * UTF-8 is unavailable.
	 */
	private static String md5Hex(String message) {

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		try {
			return toHexString(md.digest(message.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) { 
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Concatenates the values with no separator and takes the MD5 hex. It then picks two of its
	 * four 8-character quarters, hashes those two joined, and keeps the first eight hex
	 * characters. The result depends on value order, and "ab"+"c" signs the same as "a"+"bc".
	 */
	public static String computeSignature(String[] values) {
		String string = "";
		for (int i = 0; i < values.length; i++) {
			string += values[i];
		}
		String md5 = md5Hex(string);

		String temp1 = md5.substring(15, 16);

		String temp2 = md5.substring(16, 17);

		// A one-character String's hashCode is its char code, so "a" (97) gives index 1 and "7"
		// (55) gives index 3. For hex digits both indexes always fall in 0..3, and the two may
		// pick the same quarter.
		int index1 = (temp1.hashCode()) % 4;

		int index2 = (temp2.hashCode()) % 4;

		List<String> segments = new ArrayList<String>();
		segments.add(md5.substring(0, 8));
		segments.add(md5.substring(8, 16));
		segments.add(md5.substring(16, 24));
		segments.add(md5.substring(md5.length() - 8, md5.length()));

		String result = md5Hex(segments.get(index1) + segments.get(index2))
				.substring(0, 8);
		return result;
	}

	/**
	 * Builds yyMMddHHmmss from the current local time, then appends a random number rounded from
	 * the range 100 to 1000.
	 */
	public static String generateTimestampId() {

		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR) % 100;
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		int random = (int) Math.round((Math.random() * 900 + 100));
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(padTwoDigits(year)).append(padTwoDigits(month))
				.append(padTwoDigits(day)).append(padTwoDigits(hour))
				.append(padTwoDigits(minute)).append(padTwoDigits(second))
				.append(random);

		return sbuf.toString();
	}

	/**
	 * Left-pads 0 to 9 with one zero, so 7 becomes "07".
	 */
	private static String padTwoDigits(int time) {
		if (time < 10)
			return "0" + time;
		else
			return String.valueOf(time);
	}
	
	/**
	 * The layout is set on the dialog's window after show(), and the title, text and OK button are
	 * looked up in that window. The OK button only dismisses the dialog.
	 */
	public static void showErrorDialog(Context context,String text) {
		final Dialog dialog= new Dialog(context, R.style.dialog);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_err);
		TextView tvTitle = (TextView) window.findViewById(R.id.tv_title);
		TextView tvContent = (TextView) window.findViewById(R.id.tv_content);
		
		tvTitle.setText("温馨提示");
		tvContent.setText(text);
		
		Button btnOk = (Button) window.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	

}
