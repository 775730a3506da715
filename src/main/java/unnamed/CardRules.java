package unnamed;

/**
 * The card encoding the board and its piles share: bits 0-7 the card
 * (suit * 13 + rank - 1; suits clubs, diamonds, hearts, spades), 0x100 face up,
 * 0x200 selected; -1 stands for "no card".
 */
public abstract class CardRules
{
    public static final int rankOf(int card)
    {
        return (card & 0xFF) % 13 + 1;
    }

    public static final int suitOf(int card)
    {
        return (card & 0xFF) / 13;
    }

    /* diamonds and hearts */
    public static final boolean isRed(int card)
    {
        int suit = suitOf(card);
        return (1 == suit || 2 == suit);
    }

    public static final boolean isFaceUp(int card)
    {
        return (-1 != card && 0x100 == (card & 0x100));
    }

    /* face up, or no card at all (nothing left to turn over) */
    public static final boolean isRevealed(int card)
    {
        return (0x100 == (card & 0x100));
    }

    public static final boolean isSelected(int card)
    {
        return (-1 != card && 0x200 == (card & 0x200));
    }

    /* frame in cards.png: 0-51 the faces, 52 the back, 53 an empty place */
    public static final int imageIndexOf(int card)
    {
        if (-1 == card)
        {
            return 53;
        }
        return (isFaceUp(card) ? card & 0xFF : 52);
    }
}
