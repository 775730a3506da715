package unnamed;

/**
 * The per-game record (one for Klondike, one for FreeCell): the game in
 * progress (its deal seed and recorded moves), the options and the points.
 * M.writeHeader/readHeader save it in record PSOL.
 */
public final class Column
{
    /* recorded moves (see SolitaireBoard.moveCards), undo position and redo end */
    public long[]   moves;
    public int      movePos,
                    moveEnd;

    /* the game ID the cards were dealt with, 0 when no game is in progress */
    public int      seed;

    /* points collected in won games, won games, and the finished game's score */
    public int      points,
                    gamesWon,
                    finalScore,
                    drawsUsed;

    /* card back drawn on face-down cards (frame of backs.png) */
    public int      selectedBack;

    /* options: 16 standard scoring, 32 Vegas, 64 draw one, 256 turn over automatically;
       8192 the board has been dealt/replayed */
    public int      flags = 16 | 256;

    /* kept in the record, not otherwise used */
    public int      stepX,
                    stepY,
                    slack,
                    depth,
                    stamp,
                    variant;

    public final boolean isFlagSet(int flag)
    {
        return (flag == (flags & flag));
    }

    public final void markFlag(int flag)
    {
        flags |= flag;
    }

    /* takes back the last move; 0 when there is none */
    public final long popMove()
    {
        // Leaves moves untouched, so the move can still be redone up to moveEnd.
        return (movePos > 0 && moves != null ? moves[--movePos] : 0);
    }

    public final boolean hasSavedGame()
    {
        // A deal with ID 0 counts as no game in progress.
        return (0 != seed);
    }

    /* forgets the game in progress and starts recording the one dealt with the given ID */
    public final void newGame(int id)
    {
        seed = id;
        moves = null;
        movePos = moveEnd = 0;
        finalScore = drawsUsed = 0;
        // The new deal must be dealt again before it counts as dealt.
        flags &= ~8192;
    }
}
