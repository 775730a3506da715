/*
 * Tests that saving record PSOL and loading it into a new GameState brings back every value set by
 * fill, plus a game in progress with its seed, move history and undo position. restart copies the
 * start-up sequence: it swaps in a new GameState, then loads the record and ignores a
 * RecordStoreException. A record overwritten with junk must leave that new state at its defaults.
 * A header whose first byte is another format version must reset the current state object in place
 * rather than replace it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.KlondikeTest.board;
import static unnamed.KlondikeTest.layout;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

import pl.calmetix.pasjans.M;

/** Record PSOL: the game in progress, points, credits, backs and results survive a restart. */
public class SavedDataTest {

    /** What M.update does at a start: a fresh state, then the record. */
    private static GameState restart(M m) {
        // The state is replaced before loading, so a record that fails to load leaves default
        // values behind, which anUnreadableRecordStartsFresh relies on.
        m.gameState = new GameState();
        try {
            m.loadRecord("PSOL");
        } catch (RecordStoreException e) {
            // M.update drops an unreadable record
        }
        return m.gameState;
    }

    private static void fill(GameState state) {
        state.credits = 1234;
        state.markOwned(3);
        // Two flags are set together, and the restart test checks each one separately with
        // hasFlag.
        state.addFlags(32768 | 65536);
        state.currentIndex = 1;
        state.columns[1].points = 5000;
        state.columns[1].selectedBack = 3;
        // Adds one result to list 0 with id 77, points 300 and date 1000, which are read back as
        // resultIds[0][0], resultPoints[0][0] and resultDates[0][0].
        state.addResult(0, 77, 300, 1000L);
    }

    @Test
    public void gameInProgressAndStateSurviveARestart() {
        M m = StartTest.startToMainMenu();
        GameState state = m.gameState;
        fill(state);
        Column column = state.columns[0];
        column.newGame(4321);
        column.flags |= 64;
        SolitaireBoard b = board(m, 1, column);
        // Three stock draws followed by one undo leave movePos at 2 and moveEnd at 3, so the
        // undone draw is still in the history.
        for (int i = 0; i < 3; i++) {
            b.tryMove(b.stockPile, b.stockPile.count - 1, true);
        }
        b.undo();
        String cards = layout(b);
        int score = b.currentScore();

        m.saveGame();                                       // saves PSOL
        GameState back = restart(m);
        // A new object here proves that the checked values came from the record and not from the
        // old state.
        assertTrue(back != state);
        assertEquals(1234, back.credits);
        assertTrue(back.isOwned(3));
        assertFalse(back.isOwned(4));
        assertTrue(back.hasFlag(32768) && back.hasFlag(65536));
        assertEquals(1, back.currentIndex);
        assertEquals(5000, back.columns[1].points);
        assertEquals(3, back.columns[1].selectedBack);
        assertEquals(77, back.resultIds[0][0]);
        assertEquals(300, back.resultPoints[0][0]);
        assertEquals(1000L, back.resultDates[0][0]);

        Column again = back.columns[0];
        assertTrue(again.hasSavedGame());
        assertEquals(4321, again.seed);
        assertEquals(2, again.movePos);
        assertEquals(3, again.moveEnd);
        assertTrue(again.isFlagSet(64));
        SolitaireBoard restored = board(m, 1, again);       // replays the deal and the moves
        assertEquals(cards, layout(restored));
        assertEquals(score, restored.currentScore());
        restored.redo();                                    // the undone draw is still there to redo
        // After the redo all three draws are applied, and two undos bring the waste down to 1.
        assertEquals(3, restored.wastePile.count);
        restored.undo();
        restored.undo();
        assertEquals(1, restored.wastePile.count);
    }

    @Test
    public void anUnreadableRecordStartsFresh() throws Exception {
        M m = StartTest.startToMainMenu();
        fill(m.gameState);
        m.saveGame();
        RecordStore store = RecordStore.openRecordStore("PSOL", false);
        byte[] junk = new byte[64];
        for (int i = 0; i < junk.length; i++) {
            junk[i] = (byte) (i * 37 + 5);
        }
        // Overwrites record 1, which this test takes to be the one saveGame wrote.
        store.setRecord(1, junk, 0, junk.length);
        store.closeRecordStore();

        GameState back = restart(m);
        assertEquals(0, back.credits);
        assertFalse(back.isOwned(3));
        assertEquals(0, back.resultCount(0));
        assertFalse(back.columns[0].hasSavedGame());
    }

    @Test
    public void anotherFormatVersionResetsTheState() throws Exception {
        M m = StartTest.startToMainMenu();
        GameState state = m.gameState;
        fill(state);
        byte[] version23 = new byte[64];
        version23[0] = 23;
        m.readHeader("PSOL", 1, new ByteArrayInputStream(version23));
        // readHeader keeps the same GameState object and clears its fields, so identity holds
        // while the values drop to zero.
        assertTrue(state == m.gameState);
        assertEquals(0, state.credits);
        assertFalse(state.hasFlag(32768));
        assertEquals(0, state.columns[1].points);
        assertEquals(0, state.resultCount(0));
    }
}
