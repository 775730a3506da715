package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One place for cards on the board: its cards, geometry, painting and the
 * rules of what it accepts. Types: 1 stock, 2 waste, 3 foundation,
 * 4 tableau, 5 reserve (a FreeCell free cell). Options: 1 fanned downwards,
 * 2 not in play (hidden).
 */
public final class CardPile
{
    public final int    id,
                        type;
    public int          options;
    public int[]        cards;
    public int          count;
    private SolitaireBoard board;

    public int          x,
                        y,
                        width,
                        height;

    /* key cursor row (-1 the empty place), -832 when none */
    public int          cursor = -832;

    /* the dragged part: first row (-832 when none), position and size */
    public int          dragRow = -832,
                        dragX,
                        dragY,
                        dragWidth,
                        dragHeight;

    /* waste: number of fanned cards beside the bottom one shown (0-2) */
    public int          fanCount;
    public int          blinkTicks;

    public CardPile(int id, SolitaireBoard board, int capacity, int type, int options)
    {
        this.id = id;
        this.board = board;
        this.cards = new int[capacity];
        this.type = type;
        this.options = options;
    }

    /* a full deck, face down */
    public final void initialize()
    {
        // Cards come out as 0-51 in order and without the face-up mark.
        for (count = 0; count < 52; count++)
        {
            cards[count] = count;
        }
    }

    /* shuffles the deck by the game ID (the deal of the classic numbered FreeCell games);
       the first card dealt lies on top */
    public final void arrange()
    {
        int[] deck = new int[52];
        long seed = board.state.seed;
        int left = 52, k, j;

        for (k = 0; k < 52; k++)
        {
            deck[k] = k;        // -- rank * 4 + suit
        }
        for (k = 0; k < 52; k++)
        {
            // Example with seed 1: the seed becomes 2745024, 2745024 >> 16 = 41, and 41 % 52 = 41.
            // deck[41] is rank 10, suit 1, so cards[51] = 1 * 13 + 10 = 23.
            seed = (seed * 214013L + 2531011L) & 0x7FFFFFFFL;
            j = (int) (seed >> 16) % left;
            // The deck is built as rank * 4 + suit, and the piles use suit * 13 + rank.
            cards[51 - k] = (deck[j] & 3) * 13 + (deck[j] >> 2);
            // The last undealt card fills the gap, so each card is dealt once.
            deck[j] = deck[--left];
        }
        count = 52;
    }

    public final void dispose()
    {
        board = null;
        cards = null;
    }

    public final boolean hasPileFlag(int flag)
    {
        return (flag == (options & flag));
    }

    public final int cardAt(int row)
    {
        return (row >= 0 && row < count ? cards[row] : -1);
    }

    public final int topCard()
    {
        return cardAt(count - 1);
    }

    public final int topRank()
    {
        return (count > 0 ? CardRules.rankOf(cards[count - 1]) : 0);
    }

    /* the lowest rank on the foundations (0 while one is empty) */
    public final int baseRank()
    {
        // 13 when there are no foundations.
        int base = 13;
        CardPile[] f = board.foundations;

        for (int i = 0; i < f.length; i++)
        {
            base = Math.min(base, f[i].topRank());
        }
        return base;
    }

    public final int indexOf(int card)
    {
        if (-1 != card)
        {
            for (int i = 0; i < count; i++)
            {
                if ((cards[i] & 0xFF) == (card & 0xFF))
                {
                    return i;
                }
            }
        }
        // -832, not -1, so that "not found" differs from the -1 that cardAt gives for no card.
        return -832;
    }

    public final int selectedCard()
    {
        for (int i = 0; i < count; i++)
        {
            if (CardRules.isSelected(cards[i]))
            {
                return cards[i];
            }
        }
        return -1;
    }

    public final void setSelected(int row, boolean selected)
    {
        if (row >= 0 && row < count)
        {
            cards[row] = selected ? cards[row] | 0x200 : cards[row] & ~0x200;
        }
    }


    /* Rules */

    /* does the card go on top of this pile by itself */
    public final boolean acceptsCard(int card)
    {
        if (-1 == card || !CardRules.isFaceUp(card))
        {
            return false;
        }
        int top = topCard();

        switch (type)
        {
            case 3:
                return (0 == count
                        ? 1 == CardRules.rankOf(card)
                        : CardRules.suitOf(top) == CardRules.suitOf(card)
                          && CardRules.rankOf(top) + 1 == CardRules.rankOf(card));
            case 4:
                if (0 == count)
                {
                    // In draw mode 2 an empty column takes any card. Otherwise it takes only a
                    // King.
                    return (2 == board.drawMode() || 13 == CardRules.rankOf(card));
                }
                return (CardRules.isFaceUp(top)
                        && CardRules.isRed(top) != CardRules.isRed(card)
                        && CardRules.rankOf(top) == CardRules.rankOf(card) + 1);
            case 5:
                return (0 == count);
            default:
                return false;
        }
    }

    /* do the source's cards from the row up go here */
    public final boolean accepts(CardPile source, int row)
    {
        if (source == null || source == this || row < 0 || row >= source.count)
        {
            return false;
        }
        int n = source.count - row;

        if (4 != type)
        {
            // Every pile but a tableau takes exactly one card.
            return (1 == n && acceptsCard(source.cards[row]));
        }
        return (isRun(source, row, source.count)
                && n <= maxRun()
                && acceptsCard(source.cards[row]));
    }

    /* is there a run of the source ending below the row 'end' (from 'from' up) that goes here */
    public final boolean acceptsRange(CardPile source, int from, int end)
    {
        // Rows below 0 are skipped, so a negative from starts at the bottom card.
        for (int row = Math.max(0, from); row < end; row++)
        {
            if (isRun(source, row, end) && end - row <= maxRun()
                    && acceptsCard(source.cards[row]))
            {
                return true;
            }
        }
        return false;
    }

    /* face up, down by one, alternating colours */
    private static boolean isRun(CardPile pile, int from, int end)
    {
        int[] c = pile.cards;

        if (!CardRules.isFaceUp(c[from]))
        {
            return false;
        }
        for (int i = from + 1; i < end; i++)
        {
            if (!CardRules.isFaceUp(c[i])
                    || CardRules.isRed(c[i]) == CardRules.isRed(c[i - 1])
                    || CardRules.rankOf(c[i]) + 1 != CardRules.rankOf(c[i - 1]))
            {
                return false;
            }
        }
        return true;
    }

    /* FreeCell moves a run card by card: (free cells + 1) doubled for each empty column
       other than this one; Klondike has no limit */
    private int maxRun()
    {
        CardPile[] reserves = board.reserves;

        if (reserves == null)
        {
            // Without reserves there is no limit; 52 covers any run.
            return 52;
        }
        int n = SolitaireBoard.countEmpty(reserves) + 1;
        // An empty target column cannot also hold cards on the way. Example: 2 free cells and 1
        // other empty column give (2 + 1) << 1 = 6.
        int empty = SolitaireBoard.countEmpty(board.tableaus) - (0 == count ? 1 : 0);

        return n << empty;
    }

    /* the first row of the cards that can be taken, -832 when none */
    public final int firstMovable()
    {
        // Stock cards and face-down tops cannot be taken.
        if (0 == count || 1 == type || !CardRules.isFaceUp(cards[count - 1]))
        {
            return -832;
        }
        int row = count - 1;

        if (4 == type)
        {
            // Walks down while the cards from row - 1 to the top still form a run.
            while (row > 0 && isRun(this, row - 1, count))
            {
                row--;
            }
        }
        return row;
    }

    /* does the card already lie where it belongs (on a King's run) */
    public final boolean isInPlace(int card, int row)
    {
        if (0 == row)
        {
            return (13 == CardRules.rankOf(card));
        }
        int below = cardAt(row - 1);

        return (CardRules.isFaceUp(below)
                && CardRules.isRed(below) != CardRules.isRed(card)
                && CardRules.rankOf(below) == CardRules.rankOf(card) + 1);
    }


    /* Geometry */

    /* gap between face-up cards of a tableau, narrowed when the column reaches the bottom */
    private int faceUpStep()
    {
        int down = 0;

        while (down < count && !CardRules.isFaceUp(cards[down]))
        {
            down++;
        }
        // Face-down cards use stepY and face-up ones share what room is left. Example: cardHeight
        // 30, bottomOffset 200, y 40, 2 down, stepY 5, 21 up give min(10, 120 / 20) = 6, and never
        // less than 4.
        int up = count - down, step = board.cardHeight / 3;

        if (up > 1)
        {
            step = Math.max(4, Math.min(step,
                    (board.bottomOffset - y - board.cardHeight - down * board.stepY) / (up - 1)));
        }
        return step;
    }

    public final int rowX(int row)
    {
        if (2 == type)
        {
            // Example: 10 cards and fanCount 2 give first 7, and row 9 shifts by 2 * gap.
            // slideOffset replaces cardGap while it is not negative.
            int first = count - 1 - fanCount;
            int gap = board.slideOffset >= 0 ? board.slideOffset : board.cardGap;

            return x + (row > first && first >= 0 ? (Math.min(row, count - 1) - first) * gap : 0);
        }
        return x;
    }

    public final int rowY(int row)
    {
        int ry = y;

        if (hasPileFlag(1))
        {
            int up = faceUpStep();

            for (int i = 0; i < row && i < count; i++)
            {
                ry += CardRules.isFaceUp(cards[i]) ? up : board.stepY;
            }
        }
        return ry;
    }

    /* recomputes the size of the pile's area */
    public final void invalidate()
    {
        width = board.cardWidth + (2 == type ? 2 * board.cardGap : 0);
        // The bottom card sets the height, which is one card height when the pile is empty.
        height = (count > 0 ? rowY(count - 1) - y : 0) + board.cardHeight;
        if (-832 != dragRow)
        {
            dragWidth = board.cardWidth;
            dragHeight = rowY(count - 1) - rowY(dragRow) + board.cardHeight;
        }
    }

    public final boolean contains(int px, int py)
    {
        // The size is recomputed on every hit test, because the cards may have changed since the
        // last paint.
        invalidate();
        return (px >= x && px < x + width && py >= y && py < y + height);
    }

    /* the row under the point: the top card, or for a fanned pile the card whose strip is hit */
    public final int rowAt(int px, int py)
    {
        if (hasPileFlag(1))
        {
            // Searched from the top card down, so overlapping strips resolve to the topmost card.
            for (int row = count - 1; row >= 0; row--)
            {
                if (py >= rowY(row))
                {
                    return row;
                }
            }
            // A point above the first card still hits row 0, and an empty pile gives -1.
            return (count > 0 ? 0 : -1);
        }
        return count - 1;
    }

    public final void beginDrag(int dx, int dy, int row)
    {
        dragX = dx;
        dragY = dy;
        dragRow = row;
        blinkTicks = 0;
        invalidate();
    }

    public final void endDrag()
    {
        dragRow = -832;
        invalidate();
    }


    /* Painting */

    public final void paint(Graphics g)
    {
        invalidate();
        // Dragged rows are left out here and drawn at the drag position below.
        int last = (-832 != dragRow ? Math.min(dragRow, count) : count);
        int from;

        // -- which rows are seen in their place
        if (hasPileFlag(1))
        {
            from = 0;
        }
        else if (2 == type)
        {
            from = Math.max(0, count - 1 - fanCount);
            if (last < from + 1)
            {
                from = Math.max(0, last - 1);
            }
        }
        else
        {
            from = Math.max(0, last - 1);
        }

        // Draws the empty place when no card stays in place, such as a pile that is all being
        // dragged.
        if (0 == last || from >= last)
        {
            board.drawCard(g, -1, x, y);
        }
        for (int row = from; row < last; row++)
        {
            board.drawCard(g, cards[row], rowX(row), rowY(row));
        }
        if (-1 == cursor || (0 == count && -832 != cursor))
        {
            drawCursor(g, x, y);
        }

        // -- the dragged part follows the drag position
        if (-832 != dragRow)
        {
            int top = rowY(dragRow);
            // Every other tick of blinkTicks, the selected pile's dragged cards are drawn with
            // drawFannedCard while animState is 3.
            boolean turning = (3 == board.animState && this == board.selectedPile
                    && 1 == (blinkTicks & 1));

            for (int row = dragRow; row < count; row++)
            {
                if (turning)
                {
                    board.drawFannedCard(g, cards[row], dragX, dragY + rowY(row) - top);
                }
                else
                {
                    board.drawCard(g, cards[row], dragX + rowX(row) - rowX(dragRow), dragY + rowY(row) - top);
                }
            }
        }
        if (cursor >= 0 && cursor < count)
        {
            drawCursor(g, rowX(cursor), rowY(cursor));
        }
    }

    private void drawCursor(Graphics g, int cx, int cy)
    {
        g.setColor(0xFFCC00);
        g.drawRect(cx - 1, cy - 1, board.cardWidth + 1, board.cardHeight + 1);
        g.drawRect(cx - 2, cy - 2, board.cardWidth + 3, board.cardHeight + 3);
    }
}
