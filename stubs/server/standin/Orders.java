/*
 * The stand-in backend's order store (seed key "orders"), shared by every call that makes or reads orders.
 */
package standin;

final class Orders {
}
