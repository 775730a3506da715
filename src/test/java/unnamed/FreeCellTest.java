/*
 * Tests FreeCell in the headless emulator, both through the game menu and on boards built directly
 * with KlondikeTest's helpers, which lay chosen cards into piles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.KlondikeTest.board;
import static unnamed.KlondikeTest.lay;
import static unnamed.KlondikeTest.up;

import org.junit.Test;

import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** FreeCell (scene 104): the unlock, the deal, free cells and the run limit. */
public class FreeCellTest {

    static String name(int card) {
        // Builds a two-character name from the rank and suit lookups; rank 11 of suit 1 gives "JD"
        return "" + "A23456789TJQK".charAt(CardRules.rankOf(card) - 1) + "CDHS".charAt(CardRules.suitOf(card));
    }

    @Test
    public void freeCellUnlocksAtSixtyThousandPointsNotByAnUnpaidPurchase() {
        M m = StartTest.startToMainMenu();
        m.showMenu();
        Emu.waitScene(m, 102);
        GameState state = m.gameState;
        // One point below the 60000 that unlocks FreeCell
        state.columns[0].points = 59999;

        Emu.tap(m, 120, 194);                           // FREECELL: the prompt offers the purchase
        assertTrue(m.canvas.isTransitioning());
        assertFalse(state.hasFlag(32768));
        Emu.key(m, -4);
        Emu.key(m, -5);                                 // Cancel
        assertFalse(m.canvas.isTransitioning());

        // At exactly 60000 the tap opens the game, sets flag 32768 and makes column 1 current
        state.columns[0].points = 60000;
        Emu.tap(m, 120, 194);
        Emu.waitScene(m, 104);
        assertTrue(state.hasFlag(32768));
        assertEquals(1, state.currentIndex);

        SolitaireBoard b = ((SolitaireScreen) m.canvas.activeScreen).game;
        assertEquals(8, b.tableaus.length);
        assertEquals(4, b.reserves.length);
        assertEquals(4, b.foundations.length);
        for (int i = 0; i < 8; i++) {
            // The first four columns get 7 cards and the rest 6, so 4 * 7 + 4 * 6 = 52, all face
            // up
            assertEquals(i < 4 ? 7 : 6, b.tableaus[i].count);
            for (int j = 0; j < b.tableaus[i].count; j++) {
                assertTrue(CardRules.isFaceUp(b.tableaus[i].cards[j]));
            }
        }
        assertTrue(b.stockPile.hasPileFlag(2));         // no stock in play

        // locked again, the prompt's OK starts the purchase, which the emulator answers unpaid
        m.showMenu();
        Emu.waitScene(m, 102);
        state.flags &= ~32768;
        state.columns[0].points = 0;
        Emu.tap(m, 120, 194);
        assertTrue(m.canvas.isTransitioning());
        Emu.key(m, -5);
        // Gives the unpaid purchase time to finish before checking that it unlocked nothing
        Emu.sleep(3000);
        assertFalse(state.hasFlag(32768));
        assertFalse(104 == m.state);
    }

    @Test
    public void gameIdOneIsTheClassicDeal() {
        M m = StartTest.startToMainMenu();
        Column column = new Column();
        column.newGame(1);
        SolitaireBoard b = board(m, 2, column);
        StringBuilder s = new StringBuilder();
        for (int j = 0; j < b.tableaus[0].count; j++) {
            s.append(name(b.tableaus[0].cards[j])).append(' ');
        }
        // Seed 1 must give this fixed first column
        assertEquals("JD KD 2S 4C 3S 6D 6S ", s.toString());
    }

    @Test
    public void freeCellsHoldOneCardAndRunsAreLimitedByTheFreeSpace() {
        M m = StartTest.startToMainMenu();
        SolitaireBoard b = board(m, 2, new Column());
        CardPile cell = b.reserves[0], t = b.tableaus[0];

        lay(t, up(9, 3), up(8, 2));
        // Index 1 selects the top card, and -1 as the index drops the selection on the target pile
        b.tryMove(t, 1, true);
        b.tryMove(cell, -1, true);                      // to a free cell
        assertEquals(1, cell.count);
        assertFalse(cell.acceptsCard(up(5, 0)));        // a free cell holds one card
        b.tryMove(cell, 0, true);
        b.tryMove(t, 0, true);                          // and back
        assertEquals(0, cell.count);
        assertEquals(2, t.count);

        // a run of 3 needs two free places: with every column filled and one cell free it is refused
        CardPile run = b.tableaus[1], target = b.tableaus[2];
        lay(run, up(7, 3), up(6, 2), up(5, 0));
        lay(target, up(8, 1));
        // Kings in columns 0 and 3 to 7 and a card in cells 1 to 3 leave cell 0 as the only free
        // place, too few for a run of 3
        for (int i = 3; i < 8; i++) {
            lay(b.tableaus[i], up(13, 0));
        }
        lay(b.tableaus[0], up(13, 1));
        for (int i = 0; i < 4; i++) {
            lay(b.reserves[i], i == 0 ? new int[0] : new int[]{up(2, i)});
        }
        assertFalse(target.accepts(run, 0));
        lay(b.reserves[1]);
        // With cells 0 and 1 free, the run of 3 is accepted
        assertTrue(target.accepts(run, 0));
        lay(b.reserves[1], up(2, 1));
        lay(b.tableaus[7]);                             // an empty column doubles what moves
        assertTrue(target.accepts(run, 0));
        assertTrue(b.tableaus[7].acceptsCard(up(4, 2)));    // any card starts an empty column
    }
}
