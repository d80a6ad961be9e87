/*
 * The stand-in backend's stats calls (see BackendServer for the protocol, the envelope and the seed).
 */
package standin;

final class StatsCalls {

	static void register(BackendServer b) {
	}
}
