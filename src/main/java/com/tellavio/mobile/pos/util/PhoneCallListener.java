/*
 * Watches telephony events and hangs up any incoming call as soon as it rings. Every other
 * callback only logs its arguments and passes them on to the base PhoneStateListener. To hang up,
 * it reaches a non-public getITelephony method on the TelephonyManager given at construction by
 * reflection, then calls endCall on the ITelephony it returns.
 */
package com.tellavio.mobile.pos.util;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lib.telephony.aidl.ITelephony;

import java.lang.reflect.Method;

public class PhoneCallListener extends PhoneStateListener {

	private String logTag = "PhoneCallListener";

	/**
	 * This manager is the target of the reflective getITelephony call on each ring. If it is null,
	 * that call throws, and endCall only logs the failure.
	 */
	private TelephonyManager telephonyManager;

	public PhoneCallListener(TelephonyManager telephonyManager) {
		this.telephonyManager = telephonyManager;
	}

	/**
	 * 通话状态变化
	 */
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		Log.i(logTag, "onCallStateChanged-state: " + state);
		Log.i(logTag, "onCallStateChanged-incomingNumber: " + incomingNumber);

		switch (state) {
		// Only the ringing state triggers a hang-up; idle and off-hook states go straight to the
		// base call.
		case TelephonyManager.CALL_STATE_RINGING:// 来电响铃时挂断
			endCall();
			break;
		default:
			break;
		}

		// The base method is called after the hang-up attempt, whatever its outcome.
		super.onCallStateChanged(state, incomingNumber);
	}

	/**
	 * 数据连接状态
	 */
	@Override
	public void onDataConnectionStateChanged(int state) {
		Log.i(logTag, "onDataConnectionStateChanged-state: " + state);
		super.onDataConnectionStateChanged(state);
	}

	/**
	 * 数据连接状态和网络类型
	 */
	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		Log.i(logTag, "onDataConnectionStateChanged-state: " + state);
		Log.i(logTag, "onDataConnectionStateChanged-networkType: "
				+ networkType);
		super.onDataConnectionStateChanged(state, networkType);
	}

	/**
	 * 服务状态
	 */
	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		Log.i(logTag, "onServiceStateChanged-ServiceState: " + serviceState);
		super.onServiceStateChanged(serviceState);
	}

	/**
	 * 信号强度
	 */
	@Override
	public void onSignalStrengthChanged(int asu) {
		Log.i(logTag, "onSignalStrengthChanged-asu: " + asu);
		super.onSignalStrengthChanged(asu);
	}

	/**
	 * 信号强度
	 */
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		Log.i(logTag, "onSignalStrengthsChanged-signalStrength: "
				+ signalStrength);
		super.onSignalStrengthsChanged(signalStrength);
	}

	/**
	 * 通过反射获取ITelephony并挂断当前通话
	 */
	private void endCall() {
		try {

			Method getITelephonyMethod = TelephonyManager.class
					.getDeclaredMethod("getITelephony"); // 获取声明的方法
			// The method is not public, so access checks must be switched off before invoke, or
			// invoke throws IllegalAccessException.
			getITelephonyMethod.setAccessible(true);
			ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(
					telephonyManager); // 获取实例
			iTelephony.endCall(); // 结束通话
			Log.i(logTag, "endCall......");

		} catch (Exception e) {
			// Any failure, such as the method being absent on a platform or the call being
			// refused, is only logged. The call is left as it is, and no exception reaches the
			// caller.
			Log.e(logTag, "endCallError" + e);
		}
	}
}
