/*
 * Sends the app's HTTP requests with Apache HttpClient and turns the replies into ApiResponse or
 * DesKeyResult objects. postData and postSessionJson encrypt the body with Commnication, strip
 * "data=" from the reply and decrypt it. postSessionJson also sends the key as a JSESSIONID cookie
 * and adds the token as sid. When the server answers NO_COUSULT or the token is empty or "null",
 * it renegotiates through ApiFacade.consult and resends. The request methods other than uploadFile
 * build a new client and check APNManage.getNetworkType, so APNManage must have been constructed
 * first, and failures come back as error results or null rather than exceptions.
 */
package com.tellavio.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.rennelio.pay.zxing.DesKeyResult;
import com.tellavio.mobile.activity.ParentActivity;
import com.tellavio.mobile.api.ApiFacade;
import com.tellavio.mobile.domain.ApiResponse;
import com.tellavio.mobile.domain.VersionInfo;
import com.tellavio.mobile.pos.util.ElecPaymentApplicatoin;
import com.calmeto.android.common.Commnication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpHelper {
	/**
	 * Uses 10-second connect and read timeouts and the consult_encrypt and consult_decrypt pair.
	 * message must not be null, because it is logged before the try block and a null would throw
	 * to the caller.
	 */
	public static ApiResponse postData(String address, String message) {
		ApiResponse response = null;
		System.out.println(address);
		Log.i("MResult", address);
		HttpResponse httpResponse;
		Log.i("MResult",message.toString());
		try {
			HttpPost httpPost = new HttpPost(address);
			if (APNManage.getNetworkType() == 1) {
				HttpHost proxy = new HttpHost("10.0.0.172", 80);
				httpPost.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);

			}
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			httpPost.addHeader("charset", HTTP.UTF_8);
			httpPost.setEntity(new StringEntity(Commnication.consult_encrypt(message)));
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 10000);
				httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String resp = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
					
					// Every "data=" in the reply is removed, not only a leading one, before the
					// text is decrypted.
					response = new ApiResponse(Commnication.consult_decrypt(resp.replace("data=", "")));
				} else {
					response = new ApiResponse();
					response.setErrorMsg("服务器忙，重新加载数据");
				}
			

		} catch (UnknownHostException e) {
			response = new ApiResponse();
			response.setErrorMsg("网络连接异常，请检查网络设置");
			e.printStackTrace();
		} catch (Exception e) {
			response = new ApiResponse();
			response.setErrorMsg("网络连接失败，重新加载数据");
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * A missing key or secret is replaced by the stored credentials after loadUserSession.
	 */
	public static ApiResponse postSessionJson(String address, JSONObject message,
			String appKey, String appSecret) {
		if (appKey == null || appKey.equals("") || appSecret == null || appSecret.equals("")) {
			ParentActivity.loadUserSession();
			appSecret = ApiFacade.appSecret;
			appKey = ApiFacade.appKey;
		}

		Log.i("tesst", address);
		ApiResponse response = null;
		HttpResponse httpResponse;
		try {
			HttpPost httpPost = new HttpPost(address);
			// cmwap 接入点需要走代理
			if (APNManage.getNetworkType() == 1) {
				HttpHost proxy = new HttpHost("10.0.0.172", 80);
				httpPost.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);

			}
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			
			// The session key travels as the JSESSIONID cookie, while the secret only encrypts the
			// body through commnication_encrypt.
			httpPost.setHeader("Cookie", "JSESSIONID=" + appKey);
			httpPost.addHeader("charset", HTTP.UTF_8);
			// Adds sid to the caller's JSONObject itself, so the caller sees the change; on a
			// retry the same object is sent again and put replaces sid with the current token.
			message.put("sid", ApiFacade.token);
			System.out.println(",,,,,,,,,,,,,,,,,,,,,,,,,,,,");
			System.out.println(address);
			System.out.println(message.toString());
			System.out.println(",,,,,,,,,,,,,,,,,,,,,,,,,,,,");
			httpPost.setEntity(new StringEntity(Commnication
					.commnication_encrypt(message.toString(), appSecret)));

			HttpClient httpClient = new DefaultHttpClient();
			// 设置连接超时时间
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			// 设置读取数据超时时间
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 15000);
			httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String resp = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
				
				if (resp.equals("NO_COUSULT") || "".equals(ApiFacade.token)
						|| "null".equals(ApiFacade.token)) {
					// 会话无效时重新协商，成功后重发请求
					ApiResponse versionResp = ApiFacade.consult(
							ElecPaymentApplicatoin.instance
									.getApplicationContext(),
							new VersionInfo());
					// When consult fails or returns null, response is still null here and the
					// method returns null rather than an error ApiResponse.
					if (versionResp != null && versionResp.isSuccess()) {
						return postSessionJson(address, message,
								ApiFacade.appKey, ApiFacade.appSecret);
					}

				} else {
					response = new ApiResponse(Commnication.commnication_decrypt(resp.replace("data=","")));
				}
			} else {
				// A non-200 status sets no error code and an unknown host sets no more flag; the
				// other two failure paths set both.
				response = new ApiResponse();
				response.setMore(true);
				response.setErrorMsg("服务器忙，重新加载数据");
			}
		}catch (NullPointerException e) {
			e.printStackTrace();
			response = new ApiResponse();
			response.setMore(true);
			response.setErrorCode("100000");
			response.setErrorMsg("对不起，暂无数据");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			response = new ApiResponse();
			response.setErrorMsg("网络连接异常，请检查网络设置");
			response.setErrorCode("100000");
		} catch (Exception e) {
			e.printStackTrace();
			response = new ApiResponse();
			response.setMore(true);
			response.setErrorCode("100000");
			response.setErrorMsg("网络连接失败，重新加载数据 ");
		}
		return response;
	}

	/**
	 * Returns true when either the Wi-Fi or the mobile connection reports connected; it uses the
	 * passed context, so it needs no earlier APNManage constructor call.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetInfo = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((wifiNetInfo != null && wifiNetInfo.isConnected()) || (mobileNetInfo != null && mobileNetInfo.isConnected())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the raw body bytes wrapped in an ApiResponse; a non-200 status, or any exception
	 * other than UnknownHostException, leaves the result null.
	 */
	public static ApiResponse getRemoteData(String url) {
		System.out.println("GET_TUAN===" + url);
		ApiResponse response = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			if (APNManage.getNetworkType() == 1) {
				HttpHost proxy = new HttpHost("10.0.0.172", 80);
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			HttpGet request = new HttpGet(url);
			// 设置连接超时时间
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			// 设置读取数据超时时间
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 15000);
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				response = new ApiResponse(readStreamBytes(is), "");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			response = new ApiResponse();
			response.setErrorMsg("网络连接异常，请检查网络设置");
			response.setErrorCode("100000");
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * The path "No" sends the POST without a body; any other path must name an existing file, or
	 * the send fails and the method returns null.
	 */
	public static ApiResponse uploadFile(String url,List<NameValuePair> param, String filepath) {
		Log.i("setEntity", url);
		ApiResponse response = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
			HttpPost httpPost = new HttpPost(url);
			File file = new File(filepath);
			if (!filepath.equals("No")) {
				FileEntity entity = new FileEntity(file,"binary/octet-stream");
				httpPost.setEntity(entity);
				entity.setContentType("binary/octet-stream");
			}
			HttpResponse httpResponse = httpClient.execute(httpPost);

			HttpEntity resutlEntity = httpResponse.getEntity();

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String resp = EntityUtils.toString(httpResponse.getEntity());
				response = new ApiResponse(resp, "");
			}
			// On status 200 the body was already read by EntityUtils.toString; consumeContent
			// releases it in every case before the connection manager is shut down.
			if (resutlEntity != null) {
				resutlEntity.consumeContent();
			}
			httpClient.getConnectionManager().shutdown();

		} catch (UnknownHostException e) {
			e.printStackTrace();
			response = new ApiResponse();
			response.setErrorMsg("网络连接异常，请检查网络设置");
			response.setErrorCode("100000");
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Copies the stream in reads of up to 1024 bytes until read returns -1, then closes both
	 * streams; a 2500-byte body takes at least three reads (1024, 1024, 452 when each read fills
	 * the buffer).
	 */
	public static byte[] readStreamBytes(InputStream is) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		for (int len = -1; (len = is.read(buffer)) != -1;) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		is.close();

		return bout.toByteArray();
	}

	/**
	 * Always returns a DesKeyResult: the body bytes on status 200, otherwise a message for a
	 * server error, a SocketTimeoutException or any other failure, with 20-second timeouts.
	 */
	public static DesKeyResult downloadImage(String url) {
		DesKeyResult result = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			if (APNManage.getNetworkType() == 1) {
				HttpHost proxy = new HttpHost("10.0.0.172", 80);
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 20000);
			HttpResponse httpResponse = httpClient
					.execute(new HttpGet(url));
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream in = httpResponse.getEntity().getContent();
				result = new DesKeyResult(readStreamBytes(in));
			} else {
				result = new DesKeyResult("服务器异常，请稍后试试！");
			}
		} catch (SocketTimeoutException e) {
			result = new DesKeyResult("请求超时，请稍后试试！");
			e.printStackTrace();
		} catch (Exception e) {
			result = new DesKeyResult("网络连接有问题，请检查网络！");
			e.printStackTrace();
		}
		return result;
	}

}
