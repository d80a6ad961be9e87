/*
 * Stand-in for the phone's telephony service as the hidden ITelephony reaches it: registered as the "phone"
 * binder service, it is both the system's interface and the app's com.lib.telephony.aidl.ITelephony, so
 * PhoneCallListener's reflective getITelephony().endCall() lands here. A call rings through Robolectric's
 * TelephonyManager (the app's PhoneStateListener hears CALL_STATE_RINGING); endCall hangs it up (counted).
 */
package standin.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Binder;
import android.os.IInterface;
import android.telephony.TelephonyManager;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

public class PhoneLine {
	public volatile int ended;
	public volatile String ringing;

	@SuppressWarnings("unchecked")
	public void install() throws Exception {
		Class<?> system = Class.forName("com.android.internal.telephony.ITelephony");
		Binder binder = new Binder();
		Object service = Proxy.newProxyInstance(PhoneLine.class.getClassLoader(),
				new Class<?>[] { system, com.lib.telephony.aidl.ITelephony.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					// Hanging up only clears ringing and adds to ended; the call state that ring
					// set on the TelephonyManager stays RINGING, whereas on a real phone ending a
					// call returns it to CALL_STATE_IDLE.
					case "endCall":
						if (ringing != null) {
							ringing = null;
							ended++;
						}
						return true;
					case "asBinder":
						return binder;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						Class<?> r = m.getReturnType();
						return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : null;
					}
				});
		ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, (Class<? extends IInterface>) system,
				(IInterface) service);
	}

	/** A call comes in from number. */
	public void ring(String number) {
		ringing = number;
		shadowOf(manager()).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
	}

	private static TelephonyManager manager() {
		return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}
}
