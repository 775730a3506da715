/*
 * Runs one game on the card table, building a Klondike or FreeCell board from its Column and
 * swapping boards under boardLock while paint reads them under the same lock. A press picks up
 * cards. A move past 8 px drags them. A release drops them: a quick second tap on the same card
 * sends it home, and a single tap leaves it selected. Keys move a cursor among target piles and -5
 * moves there. The five buttons and the MENU box route through onMenuCommand. The board's
 * eventLock message after each move triggers the win check, and onWon adds the points to credits
 * and results and saves.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.pasjans.M;

/**
 * The card table (scenes 103 Klondike, 104 FreeCell): draws the board and
 * passes taps, drags and keys to it; new deal, game ID, undo, redo, hint;
 * a won game hands its points and credits to GameState.
 */
public final class SolitaireScreen extends ButtonScreen
{
    /**
     * The index of each button is the command id onMenuCommand handles: MENU 0, NEW 1, UNDO 2,
     * REDO 3, HINT 4.
     */
    private static final String[] buttonLabels = {"MENU", "NEW", "UNDO", "REDO", "HINT"};
    /**
     * Shown as box 100; onMenuCommand handles its entries as 100 to 103 in this order.
     */
    private static final String[] menuLabels = {"New game", "Enter game ID", "Reversals", "Back to menu"};

    /* the board lies between the header line and the buttons */
    private static final int TOP = 22, BOTTOM = 362;

    /**
     * Replaced only in deal, under boardLock.
     */
    public SolitaireBoard game;
    private final int type;
    private final Column column;
    private final Object boardLock = new Object();
    /**
     * Repaint area that the board updates and paints through; it draws on the table image.
     */
    private final DirtyRect clip = new DirtyRect();
    private Image table;

    /**
     * pressX/pressY hold the press point for the drag threshold; grabX/grabY hold the offset from
     * the finger to the pile's drag position, so the cards do not jump to the finger.
     */
    private int pressX, pressY, grabX, grabY;
    /**
     * onButton is decided at the press and holds for the whole gesture.
     */
    private boolean moved, onButton;
    private long lastTapTime;
    private CardPile lastTapPile;
    /**
     * -832 means no row, the same value the piles use for having no cursor.
     */
    private int lastTapRow = -832;

    public SolitaireScreen(M midlet, int type)
    {
        super(midlet, 0, 0, 240, 400);
        this.type = type;
        // Type 1 maps to index 0 and type 2 to index 1; OptionsScreen opens on this index.
        midlet.gameState.currentIndex = type - 1;
        column = midlet.gameState.columns[type - 1];

        // The background is drawn once: green felt, with darker bands behind the header and the
        // buttons.
        table = Image.createImage(240, 400);
        Graphics g = table.getGraphics();
        g.setColor(0x1E6030);
        g.fillRect(0, 0, 240, 400);
        g.setColor(0x184C26);
        g.fillRect(0, 0, 240, TOP - 2);
        g.fillRect(0, BOTTOM, 240, 400 - BOTTOM);
        clip.image = table;

        MenuButton[] buttons = new MenuButton[buttonLabels.length];
        for (int i = 0; i < buttons.length; i++)
        {
            // Buttons are 46 px wide at a 47 px step, from x 2 up to 190, so the last one ends at
            // 236.
            buttons[i] = new MenuButton(midlet, 2 + i * 47, BOTTOM + 2, 46, buttonLabels[i]);
        }
        setItems(buttons);
        initButtons();

        // A saved game is resumed; otherwise a random deal is started.
        if (!column.hasSavedGame())
        {
            column.newGame(SolitaireBoard.randomSeed());
        }
        deal();
    }

    /* lays out the board for the column's game: its deal, then its recorded moves */
    private void deal()
    {
        // Type 1 builds Klondike and any other type FreeCell; the board ends 4 px above the button
        // band.
        SolitaireBoard board = (1 == type
                ? new KlondikeBoard(midlet, column, TOP, BOTTOM - 4)
                : new FreeCellBoard(midlet, column, TOP, BOTTOM - 4));
        board.setFlag(1024);    // -- selected cards show

        synchronized (boardLock)
        {
            // The old board is released after the swap and inside the lock, so paint never draws a
            // released board.
            SolitaireBoard old = game;
            game = board;
            if (old != null)
            {
                old.releaseResources();
            }
        }
        // Forgets the last tap, so a double tap cannot span two deals.
        lastTapPile = null;
        requestRepaint();
    }

    private void newDeal(int id)
    {
        column.newGame(id);
        deal();
        midlet.saveGame();
    }

    /* moves are taken while the game is on and no animation runs */
    private boolean playing()
    {
        return (column.hasSavedGame() && 0 == game.animState);
    }


    /* Painting */

    public final boolean paint()
    {
        synchronized (boardLock)
        {
            SolitaireBoard board = game;

            if (board == null || board.piles == null)
            {
                // True keeps frames coming until a board is ready.
                return true;
            }
            // The animation is advanced before the table is drawn over.
            board.updateAnimation(now, clip);

            Graphics g = graphics;
            g.drawImage(table, 0, 0, Graphics.TOP | Graphics.LEFT);

            BitmapFont font = midlet.getFontNormal();
            font.drawText(g, M.formatOne("Score: [0]", board.currentScore()), 4, 3, 0);
            font.drawText(g, column.hasSavedGame()
                    ? M.formatOne("Game [0]", column.seed)
                    : "Game over", 236, 3, 1);

            clip.reset();
            board.paint(g, clip);

            for (int i = 0; i < items.length; i++)
            {
                items[i].render(now, g);
            }
        }
        return true;    // -- the cards move: all of it again in the next frame
    }


    /* Input */

    public final boolean onPointer(int action, int px, int py)
    {
        // Read before the base class handles the event; any event that arrives while a box is open
        // goes no further here.
        boolean boxOpen = (dialog != null || transition != null);
        boolean hit = super.onPointer(action, px, py);

        if (boxOpen)
        {
            return false;
        }
        if (0 == action)
        {
            // A press on a button, or anywhere below BOTTOM, makes the whole gesture a button
            // gesture, so it never reaches the board.
            onButton = hit || py >= BOTTOM;
        }
        if (onButton)
        {
            if (hit && 2 == action)
            {
                onMenuCommand(getSelectedAction());
            }
            return hit;
        }

        SolitaireBoard board = game;
        switch (action)
        {
            case 0:
                // Nothing is picked up while not playing; the move and release cases then find no
                // drag to act on.
                if (!playing())
                {
                    break;
                }
                board.clearCursors();
                if (!hitsPile(board, px, py))
                {
                    // A press away from every pile drops the current selection.
                    board.clearSelections();
                    break;
                }
                board.pickUp(px, py);
                if (board.dragging && board.selectedPile != null)
                {
                    // Offset between the pile's drag position and the finger, kept while dragging.
                    grabX = board.selectedPile.dragX - px;
                    grabY = board.selectedPile.dragY - py;
                }
                pressX = px;
                pressY = py;
                moved = false;
                break;

            case 1:
                if (board.dragging && board.selectedPile != null)
                {
                    // Manhattan distance above 8 px: dx 5 and dy 4 give 9, which starts the drag.
                    if (!moved && 8 < Math.abs(px - pressX) + Math.abs(py - pressY))
                    {
                        moved = true;
                    }
                    if (moved)
                    {
                        board.selectedPile.dragX = px + grabX;
                        board.selectedPile.dragY = py + grabY;
                    }
                }
                break;

            case 2:
                if (board.dragging && board.selectedPile != null)
                {
                    CardPile pile = board.selectedPile;
                    int row = pile.dragRow;
                    long time = midlet.getPlayTime();

                    if (moved)
                    {
                        // Released after a real drag: the cards go where they were dropped.
                        board.drop(false);
                        board.clearSelections();
                    }
                    else if (pile == lastTapPile && row == lastTapRow && time - lastTapTime < 500)
                    {
                        // -- a double tap sends the card home
                        board.drop(true);
                        board.clearSelections();
                        pile = null;
                    }
                    else
                    {
                        board.dragging = false;
                        board.cancelSelection();    // -- the card stays selected for a tap on its target
                    }
                    // Stored so that the next release can be tested for a double tap; a null pile
                    // cannot match.
                    lastTapPile = pile;
                    lastTapRow = row;
                    lastTapTime = time;
                }
                break;
        }
        return false;
    }

    private static boolean hitsPile(SolitaireBoard board, int px, int py)
    {
        for (int i = 0; i < board.piles.length; i++)
        {
            // Piles with flag 2 do not count as press targets.
            if (!board.piles[i].hasPileFlag(2) && board.piles[i].contains(px, py))
            {
                return true;
            }
        }
        return false;
    }

    public final boolean onKey(int action, int key)
    {
        if (dialog != null)
        {
            return super.keyPressed(action, key);   // -- the box of the MENU takes the keys
        }
        if (0 != action)
        {
            return false;
        }
        // -6 opens the MENU box and -7 is undo; undo still checks playing().
        if (-6 == key)
        {
            onMenuCommand(0);
            return true;
        }
        if (-7 == key)
        {
            onMenuCommand(2);
            return true;
        }
        if (!playing())
        {
            return false;
        }

        SolitaireBoard board = game;
        CardPile cursorPile = null;

        // If several piles have a cursor, the last one found is used.
        for (int i = 0; i < board.piles.length; i++)
        {
            if (-832 != board.piles[i].cursor)
            {
                cursorPile = board.piles[i];
            }
        }
        if (cursorPile == null)
        {
            board.setTarget(null);  // -- the first key shows the cursor
            return true;
        }

        // The selection is one packed value; pileOf and cardOf take it apart.
        int selection = board.findSelection();
        CardPile source = board.pileOf(selection);
        int card = SolitaireBoard.cardOf(selection);

        switch (key)
        {
            // Left and right step through target piles for the selected cards; up and down jump to
            // the closest one in that direction.
            case -3:
                board.findPrevTarget(cursorPile, source, card);
                break;
            case -4:
                board.findNextTarget(cursorPile, source, card);
                break;
            case -1:
                board.findClosestTarget(cursorPile, false);
                break;
            case -2:
                board.findClosestTarget(cursorPile, true);
                break;
            case -5:
                board.tryMove(cursorPile, cursorPile.cursor, false);
                // When the move clears the cursor or leaves it past the pile's cards, the cursor
                // is set back on this pile as the target.
                if (-832 == cursorPile.cursor || cursorPile.cursor >= cursorPile.count)
                {
                    board.clearCursors();
                    board.setTarget(cursorPile);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void onMenuCommand(int id)
    {
        SolitaireBoard board = game;

        switch (id)
        {
            case 0:
                showDialog(100, 1, menuLabels, 0, 0);
                break;
            case 1:
            // 100 is New game in the MENU box; 200 is New game in the win box.
            case 100:
            case 200:
                closeDialog();
                newDeal(SolitaireBoard.randomSeed());
                break;
            case 2:
                if (playing())
                {
                    // Marks are cleared before undo or redo, so none are left on the changed
                    // board.
                    board.clearMarks();
                    board.undo();
                }
                break;
            case 3:
                if (playing())
                {
                    board.clearMarks();
                    board.redo();
                }
                break;
            case 4:
                if (playing())
                {
                    showHint(board);
                }
                break;
            case 101:
                closeDialog();
                midlet.askGameId("");
                break;
            case 102:
                closeDialog();
                midlet.showBonus(3);
                break;
            case 103:
            case 201:
                closeDialog();
                midlet.showMenu();
                break;
            default:
                super.onMenuCommand(id);
                break;
        }
        // Every command, even an unknown one, ends with a repaint.
        requestRepaint();
    }

    /* selects the cards of the best move and puts the cursor on the pile they go to */
    private void showHint(SolitaireBoard board)
    {
        long move = board.findBestMove();

        board.clearMarks();
        // Only when the board has a waste pile and cards remain in stock or waste does the hint
        // point at the stock instead of reporting no moves.
        if (0 == move && board.wastePile != null && 0 < board.stockPile.count + board.wastePile.count)
        {
            board.setTarget(board.stockPile);   // -- nothing to move: the stock turns the next cards
            return;
        }
        if (0 == move)
        {
            showDialog(300, "No more moves. Undo some moves or start a new game.", Dialog.okLabels);
            return;
        }
        CardPile from = board.pileAt(SolitaireBoard.unpackFrom(move));
        CardPile to = board.pileAt(SolitaireBoard.unpackTo(move));

        // -- the cards are selected and the key cursor waits on their target
        from.setSelected(from.count - SolitaireBoard.unpackCount(move), true);
        board.setTarget(to);
    }

    /* the OK of the "Enter game ID" TextBox: that game is dealt; an empty ID changes nothing */
    public final void handleCommand(Command command)
    {
        super.handleCommand(command);
        if (command == view.okCommand && view.textBox != null)
        {
            String text = view.textBox.getString().trim();
            try
            {
                // Zero, negative and non-numeric IDs are ignored as well.
                int id = (text.length() > 0 ? Integer.parseInt(text) : 0);
                if (id > 0)
                {
                    newDeal(id);
                }
            }
            catch (NumberFormatException e)
            {
            }
        }
    }

    public final boolean onMessage(Object message)
    {
        // eventLock is compared by identity as the marker of a board event.
        if (message == SolitaireBoard.eventLock)
        {
            // -- a move was made
            if (column.hasSavedGame() && game.isWon())
            {
                onWon();
            }
            requestRepaint();
            return true;
        }
        return super.onMessage(message);
    }

    /* the game's score goes to the game's points, the credits and the results */
    private void onWon()
    {
        GameState state = midlet.gameState;
        SolitaireBoard board = game;
        int points = board.recordWin();

        // The board's win points go to credits, and the column's finalScore goes into the results
        // with the current time.
        state.credits += points;
        state.addResult(type - 1, column.seed, column.finalScore, System.currentTimeMillis());
        column.seed = 0;
        board.clearMarks();
        midlet.saveGame();
        // Box 200: its New game and Menu buttons arrive as 200 and 201.
        showDialog(200, M.formatTemplate("You won!\n\nPoints: [0]\nCredits: [1]",
                new String[]{Integer.toString(points), Long.toString(state.credits)}),
                new String[]{"New game", "Menu"});
    }

    public final void dispose()
    {
        // The game is saved before the board is released.
        midlet.saveGame();
        synchronized (boardLock)
        {
            if (game != null)
            {
                game.releaseResources();
            }
            // Cleared under the lock, so a paint already in progress finishes before they go.
            table = null;
            clip.image = null;
        }
        super.dispose();
    }
}
