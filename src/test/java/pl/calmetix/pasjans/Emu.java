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
        if (!(MIDletBridge.getCurrentMIDlet() instanceof M)) {
            Headless.main(new String[]{"--usesystemclassloader", M.class.getName()});
        }
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof M && ((M) MIDletBridge.getCurrentMIDlet()).canvas != null, 10000);
        return (M) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and passes the first-start dialog and the Orbit Play start screen, up to the main menu. */
    public static M startToMenu() {
        M m = start();
        waitFor(() -> m.state == 3 && (m.canvas.isTransitioning() || m.canvas.state == 3), 15000);
        if (m.canvas.state == 3) {
            // the Orbit Play start screen comes up first: its right key leaves it, or opens the error page
            // (no stand-in running) whose left key leaves it
            m.canvas.keyPressed(-7);
            m.canvas.keyReleased(-7);
            if (!waitFor(() -> m.canvas.state == 1, 5000)) {
                m.canvas.keyPressed(-6);
                m.canvas.keyReleased(-6);
            }
            waitFor(() -> m.canvas.state == 1 && m.canvas.isTransitioning(), 15000);
        }
        key(m, -5);
        waitFor(() -> m.storeOpened && !m.canvas.isTransitioning(), 15000);
        return m;
    }

    public static void tap(M m, int x, int y) {
        m.postPointer(0, x, y);
        m.postPointer(2, x, y);
        idle(m);
    }

    public static void drag(M m, int x1, int y1, int x2, int y2) {
        m.postPointer(0, x1, y1);
        for (int i = 1; i <= 4; i++) {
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
        sleep(400);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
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
            Thread.currentThread().interrupt();
        }
    }
}
