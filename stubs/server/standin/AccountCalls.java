/*
 * The stand-in backend's account calls (see BackendServer for the protocol, the envelope and the seed).
 */
package standin;

final class AccountCalls {

	static void register(BackendServer b) {
	}
}
