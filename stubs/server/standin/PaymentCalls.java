/*
 * The stand-in backend's payment calls (see BackendServer for the protocol, the envelope and the seed).
 */
package standin;

final class PaymentCalls {

	static void register(BackendServer b) {
	}
}
