package pl.calmetix.pasjans;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the game headless in MicroEmulator (in-memory records) and feeds it input in back-buffer coordinates. */
public final class Emu {

    private Emu() {
    }

    /** Starts the MIDlet, once per JVM (surefire forks a JVM per test class), and waits until it is running. */
    public static synchronized M start() {
        // The MIDlet survives between tests in one JVM, so a second call reuses the running
        // instance instead of starting another.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof M)) {
            Headless.main(new String[]{"--usesystemclassloader", M.class.getName()});
        }
        // Waiting for canvas as well, because the MIDlet can be current before its canvas exists
        // and every helper reaches through it.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof M && ((M) MIDletBridge.getCurrentMIDlet()).canvas != null, 10000);
        return (M) MIDletBridge.getCurrentMIDlet();
    }

    public static void tap(M m, int x, int y) {
        // Codes as used here: 0 presses and 2 releases at the same point, with no move between.
        m.postPointer(0, x, y);
        m.postPointer(2, x, y);
        idle(m);
    }

    public static void drag(M m, int x1, int y1, int x2, int y2) {
        m.postPointer(0, x1, y1);
        for (int i = 1; i <= 4; i++) {
            // Four moves at quarter steps by integer division; for x 18 to 120 they fall at 43,
            // 69, 94 and 120, so the last move already sits on the release point.
            m.postPointer(1, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        m.postPointer(2, x2, y2);
        idle(m);
    }

    public static void key(M m, int key) {
        m.postKey(0, key);
        m.postKey(1, key);
        idle(m);
    }

    /** Waits until the scene (GameMidlet.state) is shown and its screen is drawn. */
    public static void waitScene(M m, int scene) {
        if (!waitFor(() -> m.state == scene && m.canvas.activeScreen != null && m.canvas.state == 1, 10000)) {
            throw new AssertionError("scene " + scene + " not reached, at " + m.state);
        }
        idle(m);
    }

    /** Lets the event queue and a few frames run. */
    public static void idle(M m) {
        // A fixed pause rather than a check of the queue, so slow runs may need a longer one.
        sleep(400);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so a zero timeout still gets one check.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(50);
        }
        return true;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the sleep then ends early.
            Thread.currentThread().interrupt();
        }
    }
}
