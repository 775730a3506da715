package unnamed;

import pl.calmetix.pasjans.M;

/**
 * Klondike: stock and waste, 4 foundations, 7 tableau columns dealt 1 to 7
 * with the top card face up.
 */
public final class KlondikeBoard extends SolitaireBoard
{
    public KlondikeBoard(M parent, Column game, int top, int bottom)
    {
        super(parent, game);
        buildPiles(1, 7, 0);

        // For example, with cardWidth 30, gap = (240 - 210) / 8 = 3 and column = 33.
        int gap = (240 - 7 * cardWidth) / 8;
        int column = cardWidth + gap;

        margin = 0;
        dragOffset = cardGap >> 1;
        bottomOffset = bottom;
        place(stockPile, gap, top);
        place(wastePile, gap + column, top);
        for (int i = 0; i < foundations.length; i++)
        {
            // The foundations sit over columns 3-6, leaving the space over column 2 empty.
            place(foundations[i], gap + (3 + i) * column, top);
        }
        for (int i = 0; i < tableaus.length; i++)
        {
            place(tableaus[i], gap + i * column, top + cardHeight + (cardHeight >> 2));
        }

        // -- the deal is recorded, then played back with the saved moves
        mode = 16;
        for (int i = 0; i < tableaus.length; i++)
        {
            // Pass i puts one card on each column from i onward, face up only on column i. Column
            // j ends with j + 1 cards, 28 in all, with its top card face up.
            for (int j = i; j < tableaus.length; j++)
            {
                moveCards(stockPile, tableaus[j], 1, i == j, false, false);
            }
        }
        state.flags &= ~8192;
        replayGame();
    }

    static void place(CardPile pile, int x, int y)
    {
        pile.x = x;
        pile.y = y;
        pile.invalidate();
    }

    public int drawMode()
    {
        return 1;
    }

    public int layoutType()
    {
        return 0;
    }

    /* keeps the waste's fanned cards: a draw shows what it turned, a card taken uncovers one */
    public void onMoveRecorded(int waste, boolean deal)
    {
        int fan;

        if (state.isFlagSet(64))
        {
            fan = 0;
        }
        else if (deal)
        {
            fan = waste - 1;
        }
        else
        {
            fan = wastePile.fanCount + waste;
        }
        // Limited to 0..2 and to one less than the waste count. For example, a deal of 3 fans 2,
        // and waste -1 takes a fan of 2 down to 1.
        wastePile.fanCount = Math.max(0, Math.min(Math.min(fan, 2), wastePile.count - 1));
    }
}
