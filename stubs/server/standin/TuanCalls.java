/*
 * The stand-in backend's tuan calls (see BackendServer for the protocol, the envelope and the seed).
 */
package standin;

final class TuanCalls {

	static void register(BackendServer b) {
	}
}
