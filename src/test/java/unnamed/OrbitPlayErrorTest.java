/*
 * One end-to-end test runs the game with nothing listening on the server port. Pressing key 70
 * must end on step 33 with error code 14 shown at the end of the text. Key 69 then goes back to
 * state 1, the world stops running, and the client is not marked as updated.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import orbitplay.OrbitPlayServer;

import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** Orbit Play with its server stopped shows the error and its code, and goes back to the game. */
public class OrbitPlayErrorTest {

    @Test
    public void noServerShowsTheErrorCodeAndBackReturnsToTheGame() throws Exception {
        boolean free;
        // Binding succeeds only if nothing holds the port. The socket closes again at once, so the
        // client finds no server.
        try (ServerSocket probe = new ServerSocket(OrbitPlayServer.PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            free = true;
        } catch (java.io.IOException inUse) {
            free = false;
        }
        // When the port is already taken, the test is skipped rather than failed.
        assumeTrue("no Orbit Play server may run on this machine", free);
        M m = Emu.start();
        MainController c = OrbitPlayNewsTest.startClient(m);
        c.handleKey(70);
        assertTrue(OrbitPlayNewsTest.waitStep(c, 2, 33));
        assertEquals(14, MainController.getErrorCode(c));
        // The shown text is also the failure message. It must end with the code in parentheses.
        assertTrue(OrbitPlayNewsTest.shownText(c), OrbitPlayNewsTest.shownText(c).endsWith("(14) "));
        c.handleKey(69);
        assertTrue(OrbitPlayNewsTest.waitStep(c, 1, 20));
        assertTrue(Emu.waitFor(() -> !m.world.running, 5000));
        assertFalse(MainController.isUpdatedBefore(c));
    }
}
