package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import orbitplay.OrbitPlayServer;
import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** A server that announces another version of the game: the client offers the update (38), its OK opens the link (39). */
public class OrbitPlayUpdateTest {

    @Test
    public void anotherVersionOffersTheUpdateLink() throws Exception {
        // news-update.xml announces another version; the finally frees the port for the other
        // Orbit Play tests.
        OrbitPlayServer server = OrbitPlayServer.start("stubs/orbitplay/news-update.xml");
        try {
            M m = Emu.start();
            MainController c = OrbitPlayNewsTest.startClient(m);
            c.handleKey(70);
            // offered even on the first contact of a new install, before it goes back to the game
            assertTrue("update offered", OrbitPlayNewsTest.waitStep(c, 2, 38));
            assertTrue(OrbitPlayNewsTest.shownText(c), OrbitPlayNewsTest.shownText(c).startsWith("A new version"));
            // The same key that leaves the error screen accepts the offer here: sub-state 38
            // becomes 39.
            c.handleKey(69);
            assertTrue("update link", OrbitPlayNewsTest.waitStep(c, 2, 39));
        } finally {
            server.stop();
        }
    }
}
