/*
 * Lays out a FreeCell board across the 240-pixel-wide screen and deals the 52 cards from the stock
 * into the eight tableau columns, then plays the saved moves back.
 */
package unnamed;

import pl.calmetix.pasjans.M;

/**
 * FreeCell: 4 free cells (the reserves), 4 foundations, 8 tableau columns
 * dealt face up; the stock only holds the deck until it is dealt.
 */
public final class FreeCellBoard extends SolitaireBoard
{
    public FreeCellBoard(M parent, Column game, int top, int bottom)
    {
        super(parent, game);
        buildPiles(0, 8, 4);

        // Splits the leftover width into 9 equal gaps, never negative, then centres the eight
        // columns: cardWidth 26 gives gap 3, column 29 and left (240 - 232 + 3) >> 1 = 5.
        int gap = Math.max(0, (240 - 8 * cardWidth) / 9);
        int column = cardWidth + gap;
        int left = (240 - 8 * column + gap) >> 1;

        margin = 0;
        dragOffset = cardGap >> 1;
        bottomOffset = bottom;
        // The stock is placed off screen to the left, since it holds cards only until the deal.
        KlondikeBoard.place(stockPile, -2 * cardWidth, top);
        for (int i = 0; i < reserves.length; i++)
        {
            KlondikeBoard.place(reserves[i], left + i * column, top);
        }
        for (int i = 0; i < foundations.length; i++)
        {
            KlondikeBoard.place(foundations[i], left + (4 + i) * column, top);
        }
        for (int i = 0; i < tableaus.length; i++)
        {
            KlondikeBoard.place(tableaus[i], left + i * column, top + cardHeight + (cardHeight >> 2));
        }

        mode = 16;
        // Card i goes to column i % 8, so the first four columns get 7 cards and the other four
        // get 6.
        for (int i = 0; i < 52; i++)
        {
            moveCards(stockPile, tableaus[i % tableaus.length], 1, true, false, false);
        }
        // Clears bit 8192 (board dealt/replayed) before replayGame plays the saved moves onto the
        // fresh deal.
        state.flags &= ~8192;
        replayGame();
    }

    public int drawMode()
    {
        return 2;
    }

    public int layoutType()
    {
        return 1;
    }
}
