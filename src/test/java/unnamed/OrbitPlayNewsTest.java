/*
 * End-to-end test of the client against OrbitPlayServer with its news file. The news is fetched
 * and stored encrypted, shown as pages turned by key or by swipe, and the join page's login form
 * is checked on the client before the server accepts a first password and refuses a different one.
 * The static helpers here drive and read MainController through its static accessors and
 * reflection, and the other tests reuse them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import orbitplay.OrbitPlayServer;
import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** Orbit Play against the stand-in server: news as pages, and the login form. */
public class OrbitPlayNewsTest {

    /**
     * The client starts in two stages: first the world appears, then its sub-state reaches 32.
     * Each wait allows up to 30 seconds.
     */
    static MainController startClient(M m) {
        assertTrue(Emu.waitFor(() -> m.world != null, 30000));
        MainController c = m.world.source;
        assertTrue("start screen", Emu.waitFor(() -> MainController.getSubState(c) == 32, 30000));
        return c;
    }

    /**
     * A screen is identified by its state and sub-state together; the check polls for up to 15
     * seconds.
     */
    static boolean waitStep(MainController c, int state, int step) {
        return Emu.waitFor(() -> MainController.getState(c) == state && MainController.getSubState(c) == step, 15000);
    }

    /** The text an Orbit Play screen shows */
    static String shownText(MainController c) throws Exception {
        // lines is a private field of TextBlock, read by reflection. Every row's first item must
        // be a TextBlock, or the cast fails.
        Field lines = TextBlock.class.getDeclaredField("lines");
        lines.setAccessible(true);
        StringBuffer text = new StringBuffer();
        WidgetRow[] rows = MainController.getArticleView(c).currentView.rows;
        for (int i = 0; i < rows.length; i++) {
            String[] l = (String[]) lines.get(rows[i].items[0]);
            for (int j = 0; j < l.length; j++) {
                // Line breaks become spaces, a space is added after any line that lacks one, and
                // runs of spaces are then collapsed. Wrapped text therefore reads as one sentence
                // for startsWith and endsWith checks.
                text.append(l[j].replace('\n', ' ')).append(l[j].endsWith(" ") ? "" : " ");
            }
        }
        return text.toString().replaceAll(" +", " ");
    }

    private static void submitLogin(MainController c, String mail, String password) {
        Form form = MainController.getSettingsForm(c);
        ((TextField) form.get(0)).setString(mail);
        ((TextField) form.get(1)).setString(password);
        // The OK command goes straight to the navigator's commandAction, as a key press on the
        // form would send it.
        MainController.getNavigator(c).commandAction(new Command("", Command.OK, 0), form);
    }

    private static void openJoinPage(MainController c) {
        ArticleView view = MainController.getArticleView(c);
        // Pages forward with key 67 until the current article has type 1, waiting for each slide
        // to end first. If no page has that type, the last page stops changing and the 5-second
        // wait fails.
        while (view.currentArticle.type != 1) {
            int page = view.pageIndex;
            assertTrue(Emu.waitFor(() -> !view.sliding, 5000));
            c.handleKey(67);
            assertTrue(Emu.waitFor(() -> view.pageIndex != page, 5000));
        }
        c.handleKey(69);
        assertTrue("login form", waitStep(c, 2, 34));
    }

    @Test
    public void newsArePagesAndTheLoginIsCheckedByTheServer() throws Exception {
        // The server is stopped in the finally block even when an assert fails.
        OrbitPlayServer server = OrbitPlayServer.start(OrbitPlayServer.NEWS_FILE);
        try {
            M m = Emu.start();
            MainController c = startClient(m);
            c.handleKey(70);
            // the first contact of a new install stores the news and goes back to the game
            assertTrue(waitStep(c, 1, 20));
            // the stored settings keep each language's texts under its own code
            String stored = new String(CryptoUtil.decrypt(new RecordSlots("tqp_set").readBytes(0), CryptoUtil.getKey()), "UTF-8");
            assertTrue(stored.contains("<lang name=\"de\">Besuche Orbit Play bei Facebook"));
            assertTrue(stored.contains("<lang name=\"pl\">Przyłącz się do społeczności"));
            // a ranking in fewer languages than the client has
            String[] codes = MainController.getNavigator(c).languageCodes;
            NewsLoader loader = MainController.getLoader(c);
            // The input starts inside the table and ends with the ranking's closing tag, so
            // parseRankings is entered after the ranking start event.
            loader.parseRankings(new XmlReader(new StringReader("<table size=\"10\"><title><lang name=\""
                + codes[codes.length - 1] + "\">Best of the week</lang></title><result rank=\"1\" name=\"Ann\">5200</result></table></ranking>")));
            assertTrue(loader.buildRankingXml().contains(">Best of the week</lang>"));

            c.startGame();
            assertTrue("articles", waitStep(c, 2, 23));
            ArticleView view = MainController.getArticleView(c);
            assertEquals(5, view.pageCount); // three news, the join and the Facebook pages
            assertTrue(view.currentArticle.text.startsWith("This week's FreeCell tournament"));
            // Key 67 moves one page forward.
            c.handleKey(67);
            assertTrue(Emu.waitFor(() -> view.pageIndex == 1, 5000));
            assertTrue(view.currentArticle.text.startsWith("In Klondike"));
            // A swipe is started only after the previous slide has finished.
            assertTrue(Emu.waitFor(() -> !view.sliding, 5000));
            // Pressing at x 200 and dragging to 60 is a 140-pixel drag to the left, which turns to
            // the next page.
            c.handlePress(200, 200);
            c.handleDrag(60, 200);
            c.handleRelease(60, 200);
            assertTrue("swipe", Emu.waitFor(() -> view.pageIndex == 2, 5000));

            openJoinPage(c);
            Display display = Display.getDisplay(m);
            // An address without an at sign is refused locally with an Alert.
            submitLogin(c, "nobody.example.com", "one");
            assertTrue(display.getCurrent() instanceof Alert);
            // The Alert replaced the form, so the form is put back before the next attempt.
            display.setCurrent(MainController.getSettingsForm(c));
            submitLogin(c, "ann@example.com", "");
            assertTrue(display.getCurrent() instanceof Alert);
            // An empty password is refused the same way, and the client stays on the form's
            // sub-state, 34.
            assertEquals(34, MainController.getSubState(c));

            submitLogin(c, "ann@example.com", "one");
            assertTrue("registered", waitStep(c, 2, 36));

            c.handleKey(69);
            assertTrue(waitStep(c, 2, 23));
            openJoinPage(c);
            // The same address with a different password is sent to the server, which refuses it
            // with error 101 and its message.
            submitLogin(c, "ann@example.com", "two");
            assertTrue("refused", waitStep(c, 2, 33));
            assertEquals(101, MainController.getErrorCode(c));
            assertTrue(shownText(c), shownText(c).startsWith("Wrong e-mail or password"));
            // Key 69 on that error returns to the login form.
            c.handleKey(69);
            assertTrue("login form again", waitStep(c, 2, 34));
        } finally {
            server.stop();
        }
    }
}
