/*
 * Implements Listener with an empty, final class body that declares no members of its own.
 */
package unnamed;

public final class NoOpListener implements Listener {
}
