package unnamed;

/**
 * Gives the client's state to the game and is told when the game resumes
 */
public interface StateListener extends Listener {

    public abstract String getState();

    public abstract void onResume(int state);
}
