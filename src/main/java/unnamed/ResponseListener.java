package unnamed;

/**
 * Receives the result of a premium SMS: 1 sent, 2 failed
 */
public interface ResponseListener extends Listener {

    public abstract void notifyListeners(int progress);
}
