package unnamed;

/**
 * Gives up a server request that has sent nothing back within its time:
 * the request is cancelled and its listener hears no answer (null)
 */
final class TimeoutTask implements Runnable {

    static final long TIMEOUT = 20000L;

    private final LoginConnection request;
    private final Thread reader;

    /** Made by the thread that reads the answer */
    TimeoutTask(LoginConnection request) {
        this.request = request;
        this.reader = Thread.currentThread();
    }

    public final void run() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!request.hasData && reader.isAlive() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                return;
            }
        }
        if (!request.hasData && reader.isAlive() && !request.cancelled) {
            request.cancelled = true;
            request.listener.onResponse(null);
        }
    }
}
