/*
 * Runs the solitaire application on top of GameMidlet. At startup it loads the saved game, the
 * menu art and the splash fade. It builds a screen object for each scene number and saves and
 * restores a GameState through the record named "PSOL". Pausing aborts any board animation, posts
 * event 17 and blocks until saveAndReleasePause has saved and woken it. writeHeader and readHeader
 * must stay in step field by field, because the reader consumes bytes in exactly the order and
 * widths the writer produces. Static helpers format dates, templates and counts, compute atan2
 * with a rational approximation and darken colours.
 */
package pl.calmetix.pasjans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BitmapFont;
import unnamed.CardBackStore;
import unnamed.Column;
import unnamed.ErrorScreen;
import unnamed.GameMenuScreen;
import unnamed.GameMidlet;
import unnamed.GameCanvasView;
import unnamed.GameState;
import unnamed.MainMenu;
import unnamed.Options;
import unnamed.OptionsScreen;
import unnamed.SolitaireBoard;
import unnamed.SolitaireScreen;

public class M extends GameMidlet {

    public GameState gameState;
    /**
     * Monitor shared by pauseApp, which waits on it, and saveAndReleasePause, which notifies it
     * after saving; it is also the payload of event 17.
     */
    public static final Object pauseLock;
    public Image menuImage1;
    public Image menuImage2;
    /**
     * Lazily built fonts by slot: 0 normal, 1 normal grey, 2 bold, 4 and 5 grey variants. Slot 3
     * is never filled here, and releaseCaches clears all six so they are rebuilt on next use.
     */
    public final BitmapFont[] fonts;
    /**
     * Scene number recorded by releaseCaches; starts at 3, the main menu scene built by
     * createScreen.
     */
    public int returnScene;

    public void startApp() {
        super.startApp();
        // On resume, the board's animation state is set back to idle under its animLock, so an
        // animation that abortBoardAnimation marked -1 starts fresh.
        if (canvas != null && null != canvas.activeScreen && canvas.activeScreen instanceof SolitaireScreen) {
            SolitaireBoard board;
            synchronized ((board = ((SolitaireScreen) canvas.activeScreen).game).animLock) {
                board.animState = 0;
            }
        }
    }

    public void pauseApp() {
        this.abortBoardAnimation();
        // Only when state is 3 or higher is the game saved before pausing. The lock is held before
        // the event is posted, so saveAndReleasePause cannot notify until wait has released it,
        // and the wakeup is not lost.
        if (3 <= this.state) {
            synchronized (pauseLock) {
                this.postEvent(17, pauseLock);
                try {
                    // An interrupt simply ends the wait and pausing continues without confirmation
                    // that the save finished.
                    pauseLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        super.pauseApp();
    }

    public void destroyApp(boolean unconditional) {
        this.abortBoardAnimation();
        super.destroyApp(unconditional);
    }

    public final void saveAndReleasePause() {
        // Saving happens before the notify, so a thread blocked in pauseApp resumes only after the
        // record is written.
        this.saveGame();
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    public final void saveGame() {
        try {
            // Save failures are ignored; the game keeps running without a persisted copy.
            this.saveRecord("PSOL");
        } catch (RecordStoreException ex) {
        }
    }

    public final boolean prepareExit(final Thread thread) {
        // Saves only when the superclass agrees to exit; a refused exit leaves the record
        // untouched.
        if (super.prepareExit(thread)) {
            this.saveGame();
            return true;
        }
        return false;
    }

    static {
        pauseLock = new Object();
    }

    /**
     * Six font slots match the indices used by the font getters and cleared by releaseCaches.
     */
    public M() {
        this.fonts = new BitmapFont[6];
        this.returnScene = 3;
    }

    public final void update() {
        // A fresh GameState is created before loading so readHeader has arrays to fill. If the
        // store is not open or loading fails, it keeps its defaults, and an unreadable record
        // store is deleted.
        this.gameState = new GameState();
        if (this.storeOpened) {
            try {
                this.loadRecord("PSOL");
            } catch (RecordStoreException ex) {
                // the saved game is unreadable, drop it
                try {
                    RecordStore.deleteRecordStore("PSOL");
                } catch (RecordStoreException e) {
                }
            }
        }
        this.menuImage1 = tryLoadImage("m1");
        this.menuImage2 = tryLoadImage("m2");
        // Both menu images are kept or neither: if either failed to load, both are dropped.
        if (null == this.menuImage1 || null == this.menuImage2) {
            this.menuImage2 = null;
            this.menuImage1 = null;
        }
        this.fadeImage = GameMidlet.loadImage("splash");
        // Incremented here and again after the splash wait, one step per startup stage.
        super.pendingTasks++;
        // Tiles are a quarter of the splash image in each dimension. For example, a 176x208 image
        // gives 44x52 tiles and a 2288-entry pixel buffer.
        super.fadeTileWidth = this.fadeImage.getWidth() >> 2;
        super.fadeTileHeight = this.fadeImage.getHeight() >> 2;
        this.fadePixels = new int[super.fadeTileWidth * super.fadeTileHeight];
        // State 2 starts the splash fade. This thread then blocks on the splash image's monitor
        // until another thread notifies it, and only after that switches to scene 3.
        super.state = 2;
        synchronized (this.fadeImage) {
            try {
                this.fadeImage.wait();
            } catch (InterruptedException e) {
            }
        }
        super.pendingTasks++;
        this.changeScene(3);
    }

    public final BitmapFont getFontNormal() {
        if (null == this.fonts[0]) {
            this.fonts[0] = new BitmapFont(GameMidlet.loadImage("fd"), null, 8);
        }
        return this.fonts[0];
    }

    public final BitmapFont getFontNormalGrey() {
        if (null == this.fonts[1]) {
            // Built by recolouring the normal font, so it forces that font to load first.
            this.fonts[1] = this.getFontNormal().recolor(7829367);
        }
        return this.fonts[1];
    }

    public final BitmapFont getFontBold() {
        if (null == this.fonts[2]) {
            this.fonts[2] = new BitmapFont(GameMidlet.loadImage("fdb"), null, 12);
        }
        return this.fonts[2];
    }

    public final BitmapFont getFontGrey() {
        // When largeFont and bodyFont are the same object, the grey copy is cached in slot 4.
        // Otherwise the grey copy of bodyFont is cached in slot 5.
        if (this.largeFont == this.bodyFont) {
            if (null == this.fonts[4]) {
                this.fonts[4] = this.largeFont.recolor(10066329);
            }
            return this.fonts[4];
        }
        if (null == this.fonts[5]) {
            this.fonts[5] = this.bodyFont.recolor(10066329);
        }
        return this.fonts[5];
    }

    public final boolean openStore() {
        if (!super.openStore()) {
            return false;
        }
        try {
            // Once the base store is open, the PSOL record is initialised and immediately written
            // from the current gameState. Any failure is reported and the store counts as not
            // opened.
            this.initRecord("PSOL");
            this.saveRecord("PSOL");
        } catch (RecordStoreException ex) {
            this.handleStoreError(ex);
            return false;
        }
        return true;
    }

    /**
     * Fixed mapping of indices 0 to 11 onto the values 1 to 12, each used once. For example, index
     * 3 gives 12 and index 8 gives 1; any other index gives 0.
     */
    public final int getRetryLevel(final int index) {
        switch (index) {
            case 0: {
                return 3;
            }
            case 2: {
                return 4;
            }
            case 4: {
                return 6;
            }
            case 5: {
                return 7;
            }
            case 6: {
                return 8;
            }
            case 7: {
                return 9;
            }
            case 8: {
                return 1;
            }
            case 9: {
                return 5;
            }
            case 10: {
                return 10;
            }
            case 11: {
                return 2;
            }
            case 3: {
                return 12;
            }
            case 1: {
                return 11;
            }
            default: {
                return 0;
            }
        }
    }

    public final void initTables() {
        super.initTables();
        // Shares the superclass easing tables with every board; this runs after the super call so
        // the tables are already set.
        SolitaireBoard.fastEase = this.easeInTable;
        SolitaireBoard.slowEase = this.easeInOutTable;
    }

    public final void initRecord(final String name) throws RecordStoreException {
        super.initRecord(name);
        if (name.equals("PSOL")) {
            // A new PSOL record is written with a single null entry.
            this.writeRecord(name, new byte[1][]);
        }
    }

    public final void writeHeader(final String name, final int version, final ByteArrayOutputStream byteArrayOutputStream) {
        super.writeHeader(name, version, byteArrayOutputStream);
        if (name.equals("PSAD")) {
            if (version == 1) {
                this.writeString(byteArrayOutputStream, "EOD");
            }
        } else if (name.equals("PSOL") && version == 1) {
            final GameState gameState = this.gameState;
            // save format version
            this.writeLong(byteArrayOutputStream, 24L, 2);
            // After the version come flags (4 bytes), then credits, elapsed time and best time (8
            // bytes each), then a one-byte row count. Each row has a one-byte entry count and, per
            // entry, id 4, points 4 and date 8 bytes.
            this.writeLong(byteArrayOutputStream, gameState.flags, 4);
            this.writeLong(byteArrayOutputStream, gameState.credits, 8);
            this.writeLong(byteArrayOutputStream, gameState.elapsedTime, 8);
            this.writeLong(byteArrayOutputStream, gameState.bestTime, 8);
            this.writeLong(byteArrayOutputStream, gameState.resultPoints.length, 1);
            for (int i = 0; i < gameState.resultPoints.length; ++i) {
                this.writeLong(byteArrayOutputStream, gameState.resultPoints[i].length, 1);
                for (int j = 0; j < gameState.resultPoints[i].length; ++j) {
                    this.writeLong(byteArrayOutputStream, gameState.resultIds[i][j], 4);
                    this.writeLong(byteArrayOutputStream, gameState.resultPoints[i][j], 4);
                    this.writeLong(byteArrayOutputStream, gameState.resultDates[i][j], 8);
                }
            }
            this.writeString(byteArrayOutputStream, gameState.title);
            this.writeString(byteArrayOutputStream, gameState.note);
            // Eight zero bytes of padding, which readHeader skips.
            for (int k = 0; k < 8; ++k) {
                byteArrayOutputStream.write(0);
            }
            this.writeLong(byteArrayOutputStream, gameState.currentIndex, 1);
            // Per column: the move count, that many 8-byte moves, the fixed-width fields, then 16
            // zero bytes that readHeader skips. Only moves before moveEnd are stored.
            this.writeLong(byteArrayOutputStream, gameState.columns.length, 1);
            for (int l = 0; l < gameState.columns.length; ++l) {
                final Column column = gameState.columns[l];
                this.writeLong(byteArrayOutputStream, column.moveEnd, 4);
                for (int c = 0; c < column.moveEnd; ++c) {
                    this.writeLong(byteArrayOutputStream, column.moves[c], 8);
                }
                this.writeLong(byteArrayOutputStream, column.movePos, 4);
                this.writeLong(byteArrayOutputStream, column.seed, 4);
                this.writeLong(byteArrayOutputStream, column.points, 4);
                this.writeLong(byteArrayOutputStream, column.finalScore, 4);
                this.writeLong(byteArrayOutputStream, column.drawsUsed, 4);
                this.writeLong(byteArrayOutputStream, column.gamesWon, 4);
                this.writeLong(byteArrayOutputStream, column.selectedBack, 2);
                this.writeLong(byteArrayOutputStream, column.flags, 2);
                this.writeLong(byteArrayOutputStream, column.stepX, 2);
                this.writeLong(byteArrayOutputStream, column.stepY, 2);
                this.writeLong(byteArrayOutputStream, column.slack, 2);
                this.writeLong(byteArrayOutputStream, column.depth, 2);
                this.writeLong(byteArrayOutputStream, column.stamp, 4);
                this.writeLong(byteArrayOutputStream, column.variant, 2);
                for (int p = 0; p < 16; ++p) {
                    byteArrayOutputStream.write(0);
                }
            }
        }
    }

    public final void readHeader(final String name, final int version, final ByteArrayInputStream byteArrayInputStream) throws RecordStoreException {
        super.readHeader(name, version, byteArrayInputStream);
        if (name.equals("PSAD")) {
            if (version == 1) {
            }
        } else if (name.equals("PSOL") && version == 1) {
            final GameState gameState = this.gameState;
            // only save format version 24 is understood, anything else resets the game
            if (byteArrayInputStream != null && (int) this.readLong(byteArrayInputStream, 2) == 24) {
                gameState.flags = (int) this.readLong(byteArrayInputStream, 4);
                gameState.credits = this.readLong(byteArrayInputStream, 8);
                gameState.elapsedTime = this.readLong(byteArrayInputStream, 8);
                gameState.bestTime = this.readLong(byteArrayInputStream, 8);
                // Uses the row and entry counts found in the data. Entries beyond the current
                // array length are still read and discarded, so later fields stay aligned.
                final int rows = (int) this.readLong(byteArrayInputStream, 1);
                for (int i = 0; i < rows; ++i) {
                    final int entries = (int) this.readLong(byteArrayInputStream, 1);
                    for (int j = 0; j < entries; ++j) {
                        if (j < gameState.resultPoints[i].length) {
                            gameState.resultIds[i][j] = (int) this.readLong(byteArrayInputStream, 4);
                            gameState.resultPoints[i][j] = (int) this.readLong(byteArrayInputStream, 4);
                            gameState.resultDates[i][j] = this.readLong(byteArrayInputStream, 8);
                        } else {
                            this.readLong(byteArrayInputStream, 4);
                            this.readLong(byteArrayInputStream, 4);
                            this.readLong(byteArrayInputStream, 8);
                        }
                    }
                }
                gameState.title = this.readString(byteArrayInputStream);
                gameState.note = this.readString(byteArrayInputStream);
                byteArrayInputStream.skip(8L);
                gameState.currentIndex = (int) this.readLong(byteArrayInputStream, 1);
                // If the saved column count differs from the current one, loading stops here.
                // Fields read so far are kept and the columns keep their existing contents.
                if (gameState.columns.length != (int) this.readLong(byteArrayInputStream, 1)) {
                    return;
                }
                for (int k = 0; k < gameState.columns.length; ++k) {
                    final Column column = gameState.columns[k];
                    column.moveEnd = (int) this.readLong(byteArrayInputStream, 4);
                    // The move array is rebuilt with 54 spare slots beyond the saved moves. For
                    // example, 10 saved moves give an array of length 64.
                    column.moves = new long[column.moveEnd + 54];
                    for (int l = 0; l < column.moveEnd; ++l) {
                        column.moves[l] = this.readLong(byteArrayInputStream, 8);
                    }
                    column.movePos = (int) this.readLong(byteArrayInputStream, 4);
                    column.seed = (int) this.readLong(byteArrayInputStream, 4);
                    column.points = (int) this.readLong(byteArrayInputStream, 4);
                    column.finalScore = (int) this.readLong(byteArrayInputStream, 4);
                    column.drawsUsed = (int) this.readLong(byteArrayInputStream, 4);
                    column.gamesWon = (int) this.readLong(byteArrayInputStream, 4);
                    column.selectedBack = (int) this.readLong(byteArrayInputStream, 2);
                    column.flags = (int) this.readLong(byteArrayInputStream, 2);
                    column.stepX = (int) this.readLong(byteArrayInputStream, 2);
                    column.stepY = (int) this.readLong(byteArrayInputStream, 2);
                    column.slack = (int) this.readLong(byteArrayInputStream, 2);
                    column.depth = (int) this.readLong(byteArrayInputStream, 2);
                    column.stamp = (int) this.readLong(byteArrayInputStream, 4);
                    column.variant = (int) this.readLong(byteArrayInputStream, 2);
                    byteArrayInputStream.skip(16L);
                }
            } else {
                // A null stream or any other format version resets the game state.
                gameState.reset();
            }
        }
    }

    /**
     * For the main menu (3) and scenes 102 to 109, it remembers the current scene and drops the
     * cached fonts without calling the superclass. The error scene 112 releases nothing. Any other
     * state resets returnScene to 3 and lets the superclass free its caches; the argument is
     * returned unchanged unless the superclass alters it.
     */
    public final int releaseCaches(int i) {
        switch (this.state) {
            case 3:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109: {
                this.returnScene = this.state;
                for (int j = 0; j < this.fonts.length; ++j) {
                    this.fonts[j] = null;
                }
                break;
            }
            case 112: {
                break;
            }
            default: {
                this.returnScene = 3;
                i = super.releaseCaches(i);
                break;
            }
        }
        return i;
    }

    /**
     * Returns the screen paired with its scene number. Scenes 103 and 104 become SolitaireScreen
     * games 1 and 2, and 106 to 109 become CardBackStore modes 1 to 4. Running out of memory while
     * building any screen yields the error screen for scene 112 instead.
     */
    public final Object[] createScreen(final int scene) {
        try {
            switch (scene) {
                case 112: {
                    return new Object[]{new ErrorScreen(this), new Integer(scene)};
                }
                case 102: {
                    return new Object[]{new GameMenuScreen(this), new Integer(scene)};
                }
                case 3: {
                    return new Object[]{new MainMenu(this), new Integer(scene)};
                }
                case 103:
                case 104: {
                    return new Object[]{new SolitaireScreen(this, scene - 102), new Integer(scene)};
                }
                case 105: {
                    return new Object[]{new OptionsScreen(this), new Integer(scene)};
                }
                case 106:
                case 107:
                case 108:
                case 109: {
                    return new Object[]{new CardBackStore(this, scene - 105), new Integer(scene)};
                }
                default: {
                    return super.createScreen(scene);
                }
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            return new Object[]{new ErrorScreen(this), new Integer(112)};
        }
    }

    public final void showMenu() {
        // Event 11 carries the scene to switch to; 102 is the game menu.
        this.postEvent(11, new Integer(102));
    }

    public final void showLevel(final int game) {
        // Game numbers are offset by 102, so showLevel(1) requests scene 103, the solitaire screen
        // for game 1.
        this.postEvent(11, new Integer(game + 102));
    }

    public final void showBonus(final int mode) {
        // Modes are offset by 105, so showBonus(1) requests scene 106 and showBonus(0) the options
        // screen.
        this.postEvent(11, new Integer(mode + 105));
    }

    private void abortBoardAnimation() {
        // Acts only while an animation is running. It clears the motion fields, marks the state -1
        // and notifies animLock so any thread waiting on that board wakes up.
        if (canvas != null && null != canvas.activeScreen && canvas.activeScreen instanceof SolitaireScreen) {
            SolitaireBoard board;
            synchronized ((board = ((SolitaireScreen) canvas.activeScreen).game).animLock) {
                if (board.animState != 0) {
                    board.slideOffset = -1;
                    board.animStep = 0;
                    board.deltaY = 0;
                    board.deltaX = 0;
                    board.targetY = 0;
                    board.targetX = 0;
                    board.animDeadline = 0L;
                    board.animState = -1;
                    board.animLock.notifyAll();
                }
            }
        }
    }

    public final void askGameId(final String text) {
        final GameCanvasView view = canvas;
        // Numeric text box limited to 7 characters. The canvas listens for its OK and Cancel
        // commands, and the game view is paused and hidden while the box is shown.
        view.textBox = new TextBox("Enter game ID", text, 7, TextField.NUMERIC);
        view.okCommand = new Command("OK", Command.OK, 0);
        view.textBox.addCommand(view.okCommand);
        view.textBox.addCommand(new Command("Cancel", Command.CANCEL, 1));
        view.textBox.setCommandListener(view);
        view.display.setCurrent(view.textBox);
        view.paused = true;
        view.visible = false;
    }

    public static final String formatDate(final long time) {
        // Produces "yyyy-MM-dd HH:mm" in the default time zone; Calendar months start at 0, hence
        // the +1.
        final StringBuffer sb = new StringBuffer(19);
        final Calendar instance;
        (instance = Calendar.getInstance()).setTime(new Date(time));
        padNumber(sb, instance.get(Calendar.YEAR), 4);
        sb.append('-');
        padNumber(sb, instance.get(Calendar.MONTH) + 1, 2);
        sb.append('-');
        padNumber(sb, instance.get(Calendar.DAY_OF_MONTH), 2);
        sb.append(' ');
        padNumber(sb, instance.get(Calendar.HOUR_OF_DAY), 2);
        sb.append(':');
        padNumber(sb, instance.get(Calendar.MINUTE), 2);
        return sb.toString();
    }

    // replaces "[k]" with array[k]; "[[" stands for a literal '['
    public static String formatTemplate(final String s, final String[] array) {
        final int length;
        // Capacity estimate: the template length plus 8 characters per argument.
        final StringBuffer sb = new StringBuffer((length = s.length()) + (array.length << 3));
        int n = 0;
        // Scans for '[' (char 91); ']' is 93. For example, "a[0]b" with {"X"}: at index 1 the next
        // char is '0', so "a" is appended, ']' is found at 3, "X" is appended, n becomes 4 and the
        // tail "b" is added after the loop, giving "aXb". With "a[[b", "a" is appended and n moves
        // to the second '[', so "[b" is copied later and the result is "a[b".
        for (int indexOf = 0; -1 < (indexOf = s.indexOf(91, indexOf)); indexOf++) {
            if (indexOf + 1 < length && s.charAt(indexOf + 1) != 91) {
                sb.append(s.substring(n, indexOf));
                // An unclosed '[' stops substitution, and the rest of the template from that '['
                // is copied literally.
                if (-1 >= (n = s.indexOf(93, indexOf))) {
                    n = indexOf;
                    break;
                }
                sb.append(array[Integer.parseInt(s.substring(indexOf + 1, n))]);
                // The loop increment steps past ']', and n now points at the first character after
                // it.
                indexOf = n++;
            } else {
                sb.append(s.substring(n, indexOf));
                // A '[' in the last position also takes this branch and moves n to the end, so
                // that '[' is not copied.
                n = (indexOf = indexOf + 1);
            }
        }
        if (n >= 0 && n < length) {
            sb.append(s.substring(n));
        }
        return sb.toString();
    }

    public static String formatOne(final String template, final long value) {
        return formatTemplate(template, new String[]{Long.toString(value)});
    }

    public static String formatTimeTemplate(final String template, final long value) {
        // Supplies value as [0] and the constant 60000 as [1].
        return formatTemplate(template, new String[]{Long.toString(value), Long.toString(60000L)});
    }

    public static String formatCount(long count) {
        final String[] units = new String[]{"", " tys.", " mln", " mld", " bln"};
        int unit = 0;
        // Divides by 1000 while the division is exact, at most four times, and picks the matching
        // suffix. For example, 3000000 gives "3 mln", 2500000 stops at "2500 tys." and 2500 stays
        // "2500"; zero stays "0".
        while (unit < 4) {
            if (count == 0L || count / 1000L * 1000L != count) {
                break;
            }
            count /= 1000L;
            ++unit;
        }
        return new StringBuffer().append(Long.toString(count)).append(units[unit]).toString();
    }

    public static Image loadImageOrNull(final String name) {
        Image image;
        try {
            // Running out of memory while loading yields null, the same as a missing image.
            image = GameMidlet.tryLoadImage(name);
        } catch (OutOfMemoryError outOfMemoryError) {
            image = null;
        }
        return image;
    }

    public static void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // rational approximation of atan on a reduced range
    private static double atanSeries(final double n) {
        final double n2;
        return (((((n2 = n * n) * 16.15364129822302 + 268.42548195503974) * n2 + 1153.029351540485) * n2 + 1780.406316433197) * n2 + 896.7859740366387) / (((((n2 + 58.95697050844462) * n2 + 536.2653740312153) * n2 + 1666.7838148816338) * n2 + 2079.33497444541) * n2 + 896.7859740366387) * n;
    }

    private static double atanReduce(final double n) {
        // The limits are tan(pi/8) and tan(3pi/8). Above the upper one, atan(x) = pi/2 -
        // atan(1/x); between them, atan(x) = pi/4 + atan((x-1)/(x+1)). Either way atanSeries sees
        // an argument no larger than about 0.414.
        if (n < 0.41421356237309503) {
            return atanSeries(n);
        }
        if (n > 2.414213562373095) {
            return 1.5707963267948966 - atanSeries(1.0 / n);
        }
        return 0.7853981633974483 + atanSeries((n - 1.0) / (n + 1.0));
    }

    public static double atan2(final double y, final double x) {
        // When x is negligible beside y (including x == 0), the result is plus or minus pi/2 by
        // the sign of y, so atan2(0,0) gives pi/2. Otherwise the sign of y/x is handled outside
        // atanReduce, and the angle is shifted by pi when x is negative. For example, y=1, x=-1
        // gives atan(-1) = -pi/4, which is not positive, so pi is added for 3pi/4.
        if (y + x == y) {
            if (y >= 0.0) {
                return 1.5707963267948966;
            }
            return -1.5707963267948966;
        } else {
            final double n3;
            final double n4 = ((n3 = y / x) > 0.0) ? atanReduce(n3) : (-atanReduce(-n3));
            if (x < 0.0) {
                if (n4 <= 0.0) {
                    return n4 + 3.141592653589793;
                }
                return n4 - 3.141592653589793;
            } else {
                return n4;
            }
        }
    }

    public final Options options = new Options();

    /**
     * Halves each RGB channel with integer division, so 255 becomes 127. Bits above the red
     * channel, such as alpha, are not carried into the result.
     */
    public static int darkenColor(final int color) {
        return Math.min((color >> 16 & 0xFF) * 50 / 100, 255) << 16 | Math.min((color >> 8 & 0xFF) * 50 / 100, 255) << 8 | Math.min((color & 0xFF) * 50 / 100, 255);
    }
}
