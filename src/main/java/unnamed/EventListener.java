package unnamed;

/**
 * Receives the answer of a server request (null when it failed)
 */
public interface EventListener extends Listener {

    public abstract void onResponse(Object response);
}
