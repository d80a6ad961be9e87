/*
 * The stand-in backend's qr calls (see BackendServer for the protocol, the envelope and the seed).
 */
package standin;

final class QrCalls {

	static void register(BackendServer b) {
	}
}
