/*
 * Renders a paged news reader: logo header, an optional image panel, a scrollable text panel, page
 * dots and action arrows, or a spinning progress indicator instead. showArticle, showMessage and
 * setContent lay text into currentView; when the page number changes they swap the view pairs and
 * start a 250 ms horizontal slide that paint advances from the clock. paint also auto-advances
 * through NewsLoader pages after idle time, which handleKey and resetIdleTimer restart.
 * loadResources must run before paint, since only it creates the sprites paint draws. Sizes and
 * resource ids come from two tables indexed by a static size class.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class ArticleView {
    
    MainController screen;
    
    /**
     * Static, so all instances share it; it picks the row of resourceIds and metrics and is set
     * from the screen size in the constructor.
     */
    private static int themeIndex;
    
    private Sprite logoSprite;
    
    /**
     * -1 means no action; any other value is used directly as the arrowSprite frame when the arrow
     * is painted.
     */
    int leftActionId = -1, rightActionId = -1;
    
    Sprite arrowSprite;
    
    private Sprite pageDotSprite;
    
    private Image currentImage;
    
    /**
     * Horizontal pixel offsets of the incoming and leaving panels during a slide; slideOffset is
     * set back to 0 when the slide ends.
     */
    private int slideOffset, outgoingOffset;
    
    boolean sliding;
    
    private long slideStartTime;
    
    /**
     * currentView and sideView are drawn at slideOffset, previousView and outgoingView at
     * outgoingOffset for the page leaving during a slide; setContent swaps the pairs instead of
     * creating new views.
     */
    ScrollView currentView, sideView, previousView, outgoingView;
    
    private String progressText;
    
    boolean showingProgress;
    
    /**
     * Start angles in degrees of the three spinner rings; paint changes them on every progress
     * frame.
     */
    private int arcAngleA = 0, arcAngleB = 50, arcAngleC = 80;
    
    private Font font;
    
    /**
     * pageCount must stay at least 1, because moving to the next page takes the index modulo it.
     */
    int pageIndex, pageCount;
    
    int pressX, pressY;
    
    private Image outgoingImage;
    
    /**
     * When true, paint turns to the next page after idle time; setContent switches it on and
     * showMessage off.
     */
    boolean autoAdvance;
    
    private long lastInputTime;
    
    /**
     * Set after a first 5 s without input; while set, each further 5 s of idle shows the next
     * page. Input clears it.
     */
    private boolean autoPageArmed;
    
    private int[] optionIds;
    
    private final NewsLoader pageSource;
    
    Article currentArticle;
    
    int dragX, dragY;
    
    boolean pointerDown;
    
    
    /**
     * One row per size class; the column is the getResourceId field: 0 logo sprite, 1 arrow
     * sprite, 2 ScrollView resource, 3 page dot sprite, 4 image for type 2 articles.
     */
    private static final int[][] resourceIds = {
            
            new int[] { 12, 9, 15, 19, 7 },
            
            new int[] { 10, 8, 14, 18, 3 },
            
            new int[] { 6, 4, 13, 17, 1 }, 
            
            new int[] { 5, 2, 11, 16, 0 }, 
    };
    
    /**
     * One row per size class; the column is the getMetric field. By their use, 0 is the side inset
     * of the panels, 7 the top of the content area, 8 the footer height, 9 the page dot bar
     * height, 10 and 11 the dot gap and dot size, 14 the arrow inset.
     */
    private static final int[][] metrics = {
           
            new int[] { 5, 7, 2, 2, 2, 2, 16, 22, 19, 7, 8, 3, 3, 3, 2, 141 },
            
            new int[] { 5, 10, 5, 4, 4, 4, 21, 32, 26, 13, 10, 5, 6, 3, 4, 194 },
            
            new int[] { 10, 15, 6, 6, 5, 5, 25, 43, 34, 15, 10, 5, 11, 5, 5, 286 },
            
            new int[] { 10, 20, 8, 9, 10, 10, 41, 57, 53, 25, 10, 8, 9, 5, 10, 427 },
            
    };
    
    /**
     * The size class is set first because every getResourceId and getMetric call below reads it.
     * The text views start at full screen size and are resized by setContent; the upper panels are
     * the screen width less both side insets wide and getMetric(6) high.
     */
    public ArticleView(MainController screen, NewsLoader pageSource) {
        this.screen = screen;
        
        themeIndex = MainController.getSizeClass(
                this.screen.screenWidth, this.screen.screenHeight);
        this.currentView = new ScrollView(
                this.screen.screenWidth, this.screen.screenHeight,
                getResourceId(2));
        this.currentView.strokeStyle = 0;
        this.currentView.enableThumbSprite();
        this.previousView = new ScrollView(
                this.screen.screenWidth, this.screen.screenHeight,
                getResourceId(2));
        this.previousView.strokeStyle = 0;
        this.previousView.enableThumbSprite();
        // A static field, so this colour is shared by every ScrollView, not only these four.
        ScrollView.scrollbarColor = 0xccdfe3;
        
        this.sideView = new ScrollView(
                this.screen.screenWidth - 2 * getMetric(0),
                getMetric(6), getResourceId(2));
        this.outgoingView = new ScrollView(
                this.screen.screenWidth - 2 * getMetric(0),
                getMetric(6), getResourceId(2));
        
        this.font = Font.getDefaultFont();
        
        this.pageSource = pageSource;
        
    }
    
    /**
     * Draws the image box under the upper panel: a divider, a white box two pixels taller than the
     * image across the inset width, and the image centred in it, all shifted by offset to move
     * with the slide; current picks sideView or outgoingView for the vertical position.
     */
    private void drawImagePanel(Graphics g, Image image, int offset,
            boolean current) {
        
        g.setColor(197, 194, 188);
        
        ScrollView view = current ? ArticleView.this.sideView
                : ArticleView.this.outgoingView;
        
        // Without rows in the upper panel the box starts at getMetric(7) + getMetric(6), the same
        // top setContent uses for its text layout.
        int y = 0;
        if (view.rows != null) {
            y = view.viewY + view.height;
        } else {
            y = getMetric(7) + getMetric(6);
        }
        
        g.drawLine(getMetric(0) + offset, y,
                screen.screenWidth - getMetric(0) + offset, y);
        
        g.setColor(255, 255, 255);
        g.fillRect(getMetric(0) + offset, y + 1,
                screen.screenWidth - (getMetric(0) << 1),
                image.getHeight() + 2);
        // The centre at y + height/2 + 2 puts the image one pixel inside the white box, which
        // starts at y + 1 and is height + 2 tall.
        g.drawImage(image, screen.screenWidth / 2 + offset, y
                + image.getHeight() / 2 + 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    /**
     * Draws the text panel of the incoming page (current) or of the leaving one with its matching
     * view, offset, image and upper panel. Its top is worked out as in setContent: the bottom of
     * the upper panel, plus the image height and 3 when there is an image.
     */
    private void drawTextPanel(Graphics g, boolean current) {
        
        ScrollView view;
        int offset;
        Image image;
        ScrollView imageView;
        
        if (current) {
            view = ArticleView.this.currentView;
            offset = ArticleView.this.slideOffset;
            image = this.currentImage;
            imageView = ArticleView.this.sideView;
        } else {
            view = ArticleView.this.previousView;
            offset = ArticleView.this.outgoingOffset;
            image = this.outgoingImage;
            imageView = ArticleView.this.outgoingView;
        }
        
        int y = 0;
        if (imageView.rows != null) {
            y = imageView.viewY + imageView.height;
        } else {
            y = getMetric(7) + getMetric(6);
        }
        
        if (image != null) {
            y += image.getHeight() + 3;
        }
        
        g.setColor(197, 194, 188);
        g.drawLine(getMetric(0) + offset, y, screen.screenWidth
                - getMetric(0) + offset, y);
        
        g.setColor(255, 255, 255);
        // After setContent, viewY is the panel top + 1 + getMetric(13); subtracting it and adding
        // getMetric(13) back makes the white box end near the page dot divider, whatever the image
        // height.
        int contentHeight = screen.screenHeight - getMetric(8) - 1
                - getMetric(9) - 1;
        g.fillRect(getMetric(0) + offset, y + 1, screen.screenWidth
                - getMetric(0) - getMetric(0), contentHeight - view.viewY
                + getMetric(13));
        
        // Only x moves with the slide; y stays where setContent put it.
        view.setOrigin(getMetric(0) + getMetric(12) + offset, view.viewY);
        view.paint(g);
    }
    
    /**
     * Draws a divider above the dot bar and one dot per page as a centred row; sprite frame 1
     * marks pageIndex, frame 0 the other pages.
     */
    private void drawPageDots(Graphics g) {
        
        int barY = screen.screenHeight - getMetric(8) - 1 - getMetric(9) - 2;
        
        g.setColor(197, 194, 188);
        g.drawLine(getMetric(0), barY, screen.screenWidth - getMetric(0),
                barY);
        
        // The row is pageCount dots plus pageCount - 1 gaps; with the first metrics row (dot 3,
        // gap 8) and 3 pages that is 25 px, so on a 176 px wide screen it starts at x = 75.
        int startX = (screen.screenWidth - (pageCount * getMetric(11) + (pageCount - 1)
                * getMetric(10))) / 2;
        int startY = barY + 1 + (getMetric(9) - getMetric(11)) / 2;
        
        for (int i = 0; i < pageCount; i++) {
            pageDotSprite.setPosition(startX, startY);
            if (i == pageIndex) {
                pageDotSprite.setFrame(1);
            } else {
                pageDotSprite.setFrame(0);
            }
            pageDotSprite.paint(g);
            startX += getMetric(11) + getMetric(10);
        }
    }
    
    /**
     * Draws a whole frame from scratch. The spinner and auto-advance move on only when paint is
     * called, while the slide position is computed from elapsed time.
     */
    public final void paint(Graphics g) {
        
        // The first 5 s of idle only arm auto-advance and the next 5 s flip a page, so the first
        // flip comes about 10 s after the last input and later ones every 5 s.
        if (autoAdvance) {
            if (!autoPageArmed) {
                if (System.currentTimeMillis() - lastInputTime >= 5000) {
                    autoPageArmed = true;
                    lastInputTime = System.currentTimeMillis();
                }
            } else if (System.currentTimeMillis() - lastInputTime >= 5000) {
                lastInputTime = System.currentTimeMillis();
                // Saved and restored around showNextPage so the armed state outlasts the page
                // change and the 5 s rhythm goes on.
                boolean armed = autoPageArmed;
                showNextPage();
                autoPageArmed = armed;
            }
        }
        
        // Background layers in order: white clear, logo, a divider getMetric(3) below the logo,
        // the content fill from getMetric(7) - 1 down to the footer, then the footer line and
        // footer band.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screen.screenWidth, screen.screenHeight);
        
        logoSprite.paint(g);
        int dividerY = logoSprite.getY() + logoSprite.getHeight()
                + getMetric(3);
        g.setColor(255, 145, 13);
        g.drawLine(0, dividerY, screen.screenWidth, dividerY);
        
        g.setColor(231, 237, 239);
        int contentY = getMetric(7) - 1;
        int contentH = screen.screenHeight - getMetric(8) - 1
                - getMetric(7);
        g.fillRect(0, contentY, screen.screenWidth, contentH);
        
        g.setColor(255, 145, 13);
        int footerY = screen.screenHeight - getMetric(8) - 1;
        g.drawLine(0, footerY, screen.screenWidth, footerY);
        g.setColor(246, 239, 229);
        g.fillRect(0, footerY + 1, screen.screenWidth, screen.screenHeight
                - footerY);
        
        // While progress is shown only the background and the spinner are drawn; the method
        // returns before slide, content and arrows.
        if (showingProgress) {
            // Spinner of counter-rotating arcs with a percentage in the middle
            this.arcAngleA++;
            this.arcAngleB--;
            this.arcAngleC += 2;
            
            int w = screen.screenWidth;
            int h = screen.screenHeight;
            // Portrait screens scale by width/240, others by height/320; 240x320 gives 100 px, and
            // the inner rings are 85, 70 and 60 percent of it.
            int outerD = (h > w) ? (100 * w / 240) : (100 * h / 320);
            
            int d1_w = outerD;
            int d1_h = d1_w;
            
            int d2_w = outerD * 85 / 100;
            int d2_h = d2_w;
            
            int d3_w = outerD * 70 / 100;
            int d3_h = d3_w;
            
            int d4_w = outerD * 60 / 100;
            int d4_h = d4_w;
            
            // Subtraction binds tighter than the shift, so each value is (screen size - diameter)
            // / 2, the corner that centres the ring; 240 wide with 100 px gives 70.
            int cx1 = w - d1_w >> 1;
            int cx1_y = h - d1_h >> 1;
            int cx2 = w - d2_w >> 1;
            int cx2_y = h - d2_h >> 1;
            int cx3 = w - d3_w >> 1;
            int cx3_y = h - d3_h >> 1;
            int cx4 = w - d4_w >> 1;
            int cx4_y = h - d4_h >> 1;
            
            g.setColor(2, 85, 104);
            // Each ring is two 90-degree sectors facing each other, at angle and angle + 180.
            g.fillArc(cx1, cx1_y, d1_w, d1_h, this.arcAngleA, 90);
            g.fillArc(cx1, cx1_y, d1_w, d1_h, this.arcAngleA + 180, 90);
            g.setColor(2, 203, 253);
            g.fillArc(cx2, cx2_y, d2_w, d2_h, this.arcAngleB, 90);
            g.fillArc(cx2, cx2_y, d2_w, d2_h, this.arcAngleB + 180, 90);
            g.setColor(255, 145, 13);
            g.fillArc(cx3, cx3_y, d3_w, d3_h, this.arcAngleC, 90);
            g.fillArc(cx3, cx3_y, d3_w, d3_h, this.arcAngleC + 180, 90);
            // A white disc over the innermost 60 percent hides the sector centres, leaving rings,
            // and backs the percentage text.
            g.setColor(16777215);
            g.fillArc(cx4, cx4_y, d4_w, d4_h, 0, 360);
            g.setColor(0);
            g.setFont(this.font);
            
            // The percentage creeps here: on roughly one frame in five, by chance, it rises by
            // one, up to 99; nextInt can be negative, and only a remainder of exactly 0 counts.
            Random rng = new Random(System.currentTimeMillis());
            if (rng.nextInt() % 5 == 0 && MainController.progress < 99) {
                MainController.progress++;
            }
            
            String pct = new StringBuffer().append(MainController.progress)
                    .append("%").toString();
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP; the label goes 4/5 of the outer
            // diameter above screen centre, 80 px for a 100 px spinner.
            g.drawString(pct, cx4 + d4_w / 2, cx4_y + d4_h / 3, 17);
            g.setColor(1, 67, 82);
            g.drawString(this.progressText, screen.screenWidth >> 1,
                    (screen.screenHeight >> 1) - (outerD << 2) / 5, 17);
            
            return;
        }
        
        // The incoming panel crosses the screen width in 250 ms: at width 240 and 125 ms,
        // travelled is 120, so a slide from the left puts slideOffset at -120 and the leaving
        // panel at +120.
        if (sliding) {
            long elapsed = System.currentTimeMillis() - slideStartTime;
            long travelled = screen.screenWidth * elapsed / 250;
            if (slideOffset < 0) {
                slideOffset = (int) (travelled - screen.screenWidth);
                outgoingOffset = slideOffset + screen.screenWidth;
            }
            if (slideOffset > 0) {
                slideOffset = (int) (screen.screenWidth - travelled);
                outgoingOffset = slideOffset - screen.screenWidth;
            }
            // The slide ends once the incoming panel reaches or passes x = 0 from either side, or
            // after 250 ms at most; slideOffset is then forced to exactly 0.
            if ((outgoingOffset < slideOffset && slideOffset <= 0 || slideOffset >= 0
                    && outgoingOffset > slideOffset)
                    || elapsed > 250) {
                sliding = false;
                slideOffset = 0;
            }
        }
        
        g.setColor(1, 67, 82);
        // Upper panels first, then images, then text panels, so later layers cover earlier ones;
        // the leaving copies are drawn only during a slide, and the leaving upper panel uses
        // sideView's y.
        if (sideView.rows != null) {
            sideView.setOrigin(getMetric(0) + slideOffset, sideView.viewY);
            sideView.paint(g);
        }
        if (outgoingView.rows != null && sliding) {
            outgoingView.setOrigin(getMetric(0) + outgoingOffset,
                    sideView.viewY);
            outgoingView.paint(g);
        }
        
        if (currentImage != null) {
            drawImagePanel(g, currentImage, slideOffset, true);
        }
        if (sliding && outgoingImage != null) {
            drawImagePanel(g, outgoingImage, outgoingOffset, false);
        }
        
        if (currentView.rows != null) {
            drawTextPanel(g, true);
            if (sliding) {
                drawTextPanel(g, false);
            }
            drawPageDots(g);
        }
        
        // Both arrows share one sprite, moved and switched to the action's frame for each; 69 and
        // 70 select the left and right slots in getActionX.
        if (!showingProgress && hasLeftAction()) {
            arrowSprite.setPosition(getActionX(69), arrowSprite.getY());
            arrowSprite.setFrame(leftActionId);
            arrowSprite.paint(g);
        }
        if (hasRightAction()) {
            arrowSprite.setPosition(getActionX(70), arrowSprite.getY());
            arrowSprite.setFrame(rightActionId);
            arrowSprite.paint(g);
        }
    }
    
    /**
     * Creates the logo, arrow and page dot sprites for the current size class and reloads all four
     * views' sprites, giving thumb sprites to the two text views only. The arrow's y is fixed here
     * at getMetric(5) above the bottom; paint only changes its x.
     */
    public final void loadResources() {
        logoSprite = CryptoUtil.loadSprite(getResourceId(0));
        this.arrowSprite = CryptoUtil.loadSprite(getResourceId(1));
        this.pageDotSprite = CryptoUtil.loadSprite(getResourceId(3));
        
        this.currentView.reloadSprites();
        this.currentView.enableThumbSprite();
        this.previousView.reloadSprites();
        this.previousView.enableThumbSprite();
        this.sideView.reloadSprites();
        this.outgoingView.reloadSprites();
        
        logoSprite.setPosition(getMetric(0), getMetric(2));
        this.arrowSprite.setPosition(
                getMetric(0),
                screen.screenHeight - getMetric(5)
                        - this.arrowSprite.getHeight());
    }
    
    /**
     * Drops the sprite and image references; loadResources must run again before the next paint,
     * and no image box is drawn until setContent passes a new image.
     */
    public final void releaseResources() {
        logoSprite = null;
        this.arrowSprite = null;
        this.pageDotSprite = null;
        this.currentView.release();
        this.previousView.release();
        this.sideView.release();
        this.outgoingView.release();
        this.currentImage = null;
        this.outgoingImage = null;
    }
    
    /**
     * Field must be 0 to 4, or the array read throws ArrayIndexOutOfBoundsException.
     */
    private static int getResourceId(int field) {
        return resourceIds[themeIndex][field];
    }
    
    /**
     * Field must be 0 to 15, the width of each metrics row.
     */
    static int getMetric(int field) {
        return metrics[themeIndex][field];
    }
    
    /**
     * Stops any slide and returns to a single page 0 without clearing the views, so a following
     * setContent for page 0 does not slide.
     */
    public final void reset() {
        this.sliding = false;
        this.slideOffset = 0;
        this.pageIndex = 0;
        this.pageCount = 1;
    }
    
    /**
     * Builds the page text and image and hands them to setContent, which slides when pageNum
     * differs from the shown page. Type 1 gets entry 92 of screen.navigator.messages on a new
     * line; type 2 shows the getResourceId(4) image instead of its own.
     */
    public final void showArticle(Article article, int pageNum) {
        
        String text = article.text;
        if (article.type == 1) {
            text = new StringBuffer().append(text).append("\n")
                    .append(screen.navigator.messages[92]).toString();
        }
        
        Image image = null;
        if (article.type == 2) {
            image = CryptoUtil.loadImage(getResourceId(4));
        } else {
            image = article.getImage();
        }
        
        setContent(image, new String[] { text }, pageNum);
        this.currentArticle = article;
        this.leftActionId = 3;
    }
    
    /**
     * Wraps after the last page: with 3 pages, page 2 is followed by 0, so auto-advance cycles
     * while key 67 stops at the last page.
     */
    private void showNextPage() {
        int page = (this.pageIndex + 1) % this.pageCount;
        Article article = this.pageSource.getNewsItem(page);
        showArticle(article, page);
    }
    
    /**
     * Shows one message as page 0 with no slide. The actions and autoAdvance are set after
     * setContent, because setContent itself sets 3, 1 and true and would overwrite the caller's
     * values.
     */
    public final void showMessage(String message, int left, int right) {
        
        reset();
        setContent(null, new String[] { message }, 0);
        this.leftActionId = left;
        this.rightActionId = right;
        this.autoAdvance = false;
    }
    
    /**
     * Puts new page content into currentView, sliding when pageNum differs from pageIndex and the
     * view already has rows, so the first page never slides. It sizes the text view to the space
     * below the upper panel and image, lays out one TextBlock row per entry of lines (at least one
     * entry is required), resets the actions to 3 and 1, turns auto-advance on and rebuilds the
     * option list.
     */
    final void setContent(Image image, String[] lines, int pageNum) {
        WidgetRow[] rows;
        
        // The leaving page keeps its views: current becomes previous and side becomes outgoing,
        // while the old previous and outgoing views are reused for the new page.
        if (pageNum != this.pageIndex && this.currentView.rows != null) {
            ScrollView tmp = this.previousView;
            ScrollView tmpRight = this.outgoingView;
            this.sliding = true;
            this.outgoingOffset = this.slideOffset;
            this.outgoingView = this.sideView;
            this.outgoingImage = this.currentImage;
            this.previousView = this.currentView;
            // A step of -1, or a forward jump of more than one page, makes the new page enter from
            // the left at -screenWidth; anything else, such as +1, enters from the right.
            int dir = pageNum - this.pageIndex;
            if (dir == -1 || dir > 1) {
                this.slideOffset = -screen.screenWidth;
            } else {
                this.slideOffset = screen.screenWidth;
            }
            this.slideStartTime = System.currentTimeMillis();
            this.currentView = tmp;
            this.sideView = tmpRight;
        }
        
        this.currentImage = image;
        this.currentView.resetScroll();
        
        // With the first metrics row on a 176x208 screen and no image: innerW = 176 - 10 - 7 - 3 =
        // 156, topY = 38, innerH = 208 - 19 - 7 - 38 - 6 - 2 = 136, and the text origin is (8,
        // 42).
        int innerW = screen.screenWidth - 2 * getMetric(0) - getMetric(1)
                - getMetric(12);
        int topY = getMetric(7) + getMetric(6);
        if (this.currentImage != null) {
            topY += this.currentImage.getHeight() + 3;
        }
        int innerH = screen.screenHeight - getMetric(8) - getMetric(9)
                - topY - 2 * getMetric(13) - 2;
        
        this.currentView.setSize(innerW, innerH);
        
        int textX = getMetric(0) + getMetric(12);
        int textY = topY + 1 + getMetric(13);
        this.currentView.setOrigin(textX, textY);
        
        // One entry becomes one row under the view's current divider and selection settings;
        // several entries get a row each, with dividers shown and selection hidden.
        int len = lines.length;
        if (len < 2) {
            TextBlock block = new TextBlock(lines[0], this.font);
            block.layout(20);
            this.currentView.setItems(new WidgetRow[] { new WidgetRow(
                    this.currentView.width,
                    new LayoutItem[] { block }) });
        } else {
            rows = new WidgetRow[len];
            for (int i = 0; i < len; i++) {
                TextBlock block = new TextBlock(lines[i], this.font);
                block.layout(20);
                rows[i] = new WidgetRow(this.currentView.width,
                        new LayoutItem[] { block });
            }
            this.currentView.setItems(rows);
            this.currentView.showDividers = true;
            this.currentView.showSelection = false;
        }
        
        // 82770 is 0x014352, the same RGB as the 1, 67, 82 that paint uses for text.
        this.currentView.setColors(82770, 82770);
        this.currentView.setAlignment(16);
        
        // Updated only after the slide decision above, which compares against the old index.
        this.pageIndex = pageNum;
        this.leftActionId = 3;
        this.rightActionId = 1;
        this.autoAdvance = true;
        buildOptions();
        lastInputTime = System.currentTimeMillis();
    }
    
    /**
     * Lists the available action ids in a fixed order: right action 70, left action 69, previous
     * page 66 when past the first of several pages, next page 67 when before the last. Page 0 of 3
     * with both actions gives 70, 69, 67.
     */
    private void buildOptions() {
        Vector options = new Vector();
        if (hasRightAction()) {
            options.addElement(new Integer(70));
        }
        if (hasLeftAction()) {
            options.addElement(new Integer(69));
        }
        if (this.currentView.rows != null && this.pageIndex > 0 && pageCount > 1) {
            options.addElement(new Integer(66));
        }
        if (this.currentView.rows != null && pageCount > 1 && pageIndex < pageCount - 1) {
            options.addElement(new Integer(67));
        }
        
        optionIds = new int[options.size()];
        for (int i = 0; i < options.size(); i++) {
            optionIds[i] = ((Integer) options.elementAt(i)).intValue();
        }
    }
    
    final boolean hasLeftAction() {
        return this.leftActionId != -1;
    }
    
    final boolean hasRightAction() {
        return this.rightActionId != -1;
    }
    
    /**
     * Switches paint to the spinner with this label, restarts the shared percentage at 0 and
     * removes the right action; the left action stays.
     */
    public final void setProgressText(String text) {
        MainController.progress = 0;
        showingProgress = true;
        this.progressText = text;
        this.rightActionId = -1;
        buildOptions();
    }
    
    /**
     * Each key first resets the idle timer, so auto-advance again waits about 10 s. Codes 64 and
     * 65 scroll or move the selection up and down in the text view; 66 and 67 change page only
     * when no slide runs and never past the first or last page.
     */
    public final void handleKey(int keyCode) {
        ScrollView view;
        resetIdleTimer();
        switch (keyCode) {
        case 64: 
        case 65: 
            view = this.currentView;
            switch (keyCode) {
            case 64: 
                switch (view.layoutMode) {
                // Layout mode 3 scrolls freely, up by three quarters of the visible height while
                // scrollOffset is below 0, its top position.
                case 3:
                    if (view.scrollOffset < 0) {
                        view.scrollUp(3 * view.visibleHeight / 4);
                    }
                    break;
                default:
                    // Other modes move the selection one row and, when the content overflows,
                    // scroll the new row's centre back to the middle once it passes it.
                    if (view.selectedIndex > 0) {
                        view.selectedIndex--;
                        if (view.contentHeight > view.visibleHeight) {
                            int y = view.rows[view.selectedIndex].originY
                                    + view.scrollOffset;
                            if (y + view.rows[view.selectedIndex].height / 2 - view.contentY < view.visibleHeight / 2) {
                                int dist = view.rows[view.selectedIndex].originY
                                        + view.scrollOffset
                                        - view.contentY
                                        + (view.rows[view.selectedIndex].height - view.visibleHeight)
                                        / 2;
                                // Above the middle dist is negative, so its magnitude is the
                                // scroll distance.
                                view.scrollUp(Math.abs(dist));
                            }
                        }
                    }
                    break;
                }
                break;
            case 65:
                switch (view.layoutMode) {
                case 3:
                    // Scrolling down stops at visibleHeight - contentHeight, where the content
                    // bottom meets the view bottom.
                    if (view.scrollOffset > view.visibleHeight
                            - view.contentHeight) {
                        view.scrollDown(3 * view.visibleHeight / 4);
                    }
                    break;
                default:
                    if (view.selectedIndex < view.rows.length - 1) {
                        view.selectedIndex++;
                        if (view.contentHeight > view.visibleHeight) {
                            int y = view.rows[view.selectedIndex].originY
                                    + view.scrollOffset;
                            if (y + view.rows[view.selectedIndex].height / 2 - view.contentY > view.visibleHeight / 2) {
                                // dist is the row centre's distance below the view middle:
                                // visibleHeight 100 and a 20 px row at 80 px below the content top
                                // give 80 + (20 - 100) / 2 = 40, and scrolling down 40 puts its
                                // centre at 50.
                                int dist = view.rows[view.selectedIndex].originY
                                        + view.scrollOffset
                                        - view.contentY
                                        + (view.rows[view.selectedIndex].height - view.visibleHeight)
                                        / 2;
                                view.scrollDown(dist);
                            }
                        }
                    }
                    break;
                }
                break;
            default:
                break;
            }
            break;
        case 66: 
            if (!this.sliding && this.pageIndex > 0) {
                int page = (this.pageIndex - 1 + this.pageCount)
                        % this.pageCount;
                Article article = this.pageSource.getNewsItem(page);
                showArticle(article, page);
            }
            break;
        case 67: 
            if (!this.sliding && this.pageIndex < this.pageCount - 1) {
                showNextPage();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Disarms auto-advance and restarts the idle clock, so the next automatic page comes only
     * after two more 5 s periods.
     */
    final void resetIdleTimer() {
        if (this.autoPageArmed) {
            this.autoPageArmed = false;
        }
        lastInputTime = System.currentTimeMillis();
    }
    
    // Returns 0 for a tap, otherwise 1 = up, 2 = right, 3 = down, 4 = left
    static int getSwipeDirection(int startX, int startY, int endX, int endY) {
        // A move over 5 px on either axis is a swipe. It is horizontal when |dy| is under 3/5 of
        // |dx|: dx 10, dy 4 gives 4 < 6, so 2, or 4 for dx -10; dx 3, dy 10 is vertical and gives
        // 3 because dy is positive.
        int dx = endX - startX;
        int dy = endY - startY;
        int direction = 0;
        
        if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
            direction = 1;
            
            if (Math.abs(dy) < Math.abs(dx) * 3 / 5) {
                direction++;
                if (dx < 0) {
                    direction += 2;
                }
            } else if (dy > 0) {
                direction += 2;
            }
        }
        
        return direction;
    }
    
    /**
     * Arrow slots are measured from the screen edges: 69 at getMetric(14) from the left, 66 two
     * arrow widths further in, 70 right-aligned getMetric(14) from the right edge, 67 two arrow
     * widths left of 70. Any other id gives -1.
     */
    final int getActionX(int actionId) {
        int x = -1;
        switch (actionId) {
        case 67:
            x = screen.screenWidth - 2 * this.arrowSprite.getWidth()
                    - getMetric(14) - this.arrowSprite.getWidth();
            break;
        case 70:
            x = screen.screenWidth - getMetric(14)
                    - this.arrowSprite.getWidth();
            break;
        case 66:
            x = getMetric(14) + 2 * this.arrowSprite.getWidth();
            break;
        case 69:
            x = getMetric(14);
            break;
        }
        return x;
    }
}
