/*
 * Stand-in for the POS SDK's BluetoothPosConnection: the PosSocketConnection over a connected BluetoothSocket's
 * streams (frames as PosSocketConnection describes).
 */
package com.pos.sdk.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.pos.sdk.core.PosSocketConnection;

import java.io.IOException;

public class BluetoothPosConnection extends PosSocketConnection {
	private BluetoothSocket socket;

	public BluetoothPosConnection(BluetoothSocket socket) throws IOException {
		super(socket.getInputStream(), socket.getOutputStream());
		this.socket = socket;
	}

	public void disconnect() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
