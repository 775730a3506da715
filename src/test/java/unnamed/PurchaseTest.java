/*
 * Drives a purchase in the game from start to finish. The first server contact fills the world's
 * cached items, selecting level 3 shows the confirmation with its price from the bundled settings,
 * and OK ends on step 28 with the entry already chosen. The test then buys again with Yes, backs
 * out with key 70, and finally uses a hand-made section and a replaced English text. Each time,
 * flag 32768 must stay clear.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** A purchase goes through Orbit Play and, the SMS failing on the emulator, answers unpaid. */
public class PurchaseTest {

    @Test
    public void freeCellUnlockAnswersUnpaidAndOffersToTryAgain() throws Exception {
        M m = Emu.start();
        MainController c = OrbitPlayNewsTest.startClient(m);
        c.handleKey(70);
        // Whether the contact ends on the error step 33 or back in the game (state 1) depends on
        // whether a server runs, so both are accepted. The error is then dismissed with key 69.
        assertTrue(Emu.waitFor(() -> MainController.getSubState(c) == 33 || MainController.getState(c) == 1, 15000));
        if (MainController.getState(c) != 1) {
            c.handleKey(69);
        }
        // Waits until the world holds its cached items and has stopped running.
        assertTrue(Emu.waitFor(() -> m.world.cachedItems != null && !m.world.running, 15000));
        assertEquals(5, m.world.cachedItems.length);

        m.selectLevel(3); // FreeCell, item 12 of config.cfg
        assertTrue(OrbitPlayNewsTest.waitStep(c, 3, 25));
        String confirmation = OrbitPlayNewsTest.shownText(c);
        // The confirmation fills the price and currency placeholders of the English message from
        // the bundled settings.
        assertTrue(confirmation, confirmation.startsWith("Get it now for 2.00 EUR incl. VAT by one premium SMS."));

        c.handleKey(69);
        assertTrue("failure", OrbitPlayNewsTest.waitStep(c, 3, 28));
        // Even though sending failed, the entry with short code 7200 stays selected.
        assertEquals("7200", MainController.getGameData(c).currentEntry.shortCode);
        assertEquals(2, m.world.pendingState);
        c.handleKey(69);
        // OK on the failure step leads to a transition of kind 3.
        assertTrue(Emu.waitFor(() -> m.canvas.currentTransition != null && m.canvas.currentTransition.kind == 3, 10000));
        assertFalse(m.gameState.hasFlag(32768));

        Emu.key(m, -5); // Yes: the same purchase again
        assertTrue(OrbitPlayNewsTest.waitStep(c, 3, 25));
        // Key 70 on the confirmation leaves without sending, yet the cached items remain.
        c.handleKey(70); // back on the confirmation: no SMS
        assertTrue(Emu.waitFor(() -> m.canvas.currentTransition != null && m.canvas.currentTransition.kind == 3, 10000));
        assertNotNull(m.world.cachedItems);
        assertFalse(m.gameState.hasFlag(32768));

        // another plan: currency before the price (44), no entry for the item, a translation without "by"
        AppController data = MainController.getGameData(c);
        Section plan = new Section("Other operator", "op2", "");
        plan.summaries.addElement("44");
        data.selectPlan(data.currentKind, plan);
        AppController2 navigator = MainController.getNavigator(c);
        // translations is private in AppController2. The array is changed in place, so the running
        // navigator sees the new text.
        Field translations = AppController2.class.getDeclaredField("translations");
        translations.setAccessible(true);
        String[] texts = (String[]) translations.get(navigator);
        int en = navigator.indexOfLang("en");
        texts[en] = texts[en].replace("Get it now for [price] [currency] by one premium SMS.", "Kup teraz za [price] [currency] jednym SMS-em premium.");
        Emu.key(m, -5);
        assertTrue(OrbitPlayNewsTest.waitStep(c, 3, 25));
        confirmation = OrbitPlayNewsTest.shownText(c);
        // "[price] [currency]" becomes "2.00 EUR incl. VAT", so the VAT note follows the currency
        // even when the surrounding words change.
        assertTrue(confirmation, confirmation.startsWith("Kup teraz za 2.00 EUR incl. VAT jednym"));
        c.handleKey(69);
        assertTrue("failure without an SMS", OrbitPlayNewsTest.waitStep(c, 3, 28));
        c.handleKey(69);
        assertTrue(Emu.waitFor(() -> m.canvas.currentTransition != null && m.canvas.currentTransition.kind == 3, 10000));
        assertFalse(m.gameState.hasFlag(32768));
    }
}
