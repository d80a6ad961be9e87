/*
 * Stand-in for the hidden telephony AIDL interface ITelephony (as compiled from its .aidl): endCall and the
 * Stub's asInterface, which gives the local object or a proxy that sends endCall through the binder.
 */
package com.lib.telephony.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITelephony extends IInterface {

	boolean endCall() throws RemoteException;

	abstract class Stub extends Binder implements ITelephony {
		private static final String DESCRIPTOR = "com.lib.telephony.aidl.ITelephony";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ITelephony asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof ITelephony) {
				return (ITelephony) local;
			}
			return new Proxy(obj);
		}

		private static class Proxy implements ITelephony {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public boolean endCall() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// endCall goes out as FIRST_CALL_TRANSACTION because it is the only method
					// here; the platform's ITelephony declares calls ahead of it.
					remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
