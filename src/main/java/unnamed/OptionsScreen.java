/*
 * Shows, for one of the two games, a table of its finished-game results and five buttons that
 * cycle its options. Scoring, draw and turn-over live as bits in that game's Column flags; the
 * move mode and animations are bits of the app-wide Options. The constructor builds eight buttons
 * and then calls updateLabels, which rewrites every label and enabled state from the current bits.
 * Taps on release and the keys both end in onMenuCommand, which changes a bit or the shown game
 * and then calls updateLabels again. BACK saves and returns to the menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import pl.calmetix.pasjans.M;

/**
 * RESULTS (scene 105): the results of each game, best first, and the options
 * nothing else sets: the game's scoring, draw one, turning over automatically
 * (Column flags 16/32, 64, 256), moves by dragging only and animations (M.options 8, 16).
 */
public final class OptionsScreen extends ButtonScreen
{
    /**
     * Indexed by shown, so index 0 is also the Klondike tab button and index 1 the FreeCell tab
     * button.
     */
    private static final String[] gameNames = {"KLONDIKE", "FREECELL"};
    /**
     * The five option buttons step 25 px from OPTIONS_Y, so the last one starts at 234 + 4 * 25 =
     * 334 and ends at 356, above BACK at 366.
     */
    private static final int TABLE_Y = 60, ROW = 15, OPTIONS_Y = 234;

    /* the game whose results and options are shown (0 Klondike, 1 FreeCell) */
    private int shown;

    public OptionsScreen(M midlet)
    {
        super(midlet, 0, 0, 240, 400);
        // Opens on the game last played, since SolitaireScreen stores type - 1 in currentIndex.
        shown = midlet.gameState.currentIndex;

        // Button order matches the ids onMenuCommand handles: 0 and 1 the game tabs, 2 to 6 the
        // options, 7 BACK.
        MenuButton[] buttons = new MenuButton[8];
        buttons[0] = new MenuButton(midlet, 8, 26, 108, 26, gameNames[0], null, null, null, null, null);
        buttons[1] = new MenuButton(midlet, 124, 26, 108, 26, gameNames[1], null, null, null, null, null);
        for (int i = 2; i < 7; i++)
        {
            // Labels stay empty here and are filled in by updateLabels.
            buttons[i] = new MenuButton(midlet, 8, OPTIONS_Y + (i - 2) * 25, 224, 22, "", null, null, null, null, null);
        }
        buttons[7] = new MenuButton(midlet, 70, 366, 100, 30, "BACK", null, null, null, null, null);
        setItems(buttons);
        initButtons();
        setTitle("RESULTS");
        // Must run after setItems, because it writes into items.
        updateLabels();
    }

    private void updateLabels()
    {
        Column column = midlet.gameState.columns[shown];
        Options options = midlet.options;

        // The tab of the shown game is disabled, so only the other tab can be pressed.
        items[0].setEnabled(0 != shown);
        items[1].setEnabled(1 != shown);
        // Bit 32 is tested before bit 16, so a column with both bits set reads as Vegas.
        items[2].text = "Scoring: " + (column.isFlagSet(32) ? "Vegas" : column.isFlagSet(16) ? "standard" : "none");
        items[3].text = "Draw: " + (column.isFlagSet(64) ? "one card" : "three cards");
        // Draw one applies to Klondike only, so this button is disabled while FreeCell is shown.
        items[3].setEnabled(0 == shown);
        items[4].text = "Turn over: " + (column.isFlagSet(256) ? "automatically" : "by tap");
        items[5].text = "Moves: " + (options.isOn(8) ? "drag only" : "tap and drag");
        items[6].text = "Animations: " + (options.isOn(16) ? "on" : "off");
        requestRepaint();
    }

    public final boolean paint()
    {
        if (visible)
        {
            paintBackground();

            Graphics g = graphics;
            GameState state = midlet.gameState;
            BitmapFont font = midlet.getFontNormal();
            int rows = state.resultCount(shown);

            font.drawText(g, "ID", 10, TABLE_Y, 0);
            font.drawText(g, "Points", 88, TABLE_Y, 1);
            font.drawText(g, "Date", 230, TABLE_Y, 1);
            g.setColor(0x80A080);
            g.drawLine(8, TABLE_Y + ROW, 232, TABLE_Y + ROW);
            if (0 == rows)
            {
                font.drawText(g, "No finished games yet", 120, TABLE_Y + 2 * ROW, 2);
            }
            for (int i = 0; i < rows; i++)
            {
                // Row i sits one ROW below the header per row plus 2 px, so the first row is at 60
                // + 15 + 2 = 77, just under the rule drawn at 75.
                int y = TABLE_Y + (i + 1) * ROW + 2;

                font.drawText(g, M.formatOne("#[0]", state.resultIds[shown][i]), 10, y, 0);
                font.drawText(g, Integer.toString(state.resultPoints[shown][i]), 88, y, 1);
                font.drawText(g, M.formatDate(state.resultDates[shown][i]), 230, y, 1);
            }
            for (int i = 0; i < items.length; i++)
            {
                items[i].render(now, g);
            }
        }
        // False, unlike the card table: nothing moves here, and changes ask for a repaint through
        // updateLabels.
        return false;
    }

    public final boolean onPointer(int action, int px, int py)
    {
        // A command fires only on release (action 2), and only when the base class reports the
        // pointer on a button.
        if (super.onPointer(action, px, py) && 2 == action)
        {
            onMenuCommand(getSelectedAction());
        }
        return false;
    }

    public final boolean onKey(int action, int key)
    {
        // Keys the base class does not accept, and every action other than 0, give false.
        if (!super.keyPressed(action, key) || 0 != action)
        {
            return false;
        }
        switch (key)
        {
            case -1:
            case -3:
                focusPrevious();
                break;
            case -2:
            case -4:
                focusNext();
                break;
            case -5:
                onMenuCommand(getSelectedAction());
                break;
            case -7:
                onMenuCommand(7);
                break;
            default:
                break;
        }
        return true;
    }

    public final void onMenuCommand(int id)
    {
        Column column = midlet.gameState.columns[shown];

        switch (id)
        {
            case 0:
            case 1:
                shown = id;
                break;
            case 2:
                // -- standard, Vegas, none
                column.flags = (column.flags & ~48) | (column.isFlagSet(16) ? 32 : column.isFlagSet(32) ? 0 : 16);
                break;
            case 3:
                column.flags ^= 64;
                break;
            case 4:
                column.flags ^= 256;
                break;
            case 5:
                // These two bits belong to the app-wide Options, so they stay the same whichever
                // game is shown.
                midlet.options.set(8, !midlet.options.isOn(8));
                break;
            case 6:
                midlet.options.set(16, !midlet.options.isOn(16));
                break;
            case 7:
                // saveGame runs before the screen is left.
                midlet.saveGame();
                midlet.showMenu();
                // Returns without updateLabels, since this screen is being replaced.
                return;
            default:
                super.onMenuCommand(id);
                return;
        }
        // Also reached after a tab switch, so the labels and the enabled states then follow the
        // newly shown game.
        updateLabels();
    }
}
