/*
 * Drives the card back store in the headless emulator with taps at screen points and softkey
 * codes. The tests read the store's state directly, and read the dialog's private options by
 * reflection. Each test opens the store from the game menu and sets credits and ownership flags on
 * the game state before acting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** The reversal store (scene 106): the list, buying with credits, and a charge that answers unpaid. */
public class CardBackStoreTest {

    /** Row of the list at y (the list starts at 70, rows are 46 high). */
    private static int rowY(int row) {
        // Row 1 gives 70 + 46 + 23 = 139, the middle of the second row
        return 70 + row * 46 + 23;
    }

    private static M openStore() {
        M m = StartTest.startToMainMenu();
        m.showMenu();
        Emu.waitScene(m, 102);
        // Taps the fourth menu entry: 138 + 3 * 39 + 17 = 272
        Emu.tap(m, 120, 138 + 3 * 39 + 17); // REVERSAL STORE
        Emu.waitScene(m, 106);
        return m;
    }

    private static String[] shownOptions(M m) throws Exception {
        java.lang.reflect.Field f = Dialog.class.getDeclaredField("options");
        f.setAccessible(true);
        // Reads the private options array of the dialog now shown as the canvas transition
        return (String[]) f.get(m.canvas.currentTransition);
    }

    @Test
    public void buysABackWithEnoughCreditsAndGoesBack() throws Exception {
        M m = openStore();
        // Only back 0 stays owned, so row 1 is for sale
        m.gameState.flags = 0;
        m.gameState.markOwned(0);
        CardBackStore store = (CardBackStore) m.canvas.activeScreen;
        m.gameState.credits = 60000;

        Emu.tap(m, 120, rowY(1)); // Flower 1, 50000 credits
        assertTrue(Emu.waitFor(() -> m.canvas.currentTransition != null, 5000));
        assertEquals("Buy", shownOptions(m)[1]);
        Emu.key(m, -4); // from "Enable preview" to "Buy"
        Emu.key(m, -5);
        assertTrue(Emu.waitFor(() -> m.gameState.isOwned(1), 5000));
        // 60000 minus the 50000 price
        assertEquals(10000, m.gameState.credits);
        assertTrue(Emu.waitFor(() -> store.pendingAction != 2, 5000));

        Emu.tap(m, 200, 384); // BACK
        Emu.waitScene(m, 102);
    }

    @Test
    public void choosesAnOwnedBackForTheGame() throws Exception {
        M m = openStore();
        m.gameState.flags = 1 | 8; // owns Standard and Respite
        m.gameState.currentIndex = 0;
        m.showBonus(3); // mode 3: choose the back
        Emu.waitScene(m, 108);
        // hintLabel is private and read by reflection; its top must lie below a 4-pixel margin
        // plus one bold line
        java.lang.reflect.Field hint = CardBackStore.class.getDeclaredField("hintLabel");
        hint.setAccessible(true);
        assertTrue("the hint is drawn below the title", ((TextItem) hint.get(m.canvas.activeScreen)).y >= 4 + m.getFontBold().imageHeight);

        Emu.tap(m, 120, rowY(1)); // the second owned back: Respite
        // Flags 1 | 8 own backs 0 and 3, so the second owned row selects back 3 with no dialog
        assertEquals(3, m.gameState.columns[0].selectedBack);
        assertTrue(m.canvas.currentTransition == null);
        Emu.tap(m, 200, 384); // BACK: to the game
        Emu.waitScene(m, 103);
    }

    @Test
    public void thePreviewCentresTheBackAndZeroCreditsHaveNoUnit() {
        M m = openStore();
        CardBackStore store = (CardBackStore) m.canvas.activeScreen;
        int width = Dialog.defaultWidth();
        CardBackItem item = new CardBackItem(store, m.canvas, width, M.loadImage("backs"), 0, "Standard", -1, -1, m.bodyFont);
        Image image = Image.createImage(width, item.height);
        Graphics g = image.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, width, item.height);
        // Drawn over magenta, so the first pixel on row 10 that isn't magenta marks the card's
        // left edge
        item.render(0, g);
        int[] row = new int[width];
        image.getRGB(row, 0, width, 0, 10, width, 1);
        int left = 0;
        while ((row[left] & 0xFFFFFF) == 0xFF00FF) {
            left++;
        }
        // (width - card width) >> 1 centres the card; with a width of 200 and a 60-pixel card, the
        // edge is expected at 70 - 5 = 65
        assertEquals("5 pixels left of the middle", (width - store.getCardWidth() >> 1) - 5, left);

        assertEquals("0", M.formatCount(0));
    }

    @Test
    public void tooFewCreditsOffersAChargeThatAnswersUnpaid() throws Exception {
        M m = openStore();
        // 100 credits are far below the 50000 price, so the first option offers a charge
        m.gameState.credits = 100;
        m.gameState.flags = 1;

        Emu.tap(m, 120, rowY(2)); // Skull 1, 50000 credits
        assertTrue(Emu.waitFor(() -> m.canvas.currentTransition != null, 5000));
        assertEquals("Charge 1 mln", shownOptions(m)[0]);
        Emu.key(m, -5); // Charge: a purchase through Orbit Play
        MainController c = m.world.source;
        assertTrue("confirmation", OrbitPlayNewsTest.waitStep(c, 3, 25));
        c.handleKey(69); // pay: the SMS cannot be sent on the emulator
        assertTrue("failure", OrbitPlayNewsTest.waitStep(c, 3, 28));
        c.handleKey(69);
        // After the failure step the store shows a kind-3 dialog, which is answered No
        assertTrue(Emu.waitFor(() -> m.canvas.currentTransition != null && m.canvas.currentTransition.kind == 3, 10000));
        Emu.key(m, -4); // "No"
        Emu.key(m, -5);
        assertTrue(Emu.waitFor(() -> m.canvas.currentTransition == null && m.canvas.state == 1, 10000));
        // The failed charge must change neither credits nor ownership
        assertEquals(100, m.gameState.credits);
        assertFalse(m.gameState.isOwned(2));

        // the store goes on: its options box opens
        Emu.tap(m, 40, 384);
        assertTrue(Emu.waitFor(() -> ((CardBackStore) m.canvas.activeScreen).dialog != null, 5000));
    }
}
