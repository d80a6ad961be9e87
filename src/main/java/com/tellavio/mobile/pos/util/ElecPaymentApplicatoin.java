/*
 * Application subclass that holds process-wide session state: merchant and terminal numbers,
 * operator, session token, keys and the SDK socket connection. The rest of the app reaches this
 * state through the static instance assigned in onCreate. onCreate also reads the device id,
 * registers it as the only push tag, and opens the preferences file that PosConstants.preferences
 * then exposes. All fields live in memory only, except the serial number, which is read from the
 * "msystem" preferences on each call.
 */
package com.tellavio.mobile.pos.util;

import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.frontia.FrontiaApplication;
import com.tellavio.mobile.util.APNManage;
import com.pos.sdk.core.PosSocketConnection;

import java.util.LinkedHashSet;
import java.util.UUID;

public class ElecPaymentApplicatoin extends FrontiaApplication {

	private String merchantNo;
	private String terminalNo;
	/**
	 * Static even though its accessors are instance methods, so every caller shares one connection
	 * object.
	 */
	public static PosSocketConnection sdkManager;
	private byte[] key;
	/**
	 * Null until onCreate assigns it, so getInstance returns null before then.
	 */
	public static ElecPaymentApplicatoin instance;
	public APNManage apnManager = null;
	public static final String logTag = ElecPaymentApplicatoin.class.getSimpleName();
	public static StringBuffer logBuffer = new StringBuffer("");
	public static String deviceId = "";
	public static String placeholder = "";
	private String signKey;
	private String operatorId;
	private String phone;
	private String shopId;
	private String sessionToken;
	private String bindCode;
	private String batchData;
	private String businessCode;
	private String paramVersion;
	/**
	 * Starts as an empty string rather than null, unlike the other session fields.
	 */
	private String reversalFlag = "";

	public String getTerminalNo() {
		return terminalNo;
	}

	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	public String getBindCode() {
		return bindCode;
	}

	public void setBindCode(String bindCode) {
		this.bindCode = bindCode;
	}

	public void setSignKey(String key) {
		this.signKey = key;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getShopId() {
		return shopId;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public void setMerchantNo(String merNo) {
		this.merchantNo = merNo;
	}

	/**
	 * Returns "" when no "sn" value has been stored.
	 */
	public String getSerialNo() {
		return getSharedPreferences("msystem", MODE_PRIVATE).getString("sn", "");
	}

	public void setBatchData(String batchData) {
		this.batchData = batchData;
	}

	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}

	public String getParamVersion() {
		return paramVersion;
	}

	public void setParamVersion(String paramVersion) {
		this.paramVersion = paramVersion;
	}

	public String getReversalFlag() {
		return reversalFlag;
	}

	public void setReversalFlag(String reversalFlag) {
		this.reversalFlag = reversalFlag;
	}

	public PosSocketConnection getSdkManager() {
		return sdkManager;
	}

	public void setSdkManager(PosSocketConnection sdkManager) {
		ElecPaymentApplicatoin.sdkManager = sdkManager;
	}

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public static ElecPaymentApplicatoin getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		// APNManage is created before super.onCreate and before instance is assigned, so
		// getInstance still returns null while its constructor runs.
		if (apnManager == null) {
			apnManager = new APNManage(this);
		}
		super.onCreate();
		instance = this;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		// 极光推送----begin
		JPushInterface.init(this);
		JPushInterface.setDebugMode(true);
		UUID.randomUUID().toString();
		Log.d("JPush", "push-----DeviceId-----" + deviceId);
		LinkedHashSet<String> tagSet = new LinkedHashSet<String>();
		// The device id is the only tag, so pushes can address this terminal by its device id.
		tagSet.add(deviceId);
		JPushInterface.setAliasAndTags(this, null, tagSet);
		// 极光推送----end

		if (PosConstants.preferences == null) {
			PosConstants.preferences = getSharedPreferences(
					PosConstants.prefFileName, MODE_PRIVATE);
		}
	}

}
