/*
 * The stand-in backend's order calls (see BackendServer for the protocol, the envelope and the seed).
 */
package standin;

final class OrderCalls {

	static void register(BackendServer b) {
	}
}
