/*
 * The results table is tested in two ways. One test plays two Klondike deals through taps in the
 * running game and checks the rows, credits and points, then checks that a draw option set on the
 * results screen changes the next deal. The other fills a bare GameState to check ordering and
 * eviction.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.KlondikeTest.lay;
import static unnamed.KlondikeTest.up;

import org.junit.Test;

import pl.calmetix.pasjans.Emu;
import pl.calmetix.pasjans.M;

/** RESULTS (scene 105): finished games' rows, best first, and the options reaching the board. */
public class ResultsTest {

    /** Deals the game ID in Klondike, leaves the given hearts to play home and plays them by taps. */
    private static void winKlondike(M m, int id, int left) {
        // newGame(id) fixes the deal on column 0, and showLevel(1) opens the board for it.
        m.gameState.columns[0].newGame(id);
        m.showLevel(1);
        Emu.waitScene(m, 103);
        SolitaireBoard b = ((SolitaireScreen) m.canvas.activeScreen).game;
        // Every pile is emptied, then each foundation is filled to the king, except hearts (suit
        // 2), which stop short by left. For example, left 2 puts hearts 1 to 11 home, the king on
        // tableau 0 and the queen on tableau 1.
        for (CardPile p : b.piles) {
            p.count = 0;
        }
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= (suit == 2 ? 13 - left : 13); rank++) {
                b.foundations[suit].cards[b.foundations[suit].count++] = up(rank, suit);
            }
        }
        for (int i = 0; i < left; i++) {
            lay(b.tableaus[i], up(13 - i, 2));
        }
        // Tableau i sits at x = 18 + 33i, so the loop runs from the highest index down. With left
        // 2, the queen at x 51 goes home before the king at x 18, matching the foundation's order.
        for (int i = left - 1; i >= 0; i--) {
            Emu.tap(m, 18 + 33 * i, 90);                   // the heart
            Emu.tap(m, 183, 40);                            // onto its foundation
        }
        // The transition that starts after the last card goes home is the win message.
        assertTrue(Emu.waitFor(() -> m.canvas.isTransitioning(), 3000));    // "You won!"
        Emu.key(m, -4);
        Emu.key(m, -5);                                     // Menu
        Emu.waitScene(m, 102);
    }

    @Test
    public void resultsListWonGamesBestFirstAndOptionsReachTheBoard() {
        M m = StartTest.startToMainMenu();
        m.showMenu();
        Emu.waitScene(m, 102);
        Emu.tap(m, 120, 233);                               // RESULTS
        Emu.waitScene(m, 105);
        assertTrue(m.canvas.activeScreen instanceof OptionsScreen);
        GameState state = m.gameState;
        // Column 0 has no result rows at the start.
        assertEquals(0, state.resultCount(0));
        Emu.tap(m, 120, 381);                               // BACK
        Emu.waitScene(m, 102);

        long credits = state.credits;
        // Game 11 leaves one card to play and game 22 two.
        winKlondike(m, 11, 1);
        winKlondike(m, 22, 2);
        assertEquals(2, state.resultCount(0));
        // Points come out as ten per card played home here: one card gives 10, two give 20. That
        // puts game 22 first, and the 30 points also reach the credits and the column total.
        assertEquals(22, state.resultIds[0][0]);            // 20 points before 10
        assertEquals(20, state.resultPoints[0][0]);
        assertEquals(11, state.resultIds[0][1]);
        assertEquals(10, state.resultPoints[0][1]);
        assertTrue(state.resultDates[0][0] > 0);
        assertEquals(credits + 30, state.credits);
        assertEquals(30, state.columns[0].points);
        assertEquals(2, state.columns[0].gamesWon);

        // draw one, set on the results screen, turns one card in the next deal
        Emu.tap(m, 120, 233);
        Emu.waitScene(m, 105);
        // The tap sets flag 64 on column 0.
        Emu.tap(m, 120, 270);                               // "Draw: three cards"
        assertTrue(state.columns[0].isFlagSet(64));
        Emu.tap(m, 120, 381);
        Emu.waitScene(m, 102);
        m.options.set(16, false);
        m.showLevel(1);
        Emu.waitScene(m, 103);
        SolitaireBoard b = ((SolitaireScreen) m.canvas.activeScreen).game;
        Emu.tap(m, 18, 40);
        // The stock tap at x 18 turns exactly one card onto the waste.
        assertTrue(Emu.waitFor(() -> b.wastePile.count == 1, 3000));
    }

    @Test
    public void aFullTableKeepsTheBestRows() {
        // A bare GameState is enough here; no game has to run.
        GameState state = new GameState();
        // Column 1 gets rows worth 10 up to RESULT_ROWS times 10, so the top-row assert of 100
        // relies on a table of ten rows.
        for (int i = 1; i <= GameState.RESULT_ROWS; i++) {
            state.addResult(1, i, i * 10, i);
        }
        // Five is below the lowest kept row, 10, so it is dropped.
        state.addResult(1, 99, 5, 99L);                     // worse than all: not kept
        // Fifty-five lands after 100, 90, 80, 70 and 60, at index 5, and pushes 10 out, leaving 20
        // as the last row.
        state.addResult(1, 77, 55, 77L);                    // goes between 60 and 50
        assertEquals(GameState.RESULT_ROWS, state.resultCount(1));
        assertEquals(100, state.resultPoints[1][0]);
        assertEquals(77, state.resultIds[1][5]);
        assertEquals(20, state.resultPoints[1][GameState.RESULT_ROWS - 1]);
        // Rows added to column 1 leave column 0 empty.
        assertEquals(0, state.resultCount(0));
    }
}
