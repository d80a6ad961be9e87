/*
 * The stand-in backend's pos calls (see BackendServer for the protocol, the envelope and the seed).
 */
package standin;

final class PosCalls {

	static void register(BackendServer b) {
	}
}
