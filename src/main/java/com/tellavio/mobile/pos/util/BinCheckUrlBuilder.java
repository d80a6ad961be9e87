/*
 * Builds the GET request string for the version-check service. Merchant number, terminal number,
 * the version-type string resource and the app version go in as query parameters. An hmac
 * parameter follows, computed by CommonUtil.computeSignature over those same four values in the
 * same order, so the server can recompute it from the other parameters.
 */
package com.tellavio.mobile.pos.util;

import android.content.Context;

import com.tellavio.mobile.activity.R;

public class BinCheckUrlBuilder {

	public static byte[] tpduHeader = new byte[] { 0x60, 0x0, 0x4, 0x0, 0x0 };

	public final static String buildBinCheckUrl(Context context,
			String merchantNo, String terminalNo, String appVersion) {

		StringBuffer urlBuf = new StringBuffer();
		// 商户编号(商户编号) 终端编号
		urlBuf.append("http://update.pos.example/pos-apk/softVersion/binCheckVersion")
				.append("?merchantNo=").append(merchantNo)
				.append("&terminalNo=").append(terminalNo).append("&versionType=")
				.append(context.getString(R.string.version_type))
				.append("&versionNo=").append(appVersion)
				// 用商户编号、终端编号、版本类型和版本号计算签名
				.append("&hmac=").append(CommonUtil.computeSignature(new String[]{
						merchantNo, terminalNo, context.getString(R.string.version_type),
						appVersion}));

		return urlBuf.toString();
	}

}
