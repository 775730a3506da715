package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;

import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** Start: loading, splash, Orbit Play start screen, first-start dialog, main menu and the game menu. */
public class StartTest {

    /** Its key fetches the news; without the Orbit Play stand-in that shows the error, whose key goes back too. */
    static void leaveOrbitPlay(M m) {
        // Presses the key a second time only when still on the error screen; if the canvas is
        // already back in state 1, another key would act on the game.
        MainController c = m.world.source;
        c.handleKey(70);
        assertTrue(Emu.waitFor(() -> MainController.getSubState(c) == 33 || m.canvas.state == 1, 15000));
        if (m.canvas.state != 1) {
            c.handleKey(69);
        }
    }

    /** Starts the game and passes the Orbit Play start screen and the first-start dialog (Accept). */
    static M startToMainMenu() {
        M m = Emu.start();
        // When storeOpened is already true, neither the Orbit Play screen nor the first-start
        // dialog is waited for; the dialog's Accept is what sets it.
        if (!m.storeOpened) {
            assertTrue("Orbit Play", Emu.waitFor(() -> m.canvas.state == 3, 15000));
            leaveOrbitPlay(m);
            assertTrue("first-start dialog", Emu.waitFor(() -> m.canvas.state == 1 && m.canvas.currentTransition != null, 15000));
            Emu.key(m, -5);
            assertTrue("records", Emu.waitFor(() -> m.storeOpened && m.canvas.currentTransition == null, 10000));
        }
        return m;
    }

    /** The thread that runs GameCanvasView's drawing loop. */
    private static Thread drawingThread() {
        // Matches GameCanvasView.run at any depth of a thread's stack; null when no thread runs
        // it, which the assertion below reports as a stopped loop.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(GameCanvasView.class.getName()) && frame.getMethodName().equals("run")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    @Test
    public void startsThroughTheSplashAndTheFirstStartDialogToTheMenus() throws Exception {
        M m = Emu.start();
        // the splash fades in and out (state 2), then the main menu is built under the Orbit Play start screen
        assertTrue("splash", Emu.waitFor(() -> m.state == 2, 10000));
        assertTrue("main menu", Emu.waitFor(() -> m.state == 3, 10000));
        assertTrue(m.canvas.activeScreen instanceof MainMenu);
        assertTrue("Orbit Play", Emu.waitFor(() -> m.canvas.state == 3, 15000));
        leaveOrbitPlay(m);
        // back in the game: the first-start dialog
        assertTrue("first-start dialog", Emu.waitFor(() -> m.canvas.state == 1 && m.canvas.currentTransition != null, 15000));
        assertEquals(Dialog.TYPE_DECISION, m.canvas.currentTransition.kind);
        assertFalse(m.storeOpened);
        Emu.key(m, -5); // Accept
        assertTrue("records", Emu.waitFor(() -> m.storeOpened && m.canvas.currentTransition == null, 10000));

        // pausing saves the records and returns
        m.gameState.credits = 1234;
        // credits is zeroed after the pause, so getting 1234 back from PSOL proves pauseApp saved
        // it.
        m.pauseApp();
        m.gameState.credits = 0;
        m.loadRecord("PSOL");
        assertEquals(1234, m.gameState.credits);
        m.startApp();
        Emu.sleep(1000);

        // Menu items are 39 px apart from y 138: PLAY at 155, BACK, the fifth, at 138 + 4 * 39 +
        // 17 = 311.
        Emu.tap(m, 120, 138 + 17); // PLAY
        Emu.waitScene(m, 102);
        GameMenuScreen menu = (GameMenuScreen) m.canvas.activeScreen;
        assertEquals("KLONDIKE", menu.subMenu.items[0].text);
        assertEquals("REVERSAL STORE", menu.subMenu.items[3].text);

        // drawing goes on after a key held through a pause, and after a hide that is undone at once
        m.canvas.keyPressed(-2);
        m.canvas.paused = true;
        Emu.sleep(1200); // past the key's repeat delay
        m.canvas.paused = false;
        m.canvas.keyReleased(-2);
        Thread loop = drawingThread();
        assertNotNull("the drawing loop goes on", loop);
        // The loop is seen BLOCKED in run on the canvas monitor held here, so it has reached that
        // lock after hideNotify; showNotify comes before the monitor is released.
        synchronized (m.canvas) { // shown again before the hidden loop can go to sleep
            m.canvas.hideNotify();
            assertTrue(Emu.waitFor(() -> loop.getState() == Thread.State.BLOCKED && "run".equals(loop.getStackTrace()[0].getMethodName()), 5000));
            m.canvas.showNotify();
        }
        Emu.tap(m, 120, 138 + 4 * 39 + 17); // BACK
        Emu.waitScene(m, 3);

        Emu.key(m, -2);
        Emu.key(m, -2);
        Emu.key(m, -2); // the first key only shows the focus: PLAY, INFO, EXIT
        Emu.key(m, -5);
        assertTrue("exit question", Emu.waitFor(() -> m.canvas.currentTransition != null && m.canvas.currentTransition.kind == Dialog.TYPE_QUIT, 5000));
        Emu.key(m, -5); // "No!"
        assertTrue(Emu.waitFor(() -> m.canvas.currentTransition == null, 5000));
        assertEquals(3, m.state);

        Emu.key(m, -5); // EXIT again, "Yes" closes the game
        assertTrue(Emu.waitFor(() -> m.canvas.currentTransition != null, 5000));
        // In the exit question, -4 then -5 picks Yes; the game has closed once the emulator's
        // current MIDlet is no longer m.
        Emu.key(m, -4);
        Emu.key(m, -5);
        assertTrue("closed", Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != m, 10000));
    }
}
