package unnamed;

/**
 * Common type of the Orbit Play listeners
 */
public interface Listener {
}
