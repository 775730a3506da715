/*
 * Runs a solitaire board. It builds the stock, waste, foundation, tableau and reserve piles into
 * one piles array addressed by 1-based ids, then moves, scores, records, undoes, redoes and
 * replays cards, offers hints, and handles taps, drags and card animations. Every move goes
 * through moveCards: in mode 16 it only appends to the deal log, and otherwise it validates,
 * animates, transfers under drawLock, scores and appends a packed long to state.moves. replayGame,
 * redo and undo feed packed moves back through moveCards. startAnimation, moveCards and
 * requestWasteSlide set animState and wait on animLock until updateAnimation finishes the effect
 * and notifies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.calmetix.pasjans.M;

public abstract class SolitaireBoard extends CardRules
{
    /**
     * Board-level bit flags, read by hasFlag and set by setFlag; flag 1024 gates the selection
     * overlay in drawCard and flag 256 changes scoreMove.
     */
    int                 flags;
    /**
     * Controls what moveCards does: 16 logs to the deal log only, 48 is set during replayGame, 64
     * (set by startPlay) scores and records moves, and 80 and 96 are set temporarily by undo and
     * redo.
     */
    protected int       mode;
    protected CardPile       stockPile,
                        wastePile;
    /**
     * One-element holders for the stock and waste piles, so flatten can take the waste as an array
     * and skip it when the layout has no waste.
     */
    private CardPile[]       stockSlots = new CardPile[1], wasteSlots = new CardPile[1];
    protected CardPile[]     foundations,
                        tableaus,
                        reserves;
    /**
     * Every pile in creation order; a pile with id k sits at index k - 1, which pileAt, pileOf and
     * findSelection all rely on.
     */
    CardPile[]               piles;
    /**
     * The pile currently being dragged or animated; paint and stepAnimation move its drag
     * rectangle, and cancelSelection clears it.
     */
    protected CardPile       selectedPile;

    public boolean      dragging;
    /**
     * Fixed by the constructor from the card strip image, so they must not change after
     * construction.
     */
    public final int    cardWidth,
                        cardHeight,
                        cardGap;
    public int          stepY,
                        halfCardHeight,
                        margin,
                        backStyle,
                        bottomOffset,
                        dragOffset;
    private Image       cardsImage,
                        backsImage,
                        selectImage;
    public Image        shadowImage;
    private M           midlet;
    protected Column           state;
    private CardPile[]       sourcePiles;
    /**
     * Packed moves logged while mode is 16; rewindDeal ends the list with a 0 so nextDealMove can
     * stop, and startPlay drops the log.
     */
    private long[]      dealLog;
    private int         dealCount;
    /**
     * Up to three nearest drop candidates, kept sorted by distance in dropDistances by
     * addCandidate and reused by every drop.
     */
    private CardPile[]       dropTargets;
    private int[]       dropDistances;
    /**
     * Running score; while no final score exists, currentScore reports it minus state.drawsUsed
     * and never below 0.
     */
    private int         score;

    /**
     * Held while cards change pile and while paint walks the piles, so a frame never shows a
     * half-finished transfer; findBestMove holds it while it shifts cards to probe moves.
     */
    private Object      drawLock = new Object();
    /**
     * Passed with event 17 each time a move is posted to the midlet in modes 64, 80 and 96.
     */
    public static final Object eventLock = new Object();

    /**
     * 0 is idle, -1 disables all animation, 1 slides the dragged cards, 2 nudges, 3 blinks, and 4
     * and 5 slide the waste fan; updateAnimation acts on it.
     */
    public int          animState;
    public static int[] fastEase, slowEase;
    /**
     * The ease table chosen for the current slide, either slowEase or fastEase; stepAnimation
     * reads its entries as fractions of 1024.
     */
    private int[]       easeTable;
    public Object       animLock = new Object();
    /**
     * End point of the current slide and the absolute distance to it on each axis, set by
     * startAnimation and zeroed when the slide ends.
     */
    public int          targetX,
                        targetY,
                        deltaX,
                        deltaY;
    private int         animSteps;
    public int          animStep;
    public long         animDeadline;
    /**
     * Waste fan slide position in pixels, counted down to 0 in state 4 and up to cardGap in state
     * 5; cancelSelection and the end of state 5 reset it to -1.
     */
    public int          slideOffset = -1;

    /**
     * Hint search state: the priority of the best move found so far, that move, and an optional
     * follow-up move that findBestMove returns on its next call if it is still legal.
     */
    private int         bestPriority;
    private long        bestMove = 0,
                        bestMoveAux = 0;
    long                timeStamp;
    static long         timeLimit = 2147483647L;

    /**
     * Counts a win, adds currentScore to the lifetime points and freezes the running score as
     * finalScore. currentScore is read before finalScore is set, so the points come from the
     * running score less draws used.
     */
    public final int recordWin()
    {
        state.gamesWon++;

        int count = currentScore();
        state.points += count;
        state.finalScore = score;

        return count;
    }

    public final boolean hasFinalScore()
    {
        return (0 < state.finalScore);
    }

    /**
     * A packed move holds the source pile id in bits 0-7, the target id in bits 8-15, the card
     * count in bits 16-23, face-up in bit 24, reversed in bit 25 and the score change in the upper
     * 32 bits. For example, from id 6 to id 2 with 3 cards face-up gives 0x01030206.
     */
    public final static int unpackFrom(long move)
    {
        return (int) (move & 0xFF);
    }

    public final static int unpackTo(long move)
    {
        return (int) ((move & 0xFF00) >> 8);
    }

    public final static int unpackCount(long move)
    {
        return (int) ((move & 0x00FF0000) >> 16);
    }

    /**
     * Face-up means transferCards toggles bit 0x100 of each moved card, and reversed means the
     * cards land in reverse order.
     */
    private static boolean unpackFaceUp(long move)
    {
        return (0x01000000 == (move & 0x01000000));
    }

    private static boolean unpackReversed(long move)
    {
        return (0x02000000 == (move & 0x02000000));
    }

    /**
     * The mask keeps only 8 bits, so an id or count above 255 would wrap; packTo(2) is 0x200 and
     * packCount(3) is 0x30000.
     */
    public final static long packTo(int x)
    {
        return (((long) x << 8) & 0x000000000000FF00L);
    }

    public final static long packCount(int n)
    {
        return (((long) n << 16) & 0x0000000000FF0000L);
    }

    public final static long packFaceUp(boolean faceUp)
    {
        return (faceUp ? 0x0000000001000000L : 0);
    }

    public final static long packReversed(boolean reversed)
    {
        return (reversed ? 0x0000000002000000L : 0);
    }

    /**
     * Loads the card, selection and shadow images and derives every card dimension from the card
     * strip; buildPiles must still be called before the board is used.
     */
    public SolitaireBoard(M parent, Column game)
    {
        mode = 0;

        this.midlet = parent;
        this.state = game;

        // Under flag 32 the score starts at -52, the value the flag-32 scoring in moveCards gives
        // when no card is on a foundation and the stock array has 52 slots.
        score = this.state.isFlagSet(32) ? -52 : 0;
        cardsImage = M.loadImage("cards");
        selectImage = M.loadImage("sel");
        shadowImage = M.loadImage("shd");

        // The card strip holds 54 frames side by side, so a strip 2160 pixels wide gives cardWidth
        // 40, cardGap 10 and, for a card height of 56, stepY 7 and halfCardHeight 28.
        cardWidth = cardsImage.getWidth() / 54;
        cardHeight = cardsImage.getHeight();
        cardGap = cardWidth / 4;
        stepY = cardHeight / 8;
        halfCardHeight = cardHeight / 2;

        // May stay null, in which case drawCard draws backs from the main card strip.
        this.backsImage = M.loadImageOrNull("backs");
    }

    /**
     * Creates every pile and gives it an id one past its index in piles. The order is stock, then
     * waste when stockSize is 1, then four foundations, then tableaus and reserves. With stockSize
     * 1, 7 tableaus and 0 reserves, the array holds 13 piles with ids 1 to 13.
     */
    public final void buildPiles(int stockSize, int tableauSize, int reserveSize)
    {
        int n = 0,
                 i;

        // The stock is always built and takes the extra slot, so stockSize counts only the waste;
        // with stockSize 0 no waste exists and wastePile stays null.
        piles = new CardPile[stockSize + 1 + 4 + tableauSize + reserveSize];

        // The stock is always id 1; it holds up to 52 cards and is initialised and arranged right
        // away, unlike the other piles.
        stockPile = new CardPile(n + 1, this, 52, 1, 0);
        piles[n++] = stockSlots[0] = stockPile;
        stockPile.initialize();
        stockPile.arrange();

        // wasteSlots[0] stays null without a waste, which flatten then skips when building
        // sourcePiles.
        if (1 == stockSize)
        {
            wastePile = new CardPile(n + 1, this, 52, 2, 0);
            piles[n++] = wasteSlots[0] = wastePile;
        }

        foundations = new CardPile[4];
        for (i = 0; i < foundations.length; i++)
        {
            foundations[i] = new CardPile(n + 1, this, 13, 3, 0);
            piles[n++] = foundations[i];
        }

        if (tableauSize > 0)
        {
            tableaus = new CardPile[tableauSize];
            for (i = 0; i < tableaus.length; i++)
            {
                // Tableaus and the stock take up to 52 cards, foundations 13 and reserves 1, which
                // moveCards uses through cards.length to reject overfull transfers.
                tableaus[i] = new CardPile(n + 1, this, 52, 4, 1);
                piles[n++] = tableaus[i];
            }
        }

        if (reserveSize > 0)
        {
            reserves = new CardPile[reserveSize];
            for (i = 0; i < reserves.length; i++)
            {
                reserves[i] = new CardPile(n + 1, this, 1, 5, 0);
                piles[n++] = reserves[i];
            }
        }

        selectedPile = null;
        dropTargets = new CardPile[3];
        dropDistances = new int[dropTargets.length];
        // The piles the hint search takes cards from, in the order tableaus, reserves, waste; the
        // stock and foundations are left out.
        sourcePiles = flatten(new CardPile[][]{tableaus, reserves, wasteSlots});
    }

    /**
     * Appends a packed deal move and grows the log by 54 slots whenever it is full, copying the
     * old entries over.
     */
    private void recordDealMove(long move)
    {
        long[] tmp;

        if (dealLog == null)
        {
            dealLog = new long[54];
        }
        if (dealLog.length <= dealCount)
        {
            tmp = new long[dealLog.length + 54];
            for (int i = 0; i < dealLog.length; i++)
            {
                tmp[i] = dealLog[i];
            }
            dealLog = tmp;
        }

        dealLog[dealCount++] = move;
    }

    /**
     * Ends the deal log with a 0 and rewinds the read position so nextDealMove replays from the
     * start. Returns false when nothing was recorded.
     */
    public final boolean rewindDeal()
    {
        if (dealLog != null)
        {
            recordDealMove(0L);
            dealCount = 0;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Switches the board to normal play: it drops the deal log, so isNotRecording turns true, sets
     * state flag 8192 so replayGame will not deal again, and sets mode 64 so moveCards scores and
     * records.
     */
    public final void startPlay()
    {
        dealLog = null;
        dealCount = 0;

        // Calls the subclass hook with 3 cards of waste change and no deal, before any move is
        // recorded.
        onMoveRecorded(3, false);

        // Draw mode 2 sets option bit 2 on the stock.
        if (drawMode() == 2)
        {
            stockPile.options |= 2;
        }
        state.markFlag(8192);
        mode = 64;
    }

    /**
     * No bounds check: callers must stop at the 0 that rewindDeal appends.
     */
    public final long nextDealMove()
    {
        return dealLog[dealCount++];
    }

    public final boolean isNotRecording()
    {
        return (dealLog == null);
    }

    /**
     * Rebuilds a game from the deal log and the saved move list, then starts play. In mode 48
     * moveCards neither records nor posts events, and replayMove adds each stored score change
     * back into score.
     */
    public void replayGame()
    {
        long move;

        mode = 48;
        // Runs only once per game, since startPlay sets flag 8192, and only if a deal was logged.
        if (!this.state.isFlagSet(8192) && rewindDeal())
        {
            while (0 != (move = nextDealMove()))
            {
                replayMove(move, false);
            }

            int moveIndex = 0;
            Column column = state;

            // Replays saved moves up to movePos only, so moves kept for redo beyond it stay in the
            // list; a 0 entry also stops the loop.
            while ((0 != (move = (column.moves != null && moveIndex < column.movePos
                    ? column.moves[moveIndex] : 0))))
            {
                replayMove(move, false);
                moveIndex++;
            }

            // startPlay drops the deal log, so the board cannot be replayed again from it.
            startPlay();
        }
    }

    /**
     * Drops every reference the board holds and disposes each pile; the board cannot be used
     * afterwards.
     */
    protected void releaseResources()
    {
        this.midlet = null;
        this.state = null;
        this.selectImage = null;
        this.shadowImage = null;
        this.backsImage = null;
        this.cardsImage = null;
        this.dealLog = null;

        for (int i = 0; i < dropTargets.length; i++)
        {
            dropTargets[i] = null;
        }
        dropTargets = null;
        dropDistances = null;
        sourcePiles = null;

        stockSlots[0] = wasteSlots[0] = wastePile = stockPile = selectedPile = null;
        if (foundations != null)
        {
            for (int i = 0; i < foundations.length; i++)
            {
                foundations[i] = null;
            }
            foundations = null;
        }

        if (tableaus != null)
        {
            for (int i = 0; i < tableaus.length; i++)
            {
                tableaus[i] = null;
            }
            tableaus = null;
        }

        if (reserves != null)
        {
            for (int i = 0; i < reserves.length; i++)
            {
                reserves[i] = null;
            }
            reserves = null;
        }

        if (piles != null)
        {
            for (int i = 0; i < piles.length; i++)
            {
                // Each piles entry must be non-null here, since dispose is called without a check.
                piles[i].dispose();
                piles[i] = null;
            }
            piles = null;
        }
    }

    /* Interface methods */

    public abstract int     drawMode();

    public abstract int     layoutType();



    /* Board flags */

    public final boolean hasFlag(int marker)
    {
        // True only when every bit of marker is set, so hasFlag(3) needs both bit 1 and bit 2.
        return (marker == (flags & marker));
    }

    public final void setFlag(int marker)
    {
        flags |= marker;
    }


    /* Painting routines */

    public final void paint(Graphics g, DirtyRect clip)
    {
        CardPile pile;
        int saveSourceSlot = -1,
            saveTargetSlot = -1,
            n;

        // Draws every pile that intersects the dirty rectangle. The pile with a cursor and the
        // pile being dragged are drawn last so they appear on top.
        synchronized (drawLock)
        {
            for (int i = 0; i < piles.length; i++)
            {
                if (null == (pile = piles[i]) || pile.hasPileFlag(2))
                {
                    continue;       // -- skip over empty slots and flagged piles
                }
                // A cursor or drag row other than -832 defers the pile; -832 is the value
                // clearCursors and endDrag-style resets leave in those fields.
                if (-832 != pile.cursor)
                {
                    saveSourceSlot = i;
                }
                if (-832 != pile.dragRow)
                {
                    saveTargetSlot = i;
                }
                if (i == saveSourceSlot || i == saveTargetSlot)
                {
                    continue;
                }

                n = pile.x - margin;
                // The test uses a rectangle widened by margin on the left, which leaves room for
                // the selection and shadow overlays.
                if (clip.intersects(n, pile.y, n + pile.width + margin, pile.y + pile.height))
                {
                    // Restores the pile's background from the buffered image before painting it,
                    // but only when the dirty rectangle has a positive height.
                    if (null != clip.image && clip.top < clip.bottom)
                    {
                        g.drawRegion(clip.image, n, pile.y,
                                pile.width + margin, pile.height,
                                Sprite.TRANS_NONE,
                                n, pile.y,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    pile.paint(g);
                }
            }

            if (saveSourceSlot >= 0)
            {
                pile = piles[saveSourceSlot];

                // An emptied pile paints nothing over its old cards, so its background is restored
                // first.
                if (0 == pile.count)        // -- for animations where the pile has gone empty
                {
                    g.drawRegion(clip.image, pile.x, pile.y,
                            pile.width, pile.height,
                            Sprite.TRANS_NONE,
                            pile.x, pile.y,
                            Graphics.TOP | Graphics.LEFT);
                }
                pile.paint(g);
            }
            // The dragged pile is redrawn only when its moving rectangle meets the dirty area. Its
            // home area is restored first and the pile then paints over it.
            if (saveTargetSlot >= 0 && saveSourceSlot != saveTargetSlot)
            {
                pile = piles[saveTargetSlot];
                n = pile.dragX - margin;
                if (clip.intersects(n, pile.dragY, n + pile.dragWidth + margin, pile.dragY + pile.dragHeight))
                {
                    g.drawRegion(clip.image, pile.x, pile.y,
                            pile.width, pile.height,
                            Sprite.TRANS_NONE,
                            pile.x, pile.y,
                            Graphics.TOP | Graphics.LEFT);
                    pile.paint(g);
                }
            }
        }
    }

    /**
     * Draws one card from its frame in the strip. Frame 52 is taken from the backs strip at the
     * chosen back style when that image loaded. The shadow overlay is added once a final score
     * exists, and the selection overlay when the card is selected and board flag 1024 is set.
     */
    protected final void drawCard(Graphics g, int card, int x, int y)
    {
        int n;
        Image i = cardsImage;

        n = imageIndexOf(card);
        if (52 == n && backsImage != null)
        {
            i = backsImage;
            n = state.selectedBack;
        }
        g.drawRegion(i, n * cardWidth, 0,
                cardWidth, cardHeight,
                Sprite.TRANS_NONE,
                x, y,
                Graphics.TOP | Graphics.LEFT);

        if (0 < state.finalScore)
        {
            g.drawImage(shadowImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (isSelected(card) && hasFlag(1024))
        {
            g.drawImage(selectImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a card squeezed to half width and centred in the card slot by copying every second
     * one-pixel column. A negative card draws nothing.
     */
    protected final void drawFannedCard(Graphics g, int card, int x, int y)
    {
        Image i = cardsImage;

        if (card >= 0)
        {
            int n = imageIndexOf(card);
            if (52 == n && backsImage != null)
            {
                i = backsImage;
                n = state.selectedBack;
            }
            int mx = n * cardWidth;

            final int stepX = 2;
            // Shift binds looser than minus, so for cardWidth 40 this adds (40 - 20) >> 1 = 10,
            // centring the 20-pixel-wide result.
            x += (cardWidth - (cardWidth >> 1) >> 1);
            // Source columns 0, 2, ..., 38 land at x + 0 to x + 19.
            for (int r = 0; r < cardWidth; r += stepX)
            {
                g.drawRegion(i, mx + r, 0,
                        1, cardHeight,
                        Sprite.TRANS_NONE,
                        x + (r >> 1), y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /* Movement and input processing */

    public final int tryMove(CardPile pile, int sourceIndex, boolean refresh)
    {
        // Acts on a tap at one row of a pile. It returns the newly selected card packed as card |
        // pile id << 16, or -1 when the tap moved cards or selected nothing.
        int rowBits = -1;
        // When called from a tap with option 8 on, taps may only select or flip cards, never move
        // them onto another pile.
        boolean tapMoves = !(refresh && midlet.options.isOn(8));

        if (pile != null)
        {
            int targetCard = pile.cardAt(sourceIndex);
            // The previous selection is cleared here whatever happens next, so a tap always either
            // moves, reselects or deselects.
            int bits = findSelection();
            int playableBits = cardOf(bits);
            CardPile trySrc = pileOf(bits);
            int sourceRow = (trySrc == null ? -832 : trySrc.indexOf(playableBits));

            if (sourceRow >= 0)
            {
                trySrc.cards[sourceRow] &= ~0x200;
            }
            // Tapping the stock draws from it, or when it is empty turns the whole waste back over
            // onto it, face toggled and reversed so undo can restore the order.
            if (pile == stockPile)
            {
                if (pile.count > 0)
                {
                    drawFromStock();    // -- draw
                }
                else
                {
                    moveCards(wastePile, stockPile, wastePile.count, true, true, true); // -- un-draw
                }
            }
            else if (trySrc == stockPile && pile == wastePile && tapMoves)
            {
                // Tapping the waste while the stock is selected draws, the same as tapping the
                // stock.
                drawFromStock();        // -- deal to the waste pile
            }
            else if (playableBits != targetCard && playableBits != -1)
            {
                // Moves the selected card and everything above it. A cursor of -1, left on an
                // empty pile by setTargetIndex, is moved onto the first card that has just
                // arrived.
                if (pile != trySrc && pile.accepts(trySrc, sourceRow) && tapMoves)
                {
                    moveCards(trySrc, pile, trySrc.count - sourceRow, false, false, true);
                    if (-1 == pile.cursor)
                    {
                        pile.cursor++;
                    }
                    // Under state flag 256 the card uncovered on the source is turned up at once,
                    // as a separate zero-count move.
                    if (!isRevealed(trySrc.topCard()) && state.isFlagSet(256))
                    {
                        moveCards(trySrc, trySrc, 0, true, false, true);
                    }
                }
                else if (canDropAt(pile, sourceIndex, targetCard))
                {
                    // If the move is not allowed, the tapped card becomes the new selection; with
                    // tap moves off, the cursor on the tapped pile is also cleared.
                    if (!tapMoves)
                    {
                        pile.cursor = -832;
                    }
                    pile.setSelected(sourceIndex, true);
                    trySrc.setSelected(sourceRow, false);
                    rowBits = targetCard | pile.id << 16;
                }
            }
            else if (targetCard != -1)
            {
                // With nothing selected, tapping a face-down top card flips it; tapping a face-up
                // card toggles its selection.
                if (!isFaceUp(targetCard) && sourceIndex + 1 == pile.count)
                {
                    moveCards(pile, pile, 0, true, false, true);
                }
                else if (canDropAt(pile, sourceIndex, targetCard))
                {
                    pile.setSelected(sourceIndex, !isSelected(targetCard));
                    rowBits = targetCard | pile.id << 16;
                }
            }
        }

        return rowBits;
    }

    private boolean canDropAt(CardPile pile, int sourceIndex, int card)
    {
        // A face-up card is selectable anywhere except on the waste, where only the top card is
        // playable.
        return (isFaceUp(card) && (pile != wastePile || sourceIndex == pile.count - 1));
    }

    private void drawFromStock()
    {
        // One card in one-card draw (state flag 64), otherwise three, limited to what the stock
        // holds: with 2 cards left in three-card draw, 2 are drawn.
        int drawn = Math.min(stockPile.count,
                state.isFlagSet(64) ? 1 : 3);

        moveCards(stockPile, wastePile, drawn, true, true, true);
    }

    public final int tryMoveAt(int cx, int cy)
    {
        // Hit-tests piles in id order and acts on the first visible one containing the point, then
        // runs tryMove on the row under the point.
        CardPile pile = null;

        for (int i = 0; i < piles.length; i++)
        {
            if (!piles[i].hasPileFlag(2) && piles[i].contains(cx, cy))
            {
                pile = piles[i];
                break;
            }
        }
        return (pile == null ? -1 : tryMove(pile, pile.rowAt(cx, cy), true));
    }

    public final void pickUp(int mouseX, int mouseY)
    {
        // Starts a drag when the press selects a card. The card gets bit 0x200, which
        // clearSelections later removes, and the drag begins at that card's row, so every card
        // above it goes along.
        int rowBits = tryMoveAt(mouseX, mouseY);

        if (-1 != rowBits)
        {
            int card = cardOf(rowBits);
            CardPile pile = pileOf(rowBits);
            int row = pile.indexOf(card);

            pile.cards[row] |= 0x200;
            pile.beginDrag(pile.rowX(row),
                   pile.rowY(row),
                   row);
            selectedPile = pile;
            dragging = true;
        }
    }

    /**
     * Ends a drag. It ranks up to three piles that accept the dragged cards, moves them to the
     * nearest, or slides them back when none qualifies. With sendHome only foundations are tried.
     */
    public final void drop(boolean sendHome)
    {
        CardPile pile;

        dragging = false;

        if ((pile = selectedPile) != null)
        {
            final SolitaireBoard board = this;
            final int saveX = pile.dragX
                , saveY = pile.dragY
                , sourceRow = pile.dragRow;
            final CardPile[] slots = board.dropTargets;
            final int[] scores = board.dropDistances;

            // -- reset the slots and their corresponding scores
            for (int i = 0; i < slots.length; i++)
            {
                slots[i] = null;
                scores[i] = 0;
            }

            // The dragged row's home position; the drag offset from here decides direction and
            // whether the drag counts at all.
            int cx = pile.rowX(sourceRow),
                cy = pile.rowY(sourceRow);

            if (sendHome)
            {
                CardPile srcPile;

                for (int i = 0; i < board.foundations.length; i++)
                {
                    if (null != (srcPile = board.foundations[i])
                        && pile != srcPile
                        && !srcPile.hasPileFlag(2))
                    {
                        if (srcPile.accepts(pile, sourceRow))
                        {
                            int targetRow = srcPile.count - 1;
                            int tx = srcPile.rowX(targetRow)
                                , ty = srcPile.rowY(targetRow);
                            // Candidates are ranked by Manhattan distance from where the cards
                            // were released to the foundation's top card.
                            int distance = Math.abs(tx - saveX) + Math.abs(ty - saveY);

                            board.addCandidate(srcPile, distance);
                        }
                    }
                }
            }
            else if (board.cardWidth >> 1 < (Math.abs(saveY - cy) + Math.abs(saveX - cx)))
            {
                // -- the angle, in degrees, that the dragged card has travelled
                double pAngle = Math.toDegrees(M.atan2(saveY - cy, saveX - cx));

                // Only drags longer than half a card width count. Each accepting pile is a
                // candidate if the direction from the home position to its top card is within 45
                // degrees of the drag direction.
                for (int i = 0; i < board.piles.length; i++)
                {
                    CardPile srcPile;

                    if ((null != (srcPile = board.piles[i]))
                        && (pile != srcPile)
                        && (!srcPile.hasPileFlag(2))
                        && (srcPile.accepts(pile, sourceRow)))
                    {

                        int ex,
                            ey;

                        // -- calc the (imaginary) direction to the pile's last card
                        ex = srcPile.rowX(srcPile.count - 1);
                        double aAngle = Math.toDegrees(M.atan2((ey = srcPile.rowY(srcPile.count - 1)) - cy, ex - cx));

                        // -- calculate the relative angle difference
                        int angle = (int) Math.abs(pAngle - aAngle) % 360;
                        // Folds the difference into 0-180 so angles either side of the ±180 seam
                        // compare correctly: 170 against -170 gives 340, folded to 20.
                        if (180 < angle)
                        {
                            angle = 360 - angle;
                        }

                        if (angle < 45)
                        {
                            board.addCandidate(srcPile, Math.abs(ex - saveX) + Math.abs(ey - saveY));
                        }
                    }
                }
            }

            // slots[0] holds the nearest candidate because addCandidate keeps the slots sorted.
            CardPile target = slots[0];
            final int selectedRow = pile.dragRow;

            // Slides the cards back to their own rows: source and target are the same dragged
            // pile, so startAnimation aims at its drag row.
            if (target == null)
            {
                // -- no drop point found, time to slide the card back from whence it came
                board.startAnimation(pile,
                        pile,
                        pile.count - selectedRow,
                        480,
                        false);
                board.cancelSelection();
            }
            else
            {
                board.moveCards(pile,
                        target,
                        pile.count - selectedRow,
                        false,
                        false,
                        true);
                // Under state flag 256 the uncovered card on the source pile is turned up as its
                // own move.
                if (!board.isRevealed(pile.topCard())
                        && (board.state.isFlagSet(256)))
                {
                    board.moveCards(pile, pile,
                            0, true, false, true);
                }
            }
        }

        // moveCards with notify already clears the selection through cancelSelection, so this
        // mainly ends a drag that moved nothing.
        if (selectedPile != null)
        {
            selectedPile.endDrag();
            selectedPile = null;
        }
    }

    /**
     * Inserts a pile into the three-slot list sorted by ascending distance and returns its slot,
     * or -1 when all three are full and nearer. For distances 10 and 30 already held, adding 20
     * shifts 30 down and gives 10, 20, 30.
     */
    private int addCandidate(CardPile pile, int distance)
    {
        final CardPile[] slots = dropTargets;
        final int[] scores = dropDistances;

        // -- find the first open slot (or do nothing)
        for (int i = 0; i < slots.length; i++)
        {
            if (null == slots[i])
            {
                slots[i] = pile;
                scores[i] = distance;
                return i;
            }
            // A strict comparison keeps an earlier candidate ahead of a later one at the same
            // distance.
            if (distance < scores[i])
            {
                // -- shift others down to make room
                for (int j = slots.length - 1; i < j; j--)
                {
                    slots[j] = slots[j - 1];
                    scores[j] = scores[j - 1];
                }
                slots[i] = pile;
                scores[i] = distance;
                return i;
            }
        }
        return -1;
    }


    /* Game state manipulation */

    public final int currentScore()
    {
        // Once a final score exists it replaces the running score; draws used are subtracted and
        // the result is never below 0, so a running score of 12 with 15 draws used reports 0.
        return Math.max(0, (hasFinalScore() ? state.finalScore : score) - state.drawsUsed);
    }

    public final void consumeDraw()
    {
        // Draws are counted only while the reported score is positive, so a zero score cannot be
        // pushed further down.
        if (0 < currentScore())
        {
            state.drawsUsed++;
        }
    }

    /**
     * Moves n cards from source to target, or with n of 0 flips the top card of a pile that is
     * both source and target. In mode 16 it only logs the move. Otherwise it validates, may
     * animate and block, transfers, and in mode 64 scores and records. In modes 64, 80 and 96 it
     * also notifies listeners.
     */
    final public void moveCards(CardPile source, CardPile target,
                                int n, boolean faceUp, boolean reversed, boolean notify)
    {
        // Deal moves are only logged here; the cards are placed later when replayGame passes the
        // log back through in mode 48.
        if (16 == mode)
        {
            recordDealMove((source.id & 0xFF)
                    | packTo(target.id)
                    | packCount(n)
                    | packFaceUp(faceUp)
                    | packReversed(reversed));
        }
        else
        {
            if (source == null || target == null)
            {
                return;
            }
            // Silently ignores a negative count, more cards than the source holds, or a target
            // whose array would overflow.
            if (n < 0 || source.count < n || (target.cards.length < target.count + n))
            {
                return;
            }

            // A zero count is a face-up flip of one pile's top card, as the comment says; any
            // other zero-count call is dropped.
            if (n == 0 && (source != target || !faceUp))
            {
                return;     // -- a zero count only turns over the top card of the same pile
            }

            int fan;

            // Moves between stock and waste change how many cards the waste shows fanned. If the
            // new count would fall below 0 or go above 2, the fan slides away and is reset: a fan
            // of 2 plus a draw of 1 gives 3, so it resets.
            if (wastePile != null && (target == wastePile || target == stockPile)
                    && 0 < wastePile.fanCount &&
                      ((fan = source == wastePile
                         ? wastePile.fanCount - n
                         : wastePile.fanCount + n) < 0 || 2 < fan))
            {
                if (notify)
                {
                    requestWasteSlide(false);
                }
                wastePile.fanCount = 0;
            }
            // Animates unless this is a flip after the game has a final score. A move waits 240
            // units normally, 480 after a final score, and 960 while a deal log exists.
            if (notify && (n > 0 || !hasFinalScore()))
            {
                int speed;
                if (isNotRecording())
                {
                    speed = hasFinalScore() ? 480 : 240;
                }
                else
                {
                    speed = 960;
                }
                startAnimation(source, target, n, speed, false);

                // Stock and waste moves also blink the moved cards. The thread waits on animLock
                // until updateAnimation finishes the blink and notifies, or the thread is
                // interrupted.
                if ((source == wastePile && target == stockPile || target == wastePile && source == stockPile)
                        && !hasFinalScore())
                {
                    final SolitaireBoard board = this;

                    if (board.midlet.options.isOn(16)
                            && -1 != board.animState)
                    {
                        if (source != null && source != board.selectedPile)
                        {
                            int row = source.count - n;

                            source.beginDrag(source.rowX(row), source.rowY(row), row);
                            board.selectedPile = source;
                            board.refreshPiles();
                        }

                        synchronized (board.animLock)
                        {
                            if (-1 != board.animState)
                            {
                                board.animState = 3;
                                try
                                {
                                    board.animLock.wait();
                                }
                                catch (InterruptedException ie)
                                {
                                }
                            }
                        }
                    }
                }
            }

            // Cards change pile only under drawLock so paint never sees a partial transfer.
            synchronized (drawLock)
            {
                transferCards(source, target, n, faceUp, reversed);
            }

            if (notify)
            {
                cancelSelection();
            }
        }

        // Scoring and recording happen only in normal play and until a final score exists; the
        // local score is the change this move makes, which is stored with the move.
        int score = 0, waste;

        if (64 == mode
                && !hasFinalScore())
        {
            // Flipping a card on a type 4 pile earns 5.
            if (0 == n)
            {
                // -- turning over a tableau card
                if (4 == target.type)
                {
                    score = 5;
                }
            }
            else if (state.isFlagSet(32))
            {
                // Under flag 32 the score is recomputed as minus the stock's array length plus 5
                // per foundation card, and only the difference is stored. With 10 cards home and a
                // running score of -7, the target is -52 + 50 = -2, so the change is 5.
                score = -stockPile.cards.length;
                for (int j = 0; j < foundations.length; j++)
                {
                    score += 5 * foundations[j].count;
                }
                score -= this.score;
            }
            else if (state.isFlagSet(16))
            {
                // -- standard scoring
                switch (target.type)
                {
                    // Turning the waste back into the stock costs 100 in one-card draw or 20
                    // otherwise, capped so the score stops at 0: at a score of 12 the cost is 12.
                    case 1:
                        if (wastePile != null)
                        {
                            score = Math.max(-this.score,
                                    state.isFlagSet(64) ? -100 : -20);
                        }
                        break;
                    // Foundation moves earn 10 per card unless the card came from another
                    // foundation.
                    case 3:
                        if (3 != source.type)
                        {
                            score = n * 10;
                        }
                        break;
                    // Moving to a tableau from a foundation costs 15, and from the waste earns 5.
                    case 4:
                        if (3 == source.type)
                        {
                            score = -15;
                        }
                        else if (2 == source.type)
                        {
                            score = 5;
                        }
                        break;
                    default:
                        break;
                }
            }

            this.score += score;
            // The score change is shifted into the upper 32 bits, so replay, redo and undo can
            // read it back with a signed shift: -15 comes back as -15.
            long move = (source.id & 0xFF)
                    | packTo(target.id)
                    | packCount(n)
                    | packFaceUp(faceUp)
                    | packReversed(reversed)
                    | (((long) score << 32) & 0xFFFFFFFF00000000L); // -- score change in the upper half
            Column state = this.state;
            if (state.moves == null)
            {
                state.moves = new long[54];
            }
            // The move list grows by 54 slots when full. Setting moveEnd to movePos drops every
            // move that was waiting for redo.
            if (state.moves.length <= state.movePos)
            {
                long[] tmp = new long[state.moves.length + 54];

                for (int i = 0; i < state.moves.length; i++)
                {
                    tmp[i] = state.moves[i];
                }
                state.moves = tmp;
            }
            state.moves[state.movePos++] = move;
            state.moveEnd = state.movePos;
        }

        // Reports how the waste count changed (cards in positive, cards out negative) and whether
        // the stock was the source, then posts event 17.
        if ((64 == mode || 80 == mode || 96 == mode))
        {
            waste = source == wastePile ? -n : target == wastePile ? n : 0;
            onMoveRecorded(waste, source == stockPile);
            midlet.postEvent(17, eventLock);
        }
    } // moveCards

    /**
     * Moves the top n cards of source onto target without checks, locks or animation; callers do
     * the validation. A zero count toggles bit 0x100 on the target's top card.
     */
    public static void transferCards(CardPile source, CardPile target, int n,
                                     boolean faceUp, boolean reversed)
    {
        if (n == 0)
        {
            // Special case when undoing a draw/deal
            target.cards[target.count - 1] ^= 0x0100;      // -- toggle faceUp
        }
        else
        {
            // Reversed takes cards top first, so [A, B, C] moved 2 reversed lands as C, B;
            // otherwise the order stays B, C.
            if (reversed)
            {
                for (int select = source.count - 1, i = 0; i < n; i++)
                {
                    target.cards[target.count++] = (faceUp
                            ? (source.cards[select - i] ^ 0x0100)      // -- toggle faceUp
                            : source.cards[select - i]);
                }
            }
            else
            {
                for (int select = source.count - n, i = 0; i < n; i++)
                {
                    // The face bit is toggled rather than set, so undoing a move with the same
                    // face flag turns the cards back.
                    target.cards[target.count++] = (faceUp
                            ? (source.cards[select + i] ^ 0x0100)      // -- toggle faceUp
                            : source.cards[select + i]);
                }
            }
            // Only the source count shrinks; the old entries stay in its array beyond count.
            source.count -= n;
        }
    }

    /**
     * Hook for subclasses, called after each notified move with the change in waste size and
     * whether the move came from the stock.
     */
    public void onMoveRecorded(int waste, boolean deal)
    {
    }

    /**
     * Applies one packed move, with notify set to publish. A zero move does nothing here.
     */
    public final void replayMove(long move, boolean publish)
    {
        if (0 != move)
        {
            CardPile source = pileAt(SolitaireBoard.unpackFrom(move));
            CardPile target = pileAt(SolitaireBoard.unpackTo(move));

            moveCards(source, target,
                    SolitaireBoard.unpackCount(move),
                    SolitaireBoard.unpackFaceUp(move),
                    SolitaireBoard.unpackReversed(move),
                    publish);
        }
        // In mode 64 moveCards computes and adds the score itself, so the stored change is added
        // only in other modes, such as during replayGame.
        if (64 != mode)
        {
            score += (int) (move >> 32);
        }
    }

    /**
     * Reapplies moves from movePos up to moveEnd, with animation and events but without scoring or
     * recording, and adds each stored score change back. It returns the last move applied, or 0
     * when none was left.
     */
    public final long redo()
    {
        Column column;
        long move, next;

        // -- a following card turn is replayed together with its move
        do
        {
            move = (column = this.state).movePos < column.moveEnd
                    ? column.moves[column.movePos++] : 0;
            if (0 != move)
            {
                int saveMode = this.mode;
                // Mode 96 keeps moveCards from recording the move again while still notifying
                // listeners.
                this.mode = 96;    // -- substitute modes where applicable
                moveCards(pileAt(SolitaireBoard.unpackFrom(move)),
                        pileAt(SolitaireBoard.unpackTo(move)),
                        SolitaireBoard.unpackCount(move),
                        SolitaireBoard.unpackFaceUp(move),
                        SolitaireBoard.unpackReversed(move),
                        true);
                score += (int) (move >> 32);
                this.mode = saveMode;
            }
        }
        // Keeps going while the next saved move is a face-up zero-count flip, so a move and the
        // card turn that followed it are redone together.
        while (SolitaireBoard.unpackFaceUp(
                next = ((column = this.state).movePos < column.moveEnd
                        ? column.moves[column.movePos] : 0))
                && (0 == SolitaireBoard.unpackCount(next)));

        return move;
    }

    /**
     * Pops saved moves and plays them backwards, swapping source and target under mode 80, and
     * subtracts their score changes. It returns the last move undone, or 0.
     */
    public final long undo()
    {
        Column column;
        long move, next;

        do
        {
            move = this.state.popMove();
            if (0 != move)
            {
                int saveMode = this.mode;
                this.mode = 80;
                // The same face and reversed flags undo the move because transferCards toggles
                // face bits and takes cards from the top.
                moveCards(pileAt(SolitaireBoard.unpackTo(move)),
                        pileAt(SolitaireBoard.unpackFrom(move)),
                        SolitaireBoard.unpackCount(move),
                        SolitaireBoard.unpackFaceUp(move),
                        SolitaireBoard.unpackReversed(move),
                        true);
                score -= (int) (move >> 32);
                this.mode = saveMode;
            }
        }
        // Repeats while the entry at movePos after the pop is a face-up zero-count flip, so a flip
        // and its move are taken back as one step, the mirror of redo.
        while (SolitaireBoard.unpackFaceUp(
                next = ((column = this.state).movePos > 0
                        ? column.moves[column.movePos] : 0))
                && (0 == SolitaireBoard.unpackCount(next)));

        return move;
    }

    /* Undoes the last move without animation or notification */
    public final long undoSilently()
    {
        // Unlike undo, this moves the cards directly, without drawLock, animation, events or the
        // flip pairing.
        long move = state.popMove();

        if (0 != move)
        {
            transferCards(pileAt(SolitaireBoard.unpackTo(move)),
                    pileAt(SolitaireBoard.unpackFrom(move)),
                    SolitaireBoard.unpackCount(move),
                    SolitaireBoard.unpackFaceUp(move),
                    SolitaireBoard.unpackReversed(move));
            score -= (int) (move >> 32);
        }
        return move;
    }


    /* Other game state processes */

    public final void refreshPiles()
    {
        // Asks every visible pile to redraw.
        for (int i = 0; i < piles.length; i++)
        {
            if (null != piles[i] && !piles[i].hasPileFlag(2))
            {
                piles[i].invalidate();
            }
        }
    }

    public final void startAnimation(CardPile source, CardPile target, int srcIndex,
                                     int moveSpeed, boolean angularVariance)
    {
        final SolitaireBoard board = this;
        int origRow, endRow;

        // Animates cards moving from source to target and blocks until the animation ends. With
        // srcIndex above 0 it slides that many top cards; with srcIndex 0 on one pile it nudges or
        // blinks the top card. It does nothing with animations off, animState -1 or no target.
        if (!board.midlet.options.isOn(16)
                || -1 == board.animState
                || target == null)
        {
            return;
        }
        long now = board.midlet.getPlayTime();

        // -- normal
        board.easeTable = slowEase;

        // srcIndex here is a card count, so the first moved row is count - srcIndex.
        if (srcIndex > 0)
        {
            // Cards not yet being dragged are lifted from their pile first. Cards the user is
            // already dragging to another pile move twice as fast on the fast ease table, shifted
            // up-left by dragOffset.
            if (source != null && source != board.selectedPile)
            {
                origRow = source.count - srcIndex;
                source.beginDrag(source.rowX(origRow), source.rowY(origRow), origRow);
                board.selectedPile = source;
                board.refreshPiles();
            }
            else if (source != target)
            {
                // -- go twice as fast and offset the dragged pile
                moveSpeed <<= 1;
                board.easeTable = fastEase;
                board.selectedPile.dragX -= board.dragOffset;
                board.selectedPile.dragY -= board.dragOffset;
            }
            if (board.selectedPile != null)
            {
                // The cards slide to the target's next free row, or to its drag row when the
                // target itself is being dragged; drop relies on this to send cards back home.
                endRow = (-832 == target.dragRow ? target.count : target.dragRow);
                // Returning the waste to the stock always uses the fast ease table. In three-card
                // draw, cards drawn to the waste slide to row 0.
                if (target == board.stockPile && source == board.wastePile)
                {
                    board.easeTable = fastEase;
                }
                else if (source == board.stockPile && target == board.wastePile
                        && !board.state.isFlagSet(64))
                {
                    endRow = 0;
                }

                synchronized (board.animLock)
                {
                    if (-1 != board.animState)
                    {
                        board.targetX = target.rowX(endRow);
                        board.targetY = target.rowY(endRow);
                        board.deltaX = Math.abs(board.selectedPile.dragX - board.targetX);
                        board.deltaY = Math.abs(board.selectedPile.dragY - board.targetY);
                        // The time comes out as 1000 × distance / steps, with at least 60 steps.
                        // For 120 pixels at speed 240 there are 240 steps, giving 500; any
                        // distance of at least 30 pixels at that speed also gives 500. Shorter
                        // moves use 60 steps, so 12 pixels takes 200.
                        board.animSteps = Math.max(60
                                , (moveSpeed * Math.max(board.deltaX, board.deltaY)) / 120);
                        board.animStep = Math.max(1
                                , 1000 * Math.max(board.deltaX, board.deltaY) / board.animSteps);
                        board.animDeadline = (now + board.animStep);
                        board.animState = 1;

                        try
                        {
                            board.animLock.wait();
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }
                }
            }
        }
        else if ((source == target) && (source.count > 0))
        {
            // -- nudges or blinks the last card
            origRow = source.count - 1;
            // A zero count on one non-empty pile lifts its top card, then either nudges it right
            // by an eighth of a card width (state 2) or blinks it (state 3), again waiting on
            // animLock.
            source.beginDrag(source.rowX(origRow), source.rowY(origRow), origRow);
            board.selectedPile = source;
            board.refreshPiles();
            synchronized (board.animLock)
            {
                if (-1 != board.animState)
                {
                    // For cardWidth 40 the nudge is 5 pixels with a time of 1000 × 5 / 15 = 333.
                    if (angularVariance)
                    {
                        board.deltaX = board.cardWidth >> 3;
                        board.deltaY = 0;
                        board.targetX = source.dragX + board.deltaX;
                        board.targetY = source.dragY - board.deltaY;
                        board.animStep = 1000 * board.deltaX / 15;
                        board.animDeadline = (now + board.animStep);
                        board.animState = 2;
                    }
                    else
                    {
                        board.animState = 3;
                    }
                    try
                    {
                        board.animLock.wait();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
        }
    }

    /**
     * Advances the running animation by one frame at time now and grows the dirty rectangle to
     * cover what changed. Returns true when something must be redrawn. When an animation ends it
     * resets animState to 0 and wakes the thread waiting on animLock.
     */
    public final boolean updateAnimation(long now, DirtyRect clip)
    {
        boolean invalid = false;
        final SolitaireBoard board = this;

        switch (board.animState)
        {
            // The nudge runs until its deadline, then clears the slide fields.
            case 2:
                if (board.animDeadline < now)
                {
                    invalid = true;
                    synchronized (board.animLock)
                    {
                        board.animDeadline = board.targetY = board.targetX
                                = board.deltaY = board.deltaX
                                = board.animStep = 0;
                        board.animState = 0;
                        board.animLock.notifyAll();
                        // This break, inside the synchronized block, leaves the whole switch, so
                        // the finished frame does not step again.
                        break;
                    }
                }
                if (null != board.selectedPile)
                {
                    invalid = stepAnimation(now, clip);
                }
                break;
            // The blink lasts five frames, each marking the dragged card plus margin as dirty.
            case 3:
                if (5 <= board.selectedPile.blinkTicks)
                {
                    synchronized (board.animLock)
                    {
                        board.animState = 0;
                        board.animLock.notifyAll();
                        break;
                    }
                }
                if (null != board.selectedPile)
                {
                    board.selectedPile.blinkTicks++;
                    clip.left = clip.right = board.selectedPile.dragX;
                    clip.top = clip.bottom = board.selectedPile.dragY;
                    clip.left -= board.margin;
                    clip.top -= board.margin;
                    clip.right += board.cardWidth + board.margin;
                    clip.bottom += board.cardHeight + board.margin;
                    invalid = true;
                }
                break;
            // The waste fan shrinks by a quarter gap per frame, at least 1 pixel, until it reaches
            // 0. The dirty area covers the waste and its fanned cards.
            case 4:
                board.slideOffset -= Math.max(board.cardGap >> 2, 1);
                if (0 >= board.slideOffset)
                {
                    synchronized (board.animLock)
                    {
                        board.slideOffset = 0;
                        board.animState = 0;
                        board.animLock.notifyAll();
                    }
                }
                else
                {
                    clip.left = clip.right = board.wastePile.x;
                    clip.top = clip.bottom = board.wastePile.y;
                    clip.left -= board.margin;
                    clip.top -= board.margin;
                    clip.right += board.cardWidth + (board.wastePile.fanCount * board.cardGap) + board.margin;
                    clip.bottom += board.cardHeight + board.margin;
                }
                invalid = true;
                break;
            // The waste fan grows by the same step until it reaches cardGap, then parks at -1.
            // With cardGap 10 that is 2 pixels a frame over 5 frames.
            case 5:
                board.slideOffset += Math.max(board.cardGap >> 2, 1);
                if (board.slideOffset >= board.cardGap)
                {
                    synchronized (board.animLock)
                    {
                        board.slideOffset = -1;
                        board.animState = 0;
                        board.animLock.notifyAll();
                    }
                }
                else
                {
                    clip.left = clip.right = board.wastePile.x;
                    clip.top = clip.bottom = board.wastePile.y;
                    clip.left -= board.margin;
                    clip.top -= board.margin;
                    clip.right += board.cardWidth + (board.wastePile.fanCount * board.cardGap) + board.margin;
                    clip.bottom += board.cardHeight + board.margin;
                }
                invalid = true;
                break;
            // The slide ends when the cards reach the target or the deadline passes, whichever
            // comes first.
            case 1:
                if (board.selectedPile.dragY == board.targetY
                        && board.selectedPile.dragX == board.targetX
                        || board.animDeadline < now)
                {
                    synchronized (board.animLock)
                    {
                        board.animDeadline = board.targetY = board.targetX
                                = board.deltaY = board.deltaX
                                = board.animStep = 0;
                        board.animState = 0;
                        board.animLock.notifyAll();
                        break;
                    }
                }
                if (null != board.selectedPile)
                {
                    invalid = stepAnimation(now, clip);
                }
                break;
            default:
                break;
        }

        return invalid;
    }

    /**
     * Places the dragged cards at an eased distance from the target along the straight line from
     * where they started.
     */
    private boolean stepAnimation(long now, DirtyRect clip)
    {
        int dx, dy;
        boolean invalid = false;
        final SolitaireBoard board = this;

        // The remaining time picks the table entry: full time maps to the last index and the
        // deadline maps to index 0, clamped at both ends.
        int easeIndex = Math.min(
                Math.max(0, (board.easeTable.length - 1) * (int) (board.animDeadline - now) / board.animStep),
                board.easeTable.length - 1);
        // Entries scale the longer axis distance in units of 1024. With deltaX 100, deltaY 40 and
        // an entry of 512, delta is 50, so dx is 50 and dy is 20.
        int delta = (board.deltaY > board.deltaX
                ? ((board.deltaY * board.easeTable[easeIndex]) >> 10)
                : ((board.deltaX * board.easeTable[easeIndex]) >> 10));

        if (board.deltaX < board.deltaY)
        {
            dy = delta;
            dx = (delta * board.deltaX) / board.deltaY;
        }
        else
        {
            dx = delta;
            dy = (delta * board.deltaY) / board.deltaX;
        }

        int oldPosX = board.selectedPile.dragX,
                oldPosY = board.selectedPile.dragY;

        // The cards stay on the side of the target they came from, at that distance from it.
        if (board.selectedPile.dragX < board.targetX)
        {
            board.selectedPile.dragX = board.targetX - dx;
        }
        else
        {
            board.selectedPile.dragX = board.targetX + dx;
        }
        if (board.selectedPile.dragY < board.targetY)
        {
            board.selectedPile.dragY = board.targetY - dy;
        }
        else
        {
            board.selectedPile.dragY = board.targetY + dy;
        }

        invalid = (oldPosX != board.selectedPile.dragX || oldPosY != board.selectedPile.dragY);

        if (invalid)
        {
            // Marks the union of the old and new drag rectangles, plus margin, as dirty.
            clip.extend(
                (oldPosX < board.selectedPile.dragX ? oldPosX : board.selectedPile.dragX) - board.margin,
                (oldPosY < board.selectedPile.dragY ? oldPosY : board.selectedPile.dragY) - board.margin,
                (oldPosX < board.selectedPile.dragX ? board.selectedPile.dragX : oldPosX) + (board.selectedPile.dragWidth + board.margin),
                (oldPosY < board.selectedPile.dragY ? board.selectedPile.dragY : oldPosY) + (board.selectedPile.dragHeight + board.margin));
        }

        return invalid;
    }

    public final void cancelSelection()
    {
        // Drops the drag pile, resets its blink count and returns the waste fan offset to -1.
        if (null != selectedPile)
        {
            selectedPile.blinkTicks = 0;
            selectedPile.endDrag();
            selectedPile = null;
            slideOffset = -1;
        }
    }

    public final void requestWasteSlide(boolean front)
    {
        // Slides the waste fan in from 0 (front) or out from cardGap, and waits on animLock until
        // updateAnimation finishes. Nothing happens with animations off, animState -1 or an empty
        // fan.
        if (midlet.options.isOn(16)
                && -1 != animState
                && 0 < wastePile.fanCount)
        {
            synchronized (animLock)
            {
                if (-1 != animState)
                {
                    if (front)
                    {
                        slideOffset = 0;         // -- slide the next one in
                    }
                    else
                    {
                        slideOffset = cardGap;
                    }
                    animState = front
                            ? 5 : 4;
                    try
                    {
                        animLock.wait();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
        }
    }


    /* Hints */

    private void rememberBest(long move, int moveScore, long aux)
    {
        // Only a strictly higher priority replaces the best, so among equal scores the first move
        // found wins.
        if (bestPriority < moveScore)
        {
            bestPriority = moveScore;
            bestMove = move;
            bestMoveAux = aux;
        }
    }

    /**
     * Returns the 'best' move from the current board configuration.
     *
     * <p>The move is packed in a long in the form: FROM | TO | COUNT.
     */
    protected long findBestMove()
    {
        // Searches in four stages, each run only if the earlier ones found nothing: single cards
        // to foundations and runs onto tableaus, then clearing cards off a buried foundation card,
        // then borrowing from a foundation, then tableau to reserve. Returns 0 when no move is
        // found.
        bestPriority = 0;
        bestMove = 0;

        // A follow-up stored by the previous hint is offered first if its target still accepts the
        // cards; otherwise it is dropped and the search runs.
        if (0 != bestMoveAux)
        {
            bestMove = bestMoveAux;
            bestMoveAux = 0;
            CardPile fromPile = pileAt((int) (bestMove & 0xFF));
            CardPile toPile = pileAt(unpackTo(bestMove));
            int cardIndex = fromPile.count - unpackCount(bestMove);
            if (toPile.accepts(fromPile, cardIndex))
            {
                return bestMove;
            }
            bestMove = 0;
        }

        // The search moves cards temporarily in canMoveBack and in the foundation stage, so it
        // holds drawLock to keep paint from seeing those states.
        synchronized (drawLock)
        {
            int cardIndex, toIndex, firstRow, moveScore;
            CardPile foundPile;
            CardPile[] sourceSlots = sourcePiles;
            CardPile fromPile, toPile;
            final SolitaireBoard board = this;

            // -- test for moving one card to a foundation, then for moves onto the tableaux
            for (int i = 0; i < sourceSlots.length; i++)
            {
                // Only the first foundation that accepts the top card is considered.
                fromPile = sourceSlots[i];
                foundPile = null;
                for (int z = 0; z < board.foundations.length; z++)
                {
                    if (fromPile != board.foundations[z]
                            && board.foundations[z].acceptsCard(fromPile.topCard()))
                    {
                        foundPile = board.foundations[z];
                        break;
                    }
                }
                if (foundPile != null)
                {
                    int card = fromPile.topCard();

                    // Scores 92000 when the foundation's base rank is 0 and it holds at most one
                    // card, or the card is within one rank of the base. Otherwise it scores 25000
                    // from the waste, 91000 when the move empties the pile, and 50000 in other
                    // cases.
                    if (Math.abs(foundPile.baseRank() == 0
                            ? foundPile.count
                            : rankOf(card) - foundPile.baseRank()) <= 1)
                    {
                        moveScore = 92000;
                    }
                    else if (fromPile.type == 2)
                    {
                        moveScore = 25000;
                    }
                    else if (fromPile.count == 1)
                    {
                        moveScore = 91000;
                    }
                    else
                    {
                        moveScore = 50000;
                    }
                    // Lower ranks score slightly higher: a rank 1 card adds 13 and a rank 13 card
                    // adds 1.
                    moveScore += 14 - rankOf(card);
                    board.rememberBest(fromPile.id & 0xFF | packTo(foundPile.id) | packCount(1),
                            moveScore, 0);
                    // This break leaves the whole source loop, so one foundation move scoring
                    // 90000 or more ends the first stage.
                    if (moveScore >= 90000)
                    {
                        break; // -- skip the rest
                    }
                }

                firstRow = fromPile.firstMovable();
                // A firstMovable of -832 means nothing can move, and starting at Integer.MAX_VALUE
                // skips the loop.
                for (cardIndex = -832 == firstRow ? Integer.MAX_VALUE : firstRow; cardIndex < fromPile.count; cardIndex++)
                {
                    boolean emptyUsed = false;
                    boolean fromStockOrWaste = fromPile.type == 2 || fromPile.type == 1;

                    for (int j = 0; j < board.tableaus.length; j++)
                    {
                        toPile = board.tableaus[j];
                        // Moves the cards could simply be moved back from are skipped, unless the
                        // whole pile moves.
                        if (fromPile != toPile && toPile.accepts(fromPile, cardIndex)
                                && (cardIndex <= 0 || !canMoveBack(fromPile, toPile, cardIndex)))
                        {
                            if (fromStockOrWaste)
                            {
                                moveScore = 30000;
                                if (toPile.count > 0)
                                {
                                    moveScore = 31000;
                                }
                                moveScore += board.scoreMove(fromPile, toPile, cardIndex);
                            }
                            else
                            {
                                int base;

                                // Moving a whole pile onto an empty tableau is pointless and
                                // skipped. For each starting row only the first empty tableau is
                                // scored.
                                if (toPile.count == 0)
                                {
                                    if (cardIndex == 0 || emptyUsed)
                                    {
                                        continue;
                                    }
                                    base = 60000;
                                    emptyUsed = true;   // -- only one empty pile is tried
                                }
                                else
                                {
                                    base = 80000;
                                }
                                // Moves onto cards start at 80000 and moves onto empty tableaus at
                                // 60000; both then add scoreCandidate's bonuses, which stay under
                                // 10000, so the two bands never overlap.
                                moveScore = board.scoreCandidate(base, fromPile, toPile, cardIndex);
                            }
                            board.rememberBest(fromPile.id & 0xFF | packTo(toPile.id) | packCount(fromPile.count - cardIndex),
                                    moveScore, 0);
                        }
                    }
                }
            }

            // -- look for cards to move away so that a covered card can go to a foundation
            if (bestPriority == 0)
            {
                // Looks for a face-up run where a card below the top could go to a foundation if
                // the cards above it moved to another tableau. That move is offered at 41000 plus
                // a low-rank bonus, and the foundation move is saved as the follow-up.
                for (int i = 0; i < board.tableaus.length; i++)
                {
                    fromPile = board.tableaus[i];
                    firstRow = fromPile.firstMovable();

                    for (cardIndex = -832 == firstRow ? Integer.MAX_VALUE : firstRow; cardIndex < fromPile.count; cardIndex++)
                    {
                        // Needs at least two cards from the start row so that something covers the
                        // candidate card.
                        if (fromPile.count - cardIndex >= 2)
                        {
                            int last = fromPile.count - 1;

                            for (toIndex = cardIndex; toIndex < last; toIndex++)
                            {
                                int thisCard = fromPile.cards[toIndex];
                                for (int i1 = 0; i1 < board.foundations.length; i1++)
                                {
                                    if (board.foundations[i1].acceptsCard(thisCard))
                                    {
                                        for (int i2 = 0; i2 < board.tableaus.length; i2++)
                                        {
                                            toPile = board.tableaus[i2];
                                            if (fromPile != toPile && toPile.accepts(fromPile, toIndex + 1))
                                            {
                                                moveScore = 41000 + (14 - rankOf(fromPile.topCard()));
                                                board.rememberBest(fromPile.id & 0xFF | packTo(toPile.id) | packCount(fromPile.count - toIndex - 1),
                                                        moveScore, fromPile.id & 0xFF | packTo(board.foundations[i1].id) | packCount(1));
                                                // Moves the outer loop on to the candidate card's
                                                // row, so rows already checked are not searched
                                                // again.
                                                cardIndex = toIndex;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // -- pull from a foundation and play on a tableau, so that something else can follow
            if (bestPriority == 0)
            {
                // Tries putting each foundation's top card on a tableau and checks whether a
                // movable run from a source pile could then follow onto it, one it could not
                // simply move back. The borrow scores 19999 plus the card's rank, and the
                // follow-up move is saved.
                for (int i = 0; i < board.foundations.length; i++)
                {
                    fromPile = board.foundations[i];
                    int card = fromPile.topCard();

                    if (-1 != card)
                    {
                        for (int i1 = 0; i1 < board.tableaus.length; i1++)
                        {
                            toPile = board.tableaus[i1];
                            if (toPile != fromPile
                                    && toPile.acceptsCard(card))
                            {
                                // The probe moves the card without changing its face; the matching
                                // transfer below puts it back.
                                transferCards(fromPile, toPile, 1, false, false);
                                for (int i2 = 0; i2 < sourceSlots.length; i2++)
                                {
                                    CardPile targetPile = sourceSlots[i2];

                                    if (targetPile != toPile)
                                    {
                                        firstRow = targetPile.firstMovable();
                                        if (-832 != firstRow
                                                && toPile.accepts(targetPile, firstRow)
                                                && !canMoveBack(targetPile, toPile, firstRow))
                                        {
                                            moveScore = 19999 + rankOf(card);
                                            board.rememberBest(fromPile.id & 0xFF | packTo(toPile.id) | packCount(1),
                                                    moveScore, targetPile.id & 0xFF | packTo(toPile.id) | packCount(targetPile.count - firstRow));
                                        }
                                    }
                                }
                                transferCards(toPile, fromPile, 1, false, false);
                            }
                        }
                    }
                }
            }

            // -- tableau -> reserve
            if (bestPriority == 0)
            {
                // Last resort: move a face-up tableau top card to the first reserve that takes it,
                // unless the card already counts as in place. This starts from priority 10000.
                CardPile[] toSlots = board.reserves;

                if (toSlots != null)
                {
                    for (int i = 0; i < board.tableaus.length; i++)
                    {
                        fromPile = board.tableaus[i];
                        int card = fromPile.topCard();

                        if (-1 != card && isFaceUp(card))
                        {
                            int row = fromPile.count - 1;

                            for (int i1 = 0; i1 < toSlots.length; i1++)
                            {
                                toPile = toSlots[i1];
                                if (toPile != fromPile
                                        && toPile.acceptsCard(card)
                                        && !fromPile.isInPlace(card, row))
                                {
                                    moveScore = board.scoreCandidate(10000, fromPile, toPile, row);
                                    board.rememberBest(fromPile.id & 0xFF | packTo(toPile.id) | packCount(1),
                                            moveScore, 0);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return bestMove;
    }

    /**
     * Scores how useful it is to move the cards from restIndex up onto target. It adds 300 when
     * the card that would be uncovered can go to a foundation.
     */
    private int scoreMove(CardPile source, CardPile target, int restIndex)
    {
        int bonus = 0, testCard, result;

        if (restIndex > 0)
        {
            testCard = source.cards[restIndex - 1];
            for (int i = 0; i < foundations.length; i++)
            {
                if (foundations[i].acceptsCard(testCard))
                {
                    bonus = 300;     // -- the uncovered card can go home
                    break;
                }
            }
        }

        // Landing on a card of the same suit scores 200 plus the moved card's rank. Without board
        // flag 256 and with a card underneath, it scores 100 plus 14 minus that card's rank.
        // Otherwise it scores 100 plus the moved rank. Moving off a covered 3 onto a different
        // suit gives 111.
        if (target.count > 0 && suitOf(target.topCard()) == suitOf(source.cards[restIndex]))
        {
            result = bonus + (200 + rankOf(source.cards[restIndex]));
        }
        else if (!hasFlag(256) && restIndex > 0)
        {
            // -- favour low to reveal the next smallest
            result = bonus + (100 + (14 - rankOf(source.cards[restIndex - 1])));
        }
        else
        {
            // -- favour high cards
            result = bonus + (100 + rankOf(source.cards[restIndex]));
        }
        return result;
    }

    /**
     * Adds a bonus for what the move leaves behind, then scoreMove's bonus.
     */
    private int scoreCandidate(int priority, CardPile prev, CardPile candidate, int restIndex)
    {
        int bonus;

        // Emptying the source pile is worth 9000.
        if (restIndex == 0)
        {
            bonus = 9000;
        }
        else if (isFaceUp(prev.cards[restIndex - 1]))
        {
            // If the card left behind is face up, 2000 is added when another non-empty tableau
            // accepts the cards below the moved run; otherwise nothing is added.
            for (int anotherPile = 0; anotherPile < tableaus.length; anotherPile++)
            {
                if (tableaus[anotherPile] != candidate && (0 != tableaus[anotherPile].count)
                        && tableaus[anotherPile].acceptsRange(prev, 0, restIndex))
                {
                    bonus = 2000;
                    return priority + bonus + scoreMove(prev, candidate, restIndex);
                }
            }
            bonus = 0;
        }
        else
        {
            // If the card left behind is face down, the bonus is 1500 minus the row, so starting
            // at row 3 gives 1497 and shallower piles are preferred.
            bonus = 1500 - restIndex;
        }

        return priority + bonus + scoreMove(prev, candidate, restIndex);
    }

    /**
     * Tests whether a move is reversible by doing it, asking whether the source would take the
     * cards back, and undoing it. Both pile counts end as they started, but the piles change
     * meanwhile, so callers must hold drawLock.
     */
    private static boolean canMoveBack(CardPile source, CardPile target, int cardIndex)
    {
        boolean permit = false;
        int n = source.count - cardIndex;

        transferCards(source, target, n, false, false);
        if (source.accepts(target, target.count - n))
        {
            permit = true;
        }
        transferCards(target, source, n, false, false);

        return permit;
    }


    /* Other methods */

    public final CardPile pileAt(int id)
    {
        // Ids are 1-based; 0 or an id past the last pile gives null, which moveCards then ignores.
        return (id > 0 && id <= piles.length ? piles[id - 1] : null);
    }

    public final int highestFoundation()
    {
        // Returns the highest top rank among piles whose option bits 0-1 equal 1, or 0 when there
        // are none.
        CardPile pile;
        int highest = 0;

        for (int i = 0; i < piles.length; i++)
        {
            if ((pile = piles[i]) != null
                    && 1 == (pile.options & 3))
            {
                highest = Math.max(highest, pile.topRank());
            }
        }

        return highest;
    }

    public final void clearMarks()
    {
        // Clears every cursor, then every selected card.
        clearCursors();
        clearSelections();
    }

    public final void clearCursors()
    {
        for (int i = 0; i < piles.length; i++)
        {
            // -832 is the no-cursor value that paint and setTargetIndex check for.
            piles[i].cursor = -832;
        }
    }

    public final void clearSelections()
    {
        for (int i = 0; i < piles.length; i++)
        {
            for (int n = 0; n < piles[i].count; n++)
            {
                // Clears bit 0x200, which pickUp sets on a dragged card, on every card held.
                piles[i].cards[n] &= ~0x200;
            }
        }
    }

    public final int findSelection()
    {
        // Returns the first selected card found in pile order, packed with its 1-based pile
        // position in bits 16 and up. Card 37 in the third pile gives 37 | 3 << 16 = 0x30025.
        // Returns -1 when nothing is selected.
        int rowBits = -1;

        for (int i = 0; i < piles.length; i++)
        {
            if (-1 != (rowBits = piles[i].selectedCard()))
            {
                rowBits |= ((i + 1) << 16);
                break;
            }
        }

        return rowBits;
    }

    public static int cardOf(int selection)
    {
        // Keeps the low 16 bits, so a pile id in bit 16 and up never leaks into the card.
        return (-1 == selection ? -1 : selection & 0x0000FFFF);
    }

    public final CardPile pileOf(int selection)
    {
        // Reverses the id packing of findSelection and tryMove; the id must be valid or the array
        // index fails.
        return -1 == selection ? null : this.piles[(selection >> 16) - 1];
    }

    public final void setTarget(CardPile target)
    {
        // Puts the cursor on the top card of target, or of the first tableau when target is null.
        setTargetIndex(target, -1);
    }

    /**
     * Puts the cursor on the row holding the card in rowBits, or on the top card when rowBits is
     * -1 or the card is not in the pile. An empty pile gets cursor -1.
     */
    private void setTargetIndex(CardPile target, int rowBits)
    {
        if (target == null)
        {
            target = this.tableaus[0];
        }
        if (-1 == rowBits)
        {
            target.cursor = target.count - 1;
            return;
        }
        target.cursor = target.indexOf(rowBits);
        if (-832 == target.cursor)
        {
            target.cursor = target.count - 1;
        }
    }

    private static boolean canAcceptIndex(CardPile pile, CardPile source, int rowBits)
    {
        // Decides whether keyboard navigation may stop on a pile. Hidden piles (pile flag 2) never
        // qualify. With no selection, an empty pile qualifies only if it is type 1. With a
        // selection, the pile must accept it, unless it is the selection's own pile.
        boolean readyTarget = true;

        if (pile.hasPileFlag(2))
        {
            readyTarget = false;
        }
        else if (-1 == rowBits)
        {
            if (pile.count <= 0)
            {
                if (pile.type != 1)      // -- only the stock counts when empty
                {
                    readyTarget = false;
                }
            }
        }
        else if (pile != source && !pile.accepts(source, source.indexOf(rowBits)))
        {
            readyTarget = false;
        }

        return readyTarget;
    }

    final boolean findNextTarget(CardPile select, CardPile source, int rowBits)
    {
        CardPile pile;
        boolean found = false;

        if (select != null)
        {
            // Starts at index select.id, the pile after select, and wraps around. With 10 piles
            // and select.id 4 it checks indexes 4 to 9 and 0 to 2, then stops at select's own
            // index 3.
            int i = select.id,
                end = (i - 1),
                testRow = select.y;

            for (; i % this.piles.length != end; i++)
            {
                pile = this.piles[i % this.piles.length];
                // With no selection, only piles whose top edge is within a card height of select's
                // count, so the cursor stays on the same row.
                if ((rowBits != -1 || Math.abs(pile.y - testRow) < cardHeight)
                        && canAcceptIndex(pile, source, rowBits))
                {
                    select.cursor = -832;
                    setTargetIndex(pile, rowBits);
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public final boolean findPrevTarget(CardPile select, CardPile source, int rowBits)
    {
        CardPile pile;
        boolean found = false;

        if (select != null)
        {
            // Starts at the pile before select and walks backwards with wraparound, stopping at
            // select's own index; with select.id 1 and 10 piles it checks indexes 9 down to 1.
            int i = (select.id - 2 + this.piles.length) % this.piles.length,
                end = (i + 1) % this.piles.length,
                testRow = select.y;

            for (; i % this.piles.length != end; i = (i - 1 + this.piles.length) % this.piles.length)
            {
                pile = this.piles[i % this.piles.length];
                if ((rowBits != -1 || Math.abs(pile.y - testRow) < cardHeight)
                        && canAcceptIndex(pile, source, rowBits))
                {
                    select.cursor = -832;
                    setTargetIndex(pile, rowBits);
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    final boolean findClosestTarget(CardPile select, boolean below)
    {
        // Moves the cursor to the pile above or below select that is nearest horizontally and
        // accepts the current selection. select's cursor is cleared even when no pile is found.
        CardPile pile = null, pick = null, source;
        int playableBits = -1,
            minDiff = Integer.MAX_VALUE,
            offs,
            bits;

        if (select != null)
        {
            bits = findSelection();
            source = pileOf(bits);           // -- the pile holding the current selection
            playableBits = cardOf(bits);
            select.cursor = -832;

            for (offs = 0; offs < this.piles.length; offs++)
            {
                // A pile counts as below only if its top lies more than a card height under
                // select's top, and the same in reverse for above, so piles in the same row are
                // ignored.
                if (below)
                    pile = (select.y + cardHeight < this.piles[offs].y)
                            ? this.piles[offs] : null;
                else
                    pile = (this.piles[offs].y + cardHeight < select.y)
                            ? this.piles[offs] : null;
                if (pile != null && canAcceptIndex(pile, source, playableBits))
                {
                    // On equal horizontal distance the earlier pile in id order is kept.
                    if (Math.abs(select.x - pile.x) < minDiff)
                    {
                        minDiff = Math.abs(select.x - pile.x);
                        pick = pile;
                    }
                }
            }
        }
        if (pick != null)
        {
            setTargetIndex(pick, playableBits);
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean isWon()
    {
        // The game is won when the four foundations hold all 52 cards between them.
        int total = 0;

        for (int i = 0; i < this.foundations.length; i++)
        {
            total += this.foundations[i].count;
        }
        return (52 == total);
    }

    public static int countEmpty(CardPile[] array)
    {
        // Every array entry must be non-null.
        int total = 0;

        for (int i = 0; i < array.length; i++)
        {
            if (0 == array[i].count)
            {
                total++;
            }
        }

        return total;
    }

    protected static CardPile[] flatten(CardPile[][] piles)
    {
        // Joins the pile arrays in order into one array, skipping null arrays and null entries;
        // the first pass counts them so the result has no empty slots.
        int size = 0;
        CardPile[] pile;

        for (int i = 0; i < piles.length; i++)
        {
            if (null != piles[i])
            {
                for (int z = 0; z < piles[i].length; z++)
                {
                    if (null != piles[i][z])
                    {
                        size++;
                    }
                }
            }
        }

        pile = new CardPile[size];
        size = 0;
        for (int i = 0; i < piles.length; i++)
        {
            if (null != piles[i])
            {
                for (int z = 0; z < piles[i].length; z++)
                {
                    if (null != piles[i][z])
                    {
                        pile[size++] = piles[i][z];
                    }
                }
            }
        }

        return pile;
    }

    public static int randomSeed()
    {
        // Returns a value from 1 to 32000, so never 0.
        return 1 + M.random.nextInt(32000);
    }
}
