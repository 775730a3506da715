package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** Klondike (scene 103): the deal, moves, stock, scoring, undo and redo, game ID. */
public class KlondikeTest {

    /** A face-up card: rank 1-13, suit 0 clubs, 1 diamonds, 2 hearts, 3 spades. */
    static int up(int rank, int suit) {
        // + and - bind before |, so up(8, 2) is 2 * 13 + 7 = 33, plus bit 0x100 gives 289.
        return suit * 13 + rank - 1 | 0x100;
    }

    static void lay(CardPile pile, int... cards) {
        // Resets count and overwrites from 0; the cards must fit the pile's array.
        pile.count = 0;
        for (int c : cards) {
            pile.cards[pile.count++] = c;
        }
    }

    /** A board as SolitaireScreen builds it, on its own record, without animations. */
    static SolitaireBoard board(M m, int type, Column column) {
        // Per the comment above, turns the animations off so moves complete at once.
        m.options.set(16, false);
        // Seed 0 means nothing is dealt yet, so the board gets game ID 1.
        if (column.seed == 0) {
            column.newGame(1);
        }
        return 1 == type ? new KlondikeBoard(m, column, 22, 358) : new FreeCellBoard(m, column, 22, 358);
    }

    static String layout(SolitaireBoard b) {
        StringBuilder s = new StringBuilder();
        for (CardPile p : b.piles) {
            for (int i = 0; i < p.count; i++) {
                // Keeps the card and its face-up bit only, so layouts compare on cards alone.
                s.append(p.cards[i] & 0x1FF).append(',');
            }
            s.append('|');
        }
        return s.toString();
    }

    @Test
    public void klondikeIsPlayedFromTheGameMenu() {
        M m = StartTest.startToMainMenu();
        m.showMenu();
        Emu.waitScene(m, 102);
        Emu.tap(m, 120, 155);                       // KLONDIKE
        Emu.waitScene(m, 103);
        SolitaireScreen screen = (SolitaireScreen) m.canvas.activeScreen;
        SolitaireBoard b = screen.game;
        assertEquals(7, b.tableaus.length);
        assertEquals(4, b.foundations.length);
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, b.tableaus[i].count);
            assertTrue(CardRules.isFaceUp(b.tableaus[i].topCard()));
            // Only column 0 may show its bottom card; every other column starts face down.
            assertFalse(CardRules.isFaceUp(b.tableaus[i].cards[0]) && i > 0);
        }
        // 52 - (1 + 2 + ... + 7) = 52 - 28 = 24 cards stay in the stock.
        assertEquals(24, b.stockPile.count);

        Emu.tap(m, 18, 40);                         // the stock turns three to the waste
        assertTrue(Emu.waitFor(() -> b.wastePile.count == 3, 3000));
        assertEquals(21, b.stockPile.count);
        Emu.tap(m, 119, 380);                       // UNDO
        assertTrue(Emu.waitFor(() -> b.wastePile.count == 0, 3000));
        assertEquals(24, b.stockPile.count);
        Emu.tap(m, 166, 380);                       // REDO
        assertTrue(Emu.waitFor(() -> b.wastePile.count == 3, 3000));

        // a drag to nowhere slides the card back
        Emu.drag(m, 18, 90, 120, 300);
        assertTrue(Emu.waitFor(() -> b.tableaus[0].count == 1 && !b.dragging, 3000));

        // the hint selects cards and puts the cursor on a pile that takes them
        Emu.tap(m, 213, 380);
        int selection = b.findSelection();
        if (-1 != selection) {
            CardPile from = b.pileOf(selection), to = null;
            for (CardPile p : b.piles) {
                // -832 marks a pile with no cursor; the last pile that has one is taken as the
                // target.
                if (-832 != p.cursor) {
                    to = p;
                }
            }
            assertTrue(to.accepts(from, from.indexOf(selection)));
        } else {
            assertNotEquals(-832, b.stockPile.cursor);  // nothing to move: the hint points at the stock
            assertFalse(m.canvas.isTransitioning());
        }

        // the game ID entry: the same ID deals the same cards, an empty one changes nothing
        String[] deals = new String[2];
        for (int i = 0; i < 2; i++) {
            enterGameId(m, screen, "1234");
            // The entered ID becomes the seed, and entering it twice must deal the same layout.
            assertEquals(1234, m.gameState.columns[0].seed);
            deals[i] = layout(screen.game);
        }
        assertEquals(deals[0], deals[1]);
        SolitaireBoard before = screen.game;
        enterGameId(m, screen, "");
        // An empty ID keeps the same board object, not just the same deal.
        assertTrue(before == screen.game);
        assertEquals(1234, m.gameState.columns[0].seed);

        enterGameId(m, screen, "60");                // no card can move yet: the hint points at the stock
        Emu.tap(m, 213, 380);
        assertNotEquals(-832, screen.game.stockPile.cursor);
        assertFalse(m.canvas.isTransitioning());
    }

    private static void enterGameId(M m, SolitaireScreen screen, String id) {
        // The prompt is opened empty and filled through the TextBox, then confirmed by its OK
        // command directly.
        m.askGameId("");
        ((TextBox) m.canvas.textBox).setString(id);
        Command ok = m.canvas.okCommand;
        m.canvas.commandAction(ok, m.canvas.textBox);
        Emu.idle(m);
    }

    @Test
    public void pilesAcceptWhatTheRulesAllow() {
        M m = StartTest.startToMainMenu();
        SolitaireBoard b = board(m, 1, new Column());
        CardPile t = b.tableaus[0], f = b.foundations[0];

        lay(t, up(8, 2));                                   // 8 of hearts
        assertTrue(t.acceptsCard(up(7, 3)));                // black 7
        assertFalse(t.acceptsCard(up(7, 1)));               // red 7
        assertFalse(t.acceptsCard(up(6, 3)));
        // 45 lacks bit 0x100, so this 7 of spades lies face down.
        assertFalse(t.acceptsCard(7 - 1 + 3 * 13));         // face down
        lay(t);
        assertTrue(t.acceptsCard(up(13, 0)));               // only a King on an empty column
        assertFalse(t.acceptsCard(up(12, 0)));

        lay(f);
        assertTrue(f.acceptsCard(up(1, 1)));                // foundations start with the Ace
        assertFalse(f.acceptsCard(up(2, 1)));
        lay(f, up(1, 1));
        assertTrue(f.acceptsCard(up(2, 1)));                // and follow the suit
        assertFalse(f.acceptsCard(up(2, 2)));

        // a run moves only when it is one, and only onto a fitting card
        CardPile s = b.tableaus[1];
        // 10 + 13 lacks bit 0x100, so the run starts at index 1 over a face-down card.
        lay(s, 10 + 13, up(7, 3), up(6, 2), up(5, 0));
        lay(t, up(8, 1));
        assertTrue(t.accepts(s, 1));
        // From index 2 the run starts with the 6, which does not fit on an 8.
        assertFalse(t.accepts(s, 2));
        assertFalse(t.accepts(s, 0));
        assertFalse(f.accepts(s, 1));                       // foundations take one card
        assertFalse(b.wastePile.accepts(s, 3));
        assertEquals(1, s.firstMovable());
    }

    @Test
    public void scoringUndoAndRedo() {
        M m = StartTest.startToMainMenu();
        Column column = new Column();
        SolitaireBoard b = board(m, 1, column);
        CardPile t = b.tableaus[6], f = b.foundations[0];
        // 5 lacks bit 0x100, so the Ace covers a face-down card.
        lay(t, 5, up(1, 0));                                // Ace of clubs over a face-down card
        lay(f);

        assertEquals(0, b.currentScore());
        b.tryMove(t, 1, true);                              // select the Ace
        b.tryMove(f, -1, true);                             // and tap the foundation
        assertEquals(1, f.count);
        assertTrue(CardRules.isFaceUp(t.topCard()));        // turned over automatically
        assertEquals(15, b.currentScore());                 // 10 to the foundation, 5 for the turn
        // The move and the turn are recorded as two entries.
        assertEquals(2, column.moveEnd);

        b.undo();                                           // the turn and the move go back together
        assertEquals(0, f.count);
        assertEquals(2, t.count);
        assertFalse(CardRules.isFaceUp(t.cards[0]));
        assertEquals(0, b.currentScore());
        // Undo walks back over both entries, to position 0.
        assertEquals(0, column.movePos);

        b.redo();
        assertEquals(1, f.count);
        assertEquals(15, b.currentScore());
        assertEquals(2, column.movePos);

        // Vegas: the deck costs 52, each card home gives 5
        Column vegas = new Column();
        vegas.flags = 32 | 256;
        b = board(m, 1, vegas);
        lay(b.tableaus[0], up(1, 2));
        lay(b.foundations[0]);
        b.tryMove(b.tableaus[0], 0, true);
        b.tryMove(b.foundations[0], -1, true);
        assertEquals(1, b.foundations[0].count);
        // The score sits in the high 32 bits of the first move entry: 5 for the Ace minus 52 for
        // the deck is -47.
        assertEquals(-47, (int) (vegas.moves[0] >> 32) - 52);
    }

    @Test
    public void drawOneAndRecycleTheWaste() {
        M m = StartTest.startToMainMenu();
        Column column = new Column();
        column.flags |= 64;                                  // draw one
        SolitaireBoard b = board(m, 1, column);
        // Tapping the stock's top card turns one card with draw one.
        b.tryMove(b.stockPile, b.stockPile.count - 1, true);
        assertEquals(1, b.wastePile.count);
        while (b.stockPile.count > 0) {
            b.tryMove(b.stockPile, b.stockPile.count - 1, true);
        }
        assertEquals(24, b.wastePile.count);
        // Index -1 targets the empty stock itself, which recycles the waste.
        b.tryMove(b.stockPile, -1, true);                    // the empty stock takes the waste back
        assertEquals(24, b.stockPile.count);
        // Recycled cards go back face down.
        assertFalse(CardRules.isFaceUp(b.stockPile.topCard()));
        // The recycling is recorded as a move.
        assertNotEquals(0, column.moveEnd);
    }
}
