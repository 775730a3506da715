/*
 * Checks that choosing Exit on the first-start dialog ends the MIDlet and that no record store is
 * opened.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** Exit on the first-start dialog closes the game without keeping any record. */
public class FirstStartExitTest {

    @Test
    public void exitOnTheFirstStartDialogClosesTheGame() {
        M m = Emu.start();
        // Canvas state 3 is awaited before leaving Orbit Play; the dialog then shows as a
        // transition on state 1
        assertTrue(Emu.waitFor(() -> m.canvas.state == 3, 15000));
        StartTest.leaveOrbitPlay(m);
        assertTrue(Emu.waitFor(() -> m.canvas.state == 1 && m.canvas.currentTransition != null, 15000));
        Emu.key(m, -4); // "Exit"
        Emu.key(m, -5);
        assertTrue("closed", Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != m, 10000));
        assertFalse(m.storeOpened);
    }
}
