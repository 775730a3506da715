/*
 * Drives the screens of a MIDlet from one shared controller that holds a two-level position: a
 * major state and a sub-state. The navigator moves the controller between positions through
 * goToState and writes its private fields through the static accessors below. paint and handleKey
 * both branch on that pair to draw and steer the article view, a loading animation or a settings
 * form. Pointer presses are turned into the same key codes that handleKey reads, and drags either
 * flip pages or move a scrollbar. The static progress counter is shared by the loading animation
 * and prepareStateChange, and the screen size is read again before most moves to a new state.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class MainController {

    static long sessionStart;
    /**
     * Maps numeric language ids, stored as strings from "1" upward, to short codes; the order of
     * the put calls does not matter to a Hashtable.
     */
    static final Hashtable languages;

    /**
     * Major state: 2, 3 and 4 show the article view, 10 shows the loading animation, and any other
     * value paints a blank white screen.
     */
    private int state;
    /**
     * Sub-state within the major state; paint and handleKey only act on the values listed in their
     * switches, and ignore the rest.
     */
    private int subState;

    /**
     * These four positions are only stored and read through the static accessors;
     * readSettingsFromStore uses targetState while the controller is in state 10.
     */
    private int previousStep;
    private int targetStep;
    private int targetState;
    private int previousState;
    private MIDlet midlet;
    private ResponseCallback callback;
    private int languageId;

    /**
     * ProgressListener objects registered through addObserver; other classes reach them through
     * getObservers.
     */
    private Vector observers;

    /**
     * Single instance created lazily by getInstance; paint and requestUpdate read it directly.
     */
    private static MainController instance;

    /**
     * Receives every goToState call and is the command listener of the settings form.
     */
    AppController2 navigator;
    private ArticleView articleView;

    /**
     * Size of the current Displayable, filled by updateScreenSize; paint uses it to clear and
     * centre the animation.
     */
    int screenWidth;
    int screenHeight;

    /**
     * True from construction until clearFirstRun; startGame and the confirm handlers give it
     * priority over the other flags.
     */
    private boolean firstRun;
    /**
     * Value 101 makes the confirm action open the settings form instead of moving on;
     * readSettingsFromStore goes to sub-state 33 for any value above zero.
     */
    private int errorCode;

    /**
     * Shown percentage of the loading animation, kept between 0 and 99 by paint and set back to 0
     * by prepareStateChange.
     */
    protected static int progress;

    /**
     * Screen that was current before the settings form replaced it, kept so that it can be shown
     * again.
     */
    private Displayable previousScreen;

    private AppController gameData;
    private NewsLoader loader;

    /**
     * Start angles in degrees of the three animated rings, staggered so that the rings do not line
     * up on the first frame.
     */
    private int angle1 = 0;
    private int angle2 = 50;
    private int angle3 = 80;

    /**
     * Created again by each selectItem call, holding the chosen item's name under "VG" and its
     * code under "VQ".
     */
    private Hashtable settings;
    private Form settingsForm;
    private RecordSlots settingsStore;
    private MenuItem selectedItem;
    /**
     * Set by markUpdated; startGame and key 70 in sub-state 22 then prefer sub-state 23 over 21
     * and 32.
     */
    private boolean updated;
    private boolean defaultsLoaded;
    /**
     * True when startGame runs after the first run has ended; it stops the confirm handlers from
     * going back to state 1.
     */
    private boolean interrupted;
    /**
     * Set when paint runs in state 2 and cleared by startGame, so it shows whether a frame was
     * drawn since the last start.
     */
    private boolean drawing;
    private long lastUpdate;
    private boolean updatedBefore;

    static {
        // Keys are strings, so lookups have to use String.valueOf of an id rather than an Integer.
        languages = new Hashtable();
        MainController.languages.put("1", "en");
        MainController.languages.put("2", "de");
        MainController.languages.put("3", "it");
        MainController.languages.put("4", "es");
        MainController.languages.put("5", "ar");
        MainController.languages.put("6", "fr");
        MainController.languages.put("7", "nl");
        MainController.languages.put("8", "pt");
        MainController.languages.put("9", "vi");
        MainController.languages.put("10", "id");
        MainController.languages.put("11", "ms");
        MainController.languages.put("12", "th");
        MainController.languages.put("13", "ru");
        MainController.languages.put("14", "pl");
        MainController.languages.put("15", "tr");
        MainController.languages.put("16", "ces");
        MainController.languages.put("17", "br");
        MainController.languages.put("19", "cs");
        MainController.languages.put("18", "ct");

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        progress = 0;
    }

    /**
     * Only getInstance calls this. It blocks in updateScreenSize until the MIDlet has a current
     * screen, and only then creates the navigator.
     */
    private MainController(MIDlet app) {
        firstRun = true;
        midlet = app;
        // Language id 1 is the first key in the languages table.
        languageId = 1;
        observers = new Vector();
        screenWidth = 0;
        screenHeight = 0;
        updateScreenSize();
        // The navigator receives this controller, so it has to be created after the fields it may
        // read are set.
        navigator = new AppController2(this);
    }

    /**
     * Reads the screen size from whichever Displayable is current, so the value follows the screen
     * that is shown at the time of the call.
     */
    private void updateScreenSize() {
        Displayable display;
        // setCurrent takes effect later: wait until the game's screen is shown
        while ((display = Display.getDisplay(midlet).getCurrent()) == null) {
            Thread.yield();
        }
        // Each call overwrites both values, so a rotation or a change of screen is picked up on
        // the next state change.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }

    /**
     * Returns a size class from 0 to 3 by scanning the thresholds from the largest down and taking
     * the first one reached. Portrait screens are rated by height and all others, squares
     * included, by width. For example, 240x320 is portrait and 320 ≥ 300 gives 2, while 320x240 is
     * rated by width and 320 ≥ 300 gives 1. Any size below the smallest threshold gives 0.
     */
    static int getSizeClass(int width, int height) {
        if (height > width) {
            int[] thresholds = {160, 200, 300, 480};
            int i = 3;
            do {
                if (i >= 0) {
                    if (height >= thresholds[i]) {
                        return i;
                    }
                } else {
                    return 0;
                }
            } while (--i >= 0);
            return 0;
        } else {
            int[] thresholds = {200, 300, 450, 600};
            int i = 3;
            do {
                if (i >= 0) {
                    if (width >= thresholds[i]) {
                        return i;
                    }
                } else {
                    return 0;
                }
            } while (--i >= 0);
            return 0;
        }
    }

    /**
     * The first call fixes the MIDlet, and later arguments are ignored. The first call blocks
     * until that MIDlet shows a screen.
     */
    public static MainController getInstance(MIDlet midlet) {
        if (instance == null) {
            instance = new MainController(midlet);
        }
        return instance;
    }

    /**
     * selectItem calls onLoaded on this callback, so it has to be set before any item is selected.
     */
    public final void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public final void addObserver(ProgressListener observer) {
        observers.addElement(observer);
    }

    /**
     * Builds the menu from the price groups of the current kind, keeping only the groups for which
     * the current plan has an entry. Returns null when there is no current plan. gameData itself
     * must already be set by setGameData.
     */
    public final MenuItem[] getSortedItems() {
        if (gameData.currentPlan != null) {
            Enumeration items = gameData.currentKind.priceGroups.elements();
            Vector result = new Vector();
            while (items.hasMoreElements()) {
                PriceGroup entry = (PriceGroup) items.nextElement();
                Element category;
                // Groups without a matching plan entry are dropped, so the result can be shorter
                // than priceGroups, or even empty.
                if ((category = gameData.currentPlan.getEntry(entry.entryId)) != null) {
                    // The rank goes through parseInt and back to a string, which normalises it
                    // (for example "07" becomes "7"); a rank that is not a number throws
                    // NumberFormatException.
                    result.addElement(new MenuItem(
                        entry.name,
                        category.price,
                        String.valueOf(Integer.parseInt(entry.rank))
                    ));
                }
            }
            // The Vector is copied into an array because the sort helper works on MenuItem arrays.
            MenuItem[] items2 = new MenuItem[result.size()];
            for (int k = 0; k < items2.length; k++) {
                items2[k] = (MenuItem) result.elementAt(k);
            }
            // The order comes only from DescendingRankOrder; items that compare as equal keep
            // whatever order the sort leaves them in.
            CryptoUtil.sort(items2, new DescendingRankOrder());
            return items2;
        }
        return null;
    }

    /**
     * Records the chosen item, starts a new settings table for it, moves to state 3 sub-state 25
     * and then notifies the callback.
     */
    public final void selectItem(MenuItem item) {
        // Reads the screen size again before the state change, so that the next screen lays out
        // for the current display.
        updateScreenSize();
        selectedItem = item;
        settings = new Hashtable();
        settings.put("VG", item.name);
        settings.put("VQ", item.code);
        navigator.goToState(3, 25, true);
        ResponseCallback cb = callback;
        // Runs after goToState, so the listener sees the new state.
        cb.onLoaded();
    }

    /**
     * Starts or resumes in state 2 and picks the sub-state by priority: first run gives 29, then
     * updated gives 23, then updatedBefore gives 21, and otherwise 32. A start after the first run
     * ended sets interrupted, which later keeps the confirm handlers from returning to state 1.
     */
    public final void startGame() {
        MainController controller = this;
        // Marks when this start happened; other classes read it through getLastUpdate.
        lastUpdate = System.currentTimeMillis();
        controller.drawing = false;
        if (controller.firstRun) {
            controller.interrupted = false;
            controller.updateScreenSize();
        } else {
            controller.interrupted = true;
            controller.updateScreenSize();
        }
        if (controller.firstRun) {
            controller.navigator.goToState(2, 29, true);
            return;
        }
        if (controller.updated) {
            controller.navigator.goToState(2, 23, true);
            return;
        }
        if (controller.updatedBefore) {
            controller.navigator.goToState(2, 21, true);
            return;
        }
        controller.navigator.goToState(2, 32, true);
    }

    /**
     * Builds a new form each time, with an e-mail field, a password field (each up to 50
     * characters) and one choice that starts out ticked. Only the cancel label depends on whether
     * sub-state 23 was active. The form replaces the current screen, and the controller moves to
     * sub-state 34 while keeping its major state.
     */
    private void showSettingsForm() {
        Display display = Display.getDisplay(midlet);
        Form settingsForm = new Form("");
        // TextField.EMAILADDR only gives the device an input hint; isValidEmail is the check that
        // actually runs on the text.
        TextField field = new TextField(navigator.messages[82], "", 50, TextField.EMAILADDR);
        settingsForm.append(field);
        field = new TextField(navigator.messages[26], "", 50, TextField.PASSWORD);
        settingsForm.append(field);
        // A MULTIPLE group with a single item works as a checkbox, and it is ticked by default.
        ChoiceGroup choice = new ChoiceGroup(null, Choice.MULTIPLE);
        choice.append(navigator.messages[84], null);
        choice.setSelectedIndex(0, true);
        settingsForm.append(choice);
        StringBuffer label = new StringBuffer().append(navigator.messages[83]);
        label.append("/");
        // The OK label joins two messages with "/", so one command covers both actions; the
        // navigator tells them apart.
        Command command = new Command(label.append(navigator.messages[15]).toString(), Command.OK, 0);
        settingsForm.addCommand(command);
        if (subState == 23) {
            command = new Command(navigator.messages[97], Command.CANCEL, 1);
        } else {
            command = new Command(navigator.messages[101], Command.CANCEL, 1);
        }
        settingsForm.addCommand(command);
        // Commands from the form go to the navigator, not to this class.
        settingsForm.setCommandListener(navigator);
        this.settingsForm = settingsForm;
        // Kept before setCurrent so that the screen being replaced can be shown again later
        // through getPreviousScreen.
        previousScreen = display.getCurrent();
        display.setCurrent(settingsForm);
        // The false argument is passed because this method already set the screen itself.
        navigator.goToState(state, 34, false);
    }

    /**
     * Clears the whole screen to white (0xFFFFFF) and then draws what the current state calls for.
     * States other than 2, 3, 4 and 10 stay blank.
     */
    public final void paint(Graphics g) {
        int color = 16777215;
        g.setColor(16777215);
        MainController controller = instance;
        g.fillRect(0, 0, controller.screenWidth, controller.screenHeight);
        switch(state) {
            case 2:
                // Set for every sub-state of state 2, including those that draw nothing.
                drawing = true;
                // Only these sub-states have article content to show; the rest of state 2 stays
                // white.
                switch(subState) {
                    case 21:
                    case 22:
                    case 23:
                    case 32:
                    case 33:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 40:
                        articleView.paint(g);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
            case 4:
                articleView.paint(g);
                return;
            default:
                return;
            case 10:
                // Loading animation: three counter-rotating arcs around a progress percentage
                MainController self = this;
                g.setColor(16777215);
                g.fillRect(0, 0, self.screenWidth, self.screenHeight);
                // The shift binds more loosely than the minus, so this is (width − 100) / 2, the
                // left edge of a 100-pixel box centred on screen; with a width of 240 it is 70.
                // The other three boxes are centred the same way.
                int outerX = self.screenWidth - 100 >> 1;
                int outerY = self.screenHeight - 100 >> 1;
                int middleX = self.screenWidth - 85 >> 1;
                int middleY = self.screenHeight - 85 >> 1;
                int innerX = self.screenWidth - 70 >> 1;
                int innerY = self.screenHeight - 70 >> 1;
                int centerX = self.screenWidth - 60 >> 1;
                int centerY = self.screenHeight - 60 >> 1;
                g.setColor(2, 85, 104);
                // Each ring is two 90-degree arcs placed 180 degrees apart, so it looks like two
                // opposite blades.
                g.fillArc(outerX, outerY, 100, 100, self.angle1, 90);
                g.fillArc(outerX, outerY, 100, 100, self.angle1 + 180, 90);
                g.setColor(2, 203, 253);
                g.fillArc(middleX, middleY, 85, 85, self.angle2, 90);
                g.fillArc(middleX, middleY, 85, 85, self.angle2 + 180, 90);
                g.setColor(255, 145, 13);
                g.fillArc(innerX, innerY, 70, 70, self.angle3, 90);
                g.fillArc(innerX, innerY, 70, 70, self.angle3 + 180, 90);
                g.setColor(color);
                // A white disc of 60 pixels covers the middle of all three rings, which turns the
                // arcs into bands and leaves room for the text.
                g.fillArc(centerX, centerY, 60, 60, 0, 360);
                g.setColor(0);
                Font font = Font.getDefaultFont();
                g.setFont(font);
                g.setStrokeStyle(0);
                // Seeded from the clock on every frame; the counter only goes up when the value is
                // a multiple of five, about one frame in five, and it stops at 99.
                Random random = new Random(System.currentTimeMillis());
                int randomValue = random.nextInt();
                int probe = randomValue % 5;
                if (probe == 0 && progress < 99) {
                    progress++;
                }
                StringBuffer buffer = new StringBuffer().append(progress);
                String progressString = buffer.append(" %").toString();
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, and x is the disc's centre (left
                // edge plus half of 60), so the text is centred on the disc.
                g.drawString(progressString, centerX + 30, centerY + 20, 17);
                // Each frame turns the outer ring one degree forward, the middle ring one degree
                // back and the inner ring two degrees forward, so they turn at different speeds.
                self.angle1++;
                self.angle2--;
                self.angle3 += 2;
                return;
        }
    }

    /**
     * Dispatches a key code by major state and then by sub-state. Codes 66, 67, 69 and 70 are the
     * ones handlePress produces for the previous page, next page, left action and right action,
     * while 64 and 65 are only passed on to the article view. Any code that is not listed does
     * nothing, which includes the -1 from handlePress.
     */
    public final void handleKey(int keyCode) {
        switch(state) {
            default:
                return;
            case 2:
            case 4:
                switch(subState) {
                    // In sub-state 22 only codes 64 and 65 reach the view; the page keys 66 and 67
                    // are ignored here.
                    case 22:
                        switch(keyCode) {
                            case 64:
                            case 65:
                                articleView.handleKey(keyCode);
                                return;
                            case 69:
                                showSettingsForm();
                                return;
                            case 70:
                                // Follows the same priority as startGame without the first-run
                                // check, and only state 2 may jump to 23. In state 4 it goes to 21
                                // or 32 and keeps state 4.
                                if (updated && state == 2) {
                                    navigator.goToState(2, 23, true);
                                    return;
                                }
                                if (updatedBefore) {
                                    navigator.goToState(state, 21, false);
                                    return;
                                } else {
                                    navigator.goToState(state, 32, false);
                                    return;
                                }
                            default:
                                return;
                        }
                    case 23:
                        switch(keyCode) {
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                articleView.handleKey(keyCode);
                                return;
                            case 68:
                            default:
                                return;
                            case 69:
                                // What the left action does depends on the article type: types 0
                                // and 2 open the article's URL, type 1 opens the settings form,
                                // and other types do nothing.
                                switch(articleView.currentArticle.type) {
                                    case 0:
                                    case 2:
                                        // An empty URL is skipped; after the open, control falls
                                        // through to the return under default.
                                        if (!articleView.currentArticle.url.equals("")) {
                                            navigator.openUrl(articleView.currentArticle.url);
                                        }
                                    default:
                                        return;
                                    case 1:
                                        showSettingsForm();
                                        return;
                                }
                            case 70:
                                // The progress display is switched off before leaving for state 1,
                                // sub-state 20.
                                articleView.showingProgress = false;
                                navigator.goToState(1, 20, false);
                                return;
                        }
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 34:
                    default:
                        return;
                    case 32:
                        switch(keyCode) {
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                articleView.handleKey(keyCode);
                                return;
                            case 68:
                            default:
                                return;
                            case 69:
                                return;
                            case 70:
                                // The true flag is passed here, as it is in the other moves to 21
                                // and 23, while most moves to state 1 pass false.
                                navigator.goToState(state, 21, true);
                                return;
                        }
                    case 33:
                        switch(keyCode) {
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                articleView.handleKey(keyCode);
                                return;
                            case 68:
                            default:
                                return;
                            case 69:
                                // Error 101 sends the user back to the settings form. Otherwise,
                                // on an uninterrupted first run with defaults loaded, the user
                                // goes to state 1, sub-state 20; in every other case to sub-state
                                // 23. handleSoftKey makes the same choice.
                                if (errorCode == 101) {
                                    showSettingsForm();
                                    return;
                                }
                                if (firstRun && defaultsLoaded) {
                                    if (!interrupted) {
                                        navigator.goToState(1, 20, false);
                                        return;
                                    }
                                }
                                navigator.goToState(state, 23, true);
                                return;
                        }
                    case 35:
                        switch(keyCode) {
                            case 69:
                                navigator.goToState(state, 34, false);
                                break;
                        }
                        return;
                    case 36:
                    case 37:
                        switch(keyCode) {
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                articleView.handleKey(keyCode);
                                return;
                            case 68:
                            default:
                                return;
                            case 69:
                                // The same choice as in sub-state 33, without the error check.
                                if (defaultsLoaded && firstRun) {
                                    if (!interrupted) {
                                        navigator.goToState(1, 20, false);
                                        return;
                                    }
                                }
                                navigator.goToState(state, 23, true);
                                return;
                        }
                    // In sub-state 38, 69 moves on to 39, while 70 returns to state 1 only from
                    // state 2 under the first-run conditions and otherwise goes to 23.
                    case 38:
                        switch(keyCode) {
                            case 69:
                                navigator.goToState(state, 39, false);
                                return;
                            case 70:
                                if (state == 2 && firstRun && defaultsLoaded && !interrupted) {
                                    navigator.goToState(1, 20, false);
                                    return;
                                }
                                navigator.goToState(state, 23, true);
                                return;
                            default:
                                return;
                        }
                }
            // State 3 is entered from selectItem at sub-state 25; from there, 69 moves on to 26
            // and 70 leaves to state 1.
            case 3:
                switch(subState) {
                    case 25:
                        switch(keyCode) {
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                articleView.handleKey(keyCode);
                                return;
                            case 68:
                            default:
                                return;
                            case 69:
                                navigator.goToState(3, 26, false);
                                return;
                            case 70:
                                articleView.showingProgress = false;
                                navigator.goToState(1, 20, false);
                                return;
                        }
                    default:
                        return;
                    // In sub-states 27 and 28, only scrolling and the left action work, and the
                    // left action always returns to state 1, sub-state 20.
                    case 27:
                    case 28:
                        switch(keyCode) {
                            case 64:
                            case 65:
                                articleView.handleKey(keyCode);
                                return;
                            case 66:
                            case 67:
                            case 68:
                            default:
                                return;
                            case 69:
                                navigator.goToState(1, 20, false);
                                return;
                        }
                }
        }
    }

    /**
     * Does nothing; callers can invoke it without any effect.
     */
    public static void reset() {
    }

    /**
     * In the article states, passes the press to the current scroll view, records where the
     * gesture started, and then turns a press in the bottom bar into a key code for handleKey.
     */
    public final void handlePress(int x, int y) {
        switch(state) {
            case 2:
            case 3:
            case 4:
                ArticleView view = articleView;
                view.currentView.onPointerPressed(x, y);
                view.pressX = x;
                view.pressY = y;
                // dragX holds the scroll offset at press time, and handleDrag measures how far the
                // content has scrolled since then; dragY is reused as the largest such distance
                // seen so far.
                view.dragX = view.currentView.scrollOffset;
                view.dragY = 0;
                // Cleared on each press so that a new gesture may flip one page again.
                view.pointerDown = false;
                if (view.autoAdvance) {
                    view.resetIdleTimer();
                }
                // A press in the bottom bar maps to the soft key or arrow under the pointer
                int currentKey = -1;
                // The bar is the bottom strip, whose height is given by metric 8, plus one pixel.
                if (y >= view.screen.screenHeight - ArticleView.getMetric(8) - 1) {
                    // Each target is the arrow sprite's width with 5 pixels of slack on each side.
                    // Targets are tested in the order 69, 66, 67, 70, so where they overlap the
                    // later one wins. The page arrows only count when there is a page in that
                    // direction.
                    if (view.hasLeftAction() && x >= view.getActionX(69) - 5 && x <= view.getActionX(69) + view.arrowSprite.getWidth() + 5) {
                        currentKey = 69;
                    }
                    if (view.pageIndex > 0 && view.pageCount > 1 && x >= view.getActionX(66) - 5 && x <= view.getActionX(66) + view.arrowSprite.getWidth() + 5) {
                        currentKey = 66;
                    }
                    if (view.pageCount > 1 && view.pageIndex < view.pageCount - 1 && x >= view.getActionX(67) - 5 && x <= view.getActionX(67) + view.arrowSprite.getWidth() + 5) {
                        currentKey = 67;
                    }
                    if (view.hasRightAction() && x >= view.getActionX(70) - 5 && x <= view.getActionX(70) + view.arrowSprite.getWidth() + 5) {
                        currentKey = 70;
                    }
                }
                // Called even when nothing matched; -1 matches no case in handleKey, so it has no
                // effect.
                handleKey(currentKey);
                break;
            default:
                break;
        }
    }

    /**
     * A drag either flips one page, when it swipes while the content has barely scrolled, or moves
     * the scroll view through its scrollbar or content area. Every drag restarts the idle timer.
     */
    public final void handleDrag(int x, int y) {
        switch(state) {
            case 2:
            case 3:
            case 4:
                ArticleView view = articleView;
                int dir = ArticleView.getSwipeDirection(view.pressX, view.pressY, x, y);
                // Keeps the largest scroll distance since the press, so a drag that scrolled and
                // then swiped does not flip a page.
                int delta = Math.abs(view.currentView.scrollOffset - view.dragX);
                if (delta > view.dragY) {
                    view.dragY = delta;
                }
                if (!view.pointerDown) {
                    if (!view.sliding) {
                        // Only positive even directions flip a page, and only while the content
                        // has scrolled less than 6 pixels; direction 2 goes to the previous page
                        // and any other even value to the next page.
                        if (dir > 0 && dir % 2 == 0 && view.dragY < 6) {
                            if (dir == 2) {
                                view.handleKey(66);
                            } else {
                                view.handleKey(67);
                            }
                            // The origin moves to the current point and pointerDown is set, so
                            // each gesture flips at most one page until the next press clears it.
                            view.pressX = x;
                            view.pressY = y;
                            view.pointerDown = true;
                        } else {
                            ScrollView sv = view.currentView;
                            // The scrollbar path applies only when the view needs a scrollbar and
                            // the pointer is over the thumb column or the content area; otherwise
                            // the point is handled as a press.
                            if (sv.needsScrollbar && (x >= sv.viewX && x <= sv.topArrow.getX() + sv.topArrow.getWidth() && y >= sv.thumbY && y <= sv.thumbY + sv.thumbHeight || x >= sv.viewX && x <= sv.viewX + sv.innerWidth && y >= sv.contentY && y <= sv.contentY + sv.visibleHeight)) {
                                // Adds the vertical movement since the last event; a positive
                                // total calls scrollUp and a negative one calls scrollDown, each
                                // one pixel more than the total, and the total is then cleared.
                                sv.thumbOffset += y - sv.lastTouchY;
                                int travelEnd = sv.bottomArrow.getY();
                                int travelStart = sv.topArrow.getY() + sv.topArrow.getHeight();
                                int available = travelEnd - travelStart;
                                if (sv.thumbOffset > 0) {
                                    sv.scrollUp(sv.thumbOffset + 1);
                                    sv.thumbOffset = 0;
                                } else {
                                    if (sv.thumbOffset < 0) {
                                        sv.scrollDown(-sv.thumbOffset + 1);
                                        sv.thumbOffset = 0;
                                    }
                                }
                                // Sets the thumb in proportion to the scroll position. For
                                // example, with a 200-pixel track, a 40-pixel thumb, 400 pixels of
                                // scrollable content and a scroll offset of -100, thumbY is 100 ×
                                // 160 / 400 = 40 pixels below the top of the track.
                                int maxScroll = sv.contentHeight - sv.visibleHeight;
                                sv.thumbY = Math.abs(sv.scrollOffset) * (available - sv.thumbHeight) / maxScroll;
                                sv.thumbY += sv.topArrow.getY() + sv.topArrow.getHeight();
                            } else {
                                sv.onPointerPressed(x, y);
                            }
                            // Saved on both paths so that the next drag measures its movement from
                            // here.
                            sv.lastTouchY = y;
                        }
                    }
                }
                view.resetIdleTimer();
                break;
            default:
                break;
        }
    }

    /**
     * Ends a gesture by clearing the thumb delta, so the next drag starts from zero, and by
     * restarting the idle timer. The result of the swipe check is not used.
     */
    public final void handleRelease(int x, int y) {
        switch(state) {
            case 2:
            case 3:
            case 4:
                ArticleView view = articleView;
                view.currentView.thumbOffset = 0;
                ArticleView.getSwipeDirection(view.pressX, view.pressY, x, y);
                view.resetIdleTimer();
                break;
            default:
                break;
        }
    }

    /**
     * Like the other static accessors below, this lets classes in the package read or write a
     * private field of a given controller; each setter returns the value it stored, so callers can
     * use it inside an expression.
     */
    static int setState(MainController controller, int state) {
        controller.state = state;
        return state;
    }

    static int setSubState(MainController controller, int subState) {
        controller.subState = subState;
        return subState;
    }

    static AppController setGameData(MainController controller, AppController gameData) {
        controller.gameData = gameData;
        return gameData;
    }

    static NewsLoader setLoader(MainController controller, NewsLoader loader) {
        controller.loader = loader;
        return loader;
    }

    static RecordSlots setSettingsStore(MainController controller, RecordSlots settingsStore) {
        controller.settingsStore = settingsStore;
        return settingsStore;
    }

    static RecordSlots getSettingsStore(MainController controller) {
        return controller.settingsStore;
    }

    /**
     * Together with firstRun and interrupted, this flag decides whether a confirm returns to state
     * 1.
     */
    static boolean markDefaultsLoaded(MainController controller) {
        controller.defaultsLoaded = true;
        return true;
    }

    /**
     * When updated is not set, startGame and key 70 then choose sub-state 21 over 32.
     */
    static boolean setUpdatedBefore(MainController controller, boolean updatedBefore) {
        controller.updatedBefore = updatedBefore;
        return updatedBefore;
    }

    static ArticleView setArticleView(MainController controller, ArticleView articleView) {
        controller.articleView = articleView;
        return articleView;
    }

    static NewsLoader getLoader(MainController controller) {
        return controller.loader;
    }

    static int getLanguageId(MainController controller) {
        return controller.languageId;
    }

    static int setErrorCode(MainController controller, int errorCode) {
        controller.errorCode = errorCode;
        return errorCode;
    }

    static AppController getGameData(MainController controller) {
        return controller.gameData;
    }

    static int getState(MainController controller) {
        return controller.state;
    }

    static int getSubState(MainController controller) {
        return controller.subState;
    }

    static AppController2 getNavigator(MainController controller) {
        return controller.navigator;
    }

    static Vector getObservers(MainController controller) {
        return controller.observers;
    }

    static Form getSettingsForm(MainController controller) {
        return controller.settingsForm;
    }

    static MIDlet getMidlet(MainController controller) {
        return controller.midlet;
    }

    static Displayable getPreviousScreen(MainController controller) {
        return controller.previousScreen;
    }

    static boolean isUpdated(MainController controller) {
        return controller.updated;
    }

    static boolean isUpdatedBefore(MainController controller) {
        return controller.updatedBefore;
    }

    static boolean isValidEmail(String email) {
        int atCount = 0;
        int dotCount = 0;
        for (int i = 0; i < email.length(); i++) {
            if ((email.charAt(i) >= 45 && email.charAt(i) <= 57)
                || (email.charAt(i) >= 94 && email.charAt(i) <= 126)
                || (email.charAt(i) >= 63 && email.charAt(i) <= 90)
                || (email.charAt(i) >= 42 && email.charAt(i) <= 43)
                || (email.charAt(i) >= 35 && email.charAt(i) <= 39)
                || (email.charAt(i) == '=')
                || (email.charAt(i) == '!')) {
                // A second '@' fails at once, so atCount never goes above 1.
                if (email.charAt(i) == '@') {
                    if (atCount == 1) {
                        return false;
                    }
                    atCount = 1;
                } else if (atCount == 1 && email.charAt(i) == '.') {
                    dotCount = 1;
                }
            } else {
                return false;
            }
        }
        // Non-short-circuit & on two booleans gives the same result as &&.
        return atCount == 1 & dotCount == 1;
    }

    /**
     * True only for a non-null string of length one or more; both null and "" give false.
     */
    static boolean isNotEmpty(String value) {
        if (value != null && (value == null || value.length() != 0)) {
            return true;
        }
        return false;
    }

    static int getDefaultIndex() {
        return 0;
    }

    static int setTargetState(MainController controller, int targetState) {
        controller.targetState = targetState;
        return targetState;
    }

    static int setPreviousState(MainController controller, int previousState) {
        controller.previousState = previousState;
        return previousState;
    }

    static int setPreviousStep(MainController controller, int previousStep) {
        controller.previousStep = previousStep;
        return previousStep;
    }

    static int setTargetStep(MainController controller, int targetStep) {
        controller.targetStep = targetStep;
        return targetStep;
    }

    static int getPreviousStep(MainController controller) {
        return controller.previousStep;
    }

    static int getPreviousState(MainController controller) {
        return controller.previousState;
    }

    static int getTargetState(MainController controller) {
        return controller.targetState;
    }

    static int getTargetStep(MainController controller) {
        return controller.targetStep;
    }

    static ArticleView getArticleView(MainController controller) {
        return controller.articleView;
    }

    static ResponseCallback getCallback(MainController controller) {
        return controller.callback;
    }

    static boolean isFirstRun(MainController controller) {
        return controller.firstRun;
    }

    /**
     * Once cleared, the first-run branches in startGame and the confirm handlers no longer apply.
     */
    static boolean clearFirstRun(MainController controller) {
        controller.firstRun = false;
        return false;
    }

    static long getLastUpdate(MainController controller) {
        return controller.lastUpdate;
    }

    static boolean isDrawing(MainController controller) {
        return controller.drawing;
    }

    static boolean isDemoMode() {
        return false;
    }

    static MenuItem getSelectedItem(MainController controller) {
        return controller.selectedItem;
    }

    static Displayable setPreviousScreen(MainController controller, Displayable previousScreen) {
        controller.previousScreen = previousScreen;
        return previousScreen;
    }

    static Hashtable getSettings(MainController controller) {
        return controller.settings;
    }

    static Form setSettingsForm(MainController controller, Form settingsForm) {
        controller.settingsForm = settingsForm;
        return settingsForm;
    }

    static int getErrorCode(MainController controller) {
        return controller.errorCode;
    }

    /**
     * The confirm choice shared with sub-state 33 in handleKey: error 101 opens the settings form;
     * an uninterrupted first run with defaults loaded goes to state 1, sub-state 20; in every
     * other case the controller goes to sub-state 23 in its current state.
     */
    static void handleSoftKey(MainController controller) {
        if (controller.errorCode == 101) {
            controller.showSettingsForm();
            return;
        } else if (controller.firstRun && controller.defaultsLoaded && !controller.interrupted) {
            controller.navigator.goToState(1, 20, false);
        } else {
            controller.navigator.goToState(controller.state, 23, true);
            return;
        }
    }

    /**
     * From then on, startGame resumes at sub-state 23.
     */
    static boolean markUpdated(MainController controller) {
        controller.updated = true;
        return true;
    }

    static boolean isDefaultsLoaded(MainController controller) {
        return controller.defaultsLoaded;
    }

    static boolean isInterrupted(MainController controller) {
        return controller.interrupted;
    }

    /** A new state starts its loading animation from 0 % */
    static void prepareStateChange() {
        progress = 0;
    }

    /**
     * The request brought no new settings (no answer, an error code or a
     * short answer): those in the store stay; an error code is shown (33),
     * else the articles kept in the store (23)
     */
    static void readSettingsFromStore(MainController controller) {
        // While the loading animation runs (state 10), the state recorded as the target is resumed
        // instead of state 10 itself.
        int target = controller.state == 10 ? controller.targetState : controller.state;
        if (controller.errorCode > 0) {
            controller.navigator.goToState(target, 33, true);
        } else {
            controller.navigator.goToState(target, 23, true);
        }
    }

    /** The game's screen is drawn anew after the Orbit Play screens */
    static void requestUpdate() {
        // Only a Canvas is repainted; when a Form such as the settings form is current, nothing
        // happens.
        Displayable current = Display.getDisplay(instance.midlet).getCurrent();
        if (current instanceof Canvas) {
            ((Canvas) current).repaint();
        }
    }
}
