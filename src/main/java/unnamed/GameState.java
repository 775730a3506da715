package unnamed;

/**
 * Everything the player keeps between sessions (record PSOL, see M.writeHeader):
 * owned card backs and unlocks, credits, the results table and the per-game records.
 */
public final class GameState
{
    /* number of result rows kept per game */
    public static final int RESULT_ROWS = 10;

    /* bits 0-13: owned card backs; 32768: FreeCell unlocked; 65536: store preview enabled */
    public int      flags;
    public long     credits;
    public long     elapsedTime,
                    bestTime;

    /* results per game (0 Klondike, 1 FreeCell), best first: game ID, points, date */
    public int[][]  resultIds;
    public int[][]  resultPoints;
    public long[][] resultDates;

    public String   title,
                    note;

    /* the game played last (0 Klondike, 1 FreeCell), index into columns */
    public int      currentIndex;
    public Column[] columns;

    public GameState()
    {
        reset();
    }

    public final void reset()
    {
        flags = 0;
        credits = 0;
        elapsedTime = bestTime = 0;
        resultIds = new int[2][RESULT_ROWS];
        resultPoints = new int[2][RESULT_ROWS];
        resultDates = new long[2][RESULT_ROWS];
        title = note = "";
        currentIndex = 0;
        columns = new Column[]{new Column(), new Column()};
    }

    public final boolean hasFlag(int flag)
    {
        // True only when every bit of flag is set; flag 0 is always true.
        return (flag == (flags & flag));
    }

    public final void addFlags(int flag)
    {
        flags |= flag;
    }

    public final boolean isOwned(int back)
    {
        // Java masks the shift count to 5 bits, so back must stay within 0-31; 1 << 32 is 1.
        return hasFlag(1 << back);
    }

    public final void markOwned(int back)
    {
        addFlags(1 << back);
    }

    /* counts the rows of a game's results; a row is used once it has a date */
    public final int resultCount(int game)
    {
        int n = 0;

        // Rows fill from the front, and the first date of 0 ends the count.
        while (n < resultDates[game].length && 0 != resultDates[game][n])
        {
            n++;
        }
        return n;
    }

    /* adds a finished game to the results, keeping the best first; the worst row drops off */
    public final void addResult(int game, int id, int points, long time)
    {
        int[] ids = resultIds[game], values = resultPoints[game];
        long[] times = resultDates[game];
        int i = resultCount(game);

        // With a full table, the new result must beat the last row, which it then replaces; a tie
        // with the last row is dropped.
        if (i == times.length)
        {
            if (values[i - 1] >= points)
            {
                return;
            }
            i--;
        }
        // Strict < puts a new result below equal scores. For example, adding 40 to [50, 40, 30]
        // gives [50, 40, new 40, 30].
        for (; i > 0 && values[i - 1] < points; i--)
        {
            ids[i] = ids[i - 1];
            values[i] = values[i - 1];
            times[i] = times[i - 1];
        }
        ids[i] = id;
        values[i] = points;
        times[i] = time;
    }
}
