/*
 * Stacks WidgetRows vertically and clips them to the view, shifting them by a scroll offset that
 * is kept between minScroll() and 0. Every setter that changes size, origin, alignment or rows
 * calls layout(), which sums the row heights, sets each row's origin and decides whether a
 * scrollbar is needed. It then clamps the offset, places the two arrow sprites and sizes the thumb
 * in proportion to the visible part. The scrollbar works only while the arrow sprites are loaded:
 * after release() it is skipped in layout, hit tests and paint until reloadSprites() runs. paint()
 * saves and restores the caller's clip around the rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A scrolling list of WidgetRows with a scrollbar on its right: the rows take
 * width x height at viewX/viewY, the scrollbar (the arrow frames 0 and 1 of
 * the scroll sprite, the track and a thumb between them) stands right of it.
 * scrollOffset is 0 at the top and goes down to visibleHeight - contentHeight.
 * In layoutMode 3 the keys scroll the text; in the other modes they move the
 * selected row.
 */
final class ScrollView {
    
    /**
     * Static and shared by every instance: used for the selection frame, the dividers, the track
     * and the thumb.
     */
    static int scrollbarColor = 0x999999;
    
    /**
     * Top-left of the rows area; the scrollbar is placed at viewX + width.
     */
    int viewX, viewY;
    
    int width, height;
    
    /**
     * Width used for hit-testing rows; setSize sets it equal to width.
     */
    int innerWidth;
    
    /**
     * Y of the first row after vertical alignment, before scrolling.
     */
    int contentY;
    
    int visibleHeight;
    
    /**
     * Sum of all row heights, recomputed on each layout().
     */
    int contentHeight;
    
    /**
     * Zero or negative; it is added to each row's originY when painting and hit-testing.
     */
    int scrollOffset;
    
    /**
     * True only when the rows are taller than visibleHeight.
     */
    boolean needsScrollbar;
    
    WidgetRow[] rows;
    
    int selectedIndex;
    
    boolean showDividers;
    
    /**
     * Even when true, the frame and the focus split apply only when there is more than one row.
     */
    boolean showSelection = true;
    
    int layoutMode = 3;
    
    /**
     * Used for the selection frame and the dividers; paint sets the stroke back to SOLID after
     * each row.
     */
    int strokeStyle = Graphics.DOTTED;
    
    Sprite topArrow, bottomArrow;
    
    private Sprite thumbSprite;
    
    /**
     * thumbY and thumbHeight are recomputed by updateThumb from the scroll offset and the track
     * length.
     */
    int thumbY, thumbHeight, thumbOffset;
    
    int lastTouchY;
    
    private int alignment = Graphics.TOP;
    
    /**
     * -1 means not set: applyColors does nothing while textColor is -1.
     */
    private int textColor = -1, unfocusedColor = -1;
    
    private final int spriteId;
    
    /**
     * Sprites are loaded before setSize, so the first layout can already place the arrows.
     */
    ScrollView(int width, int height, int spriteId) {
        this.spriteId = spriteId;
        reloadSprites();
        setSize(width, height);
    }
    
    /**
     * Two separate sprites come from the same id, so each keeps its own frame and position.
     */
    final void reloadSprites() {
        this.topArrow = CryptoUtil.loadSprite(this.spriteId);
        this.topArrow.setFrame(0);
        this.bottomArrow = CryptoUtil.loadSprite(this.spriteId);
        this.bottomArrow.setFrame(1);
        layout();
    }
    
    /**
     * Optional: without it the thumb is just a filled rectangle, at least 4 px high.
     */
    final void enableThumbSprite() {
        this.thumbSprite = CryptoUtil.loadSprite(this.spriteId);
        this.thumbSprite.setFrame(2);
        layout();
    }
    
    /**
     * After this the scrollbar is neither laid out, hit nor painted until reloadSprites runs.
     */
    final void release() {
        this.topArrow = null;
        this.bottomArrow = null;
        this.thumbSprite = null;
    }
    
    /**
     * Resets innerWidth and visibleHeight to the full size.
     */
    final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.innerWidth = width;
        this.visibleHeight = height;
        layout();
    }
    
    final void setOrigin(int x, int y) {
        this.viewX = x;
        this.viewY = y;
        layout();
    }
    
    final void setAlignment(int alignment) {
        this.alignment = alignment;
        layout();
    }
    
    // colour of the focused and of the other texts
    final void setColors(int textColor, int unfocusedColor) {
        this.textColor = textColor;
        this.unfocusedColor = unfocusedColor;
        applyColors();
    }
    
    /**
     * The selection goes back to the first row; the scroll offset is kept but clamped by layout.
     */
    final void setItems(WidgetRow[] rows) {
        this.rows = rows;
        this.selectedIndex = 0;
        applyColors();
        layout();
    }
    
    final void resetScroll() {
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.thumbOffset = 0;
        layout();
    }
    
    /**
     * Capped at 0; for example, offset -100 scrolled up by 150 gives 0.
     */
    final void scrollUp(int distance) {
        this.scrollOffset = Math.min(0, this.scrollOffset + distance);
        updateThumb();
    }
    
    /**
     * With visibleHeight 200 and contentHeight 500 the floor is -300, so offset -250 scrolled down
     * by 150 stops at -300.
     */
    final void scrollDown(int distance) {
        this.scrollOffset = Math.max(minScroll(), this.scrollOffset - distance);
        updateThumb();
    }
    
    private int minScroll() {
        // 0 when the content fits, so neither scroll method can move the rows then.
        return Math.min(0, this.visibleHeight - this.contentHeight);
    }
    
    private void applyColors() {
        if (this.rows == null || this.textColor == -1) {
            return;
        }
        for (int i = 0; i < this.rows.length; i++) {
            for (int j = 0; j < this.rows[i].items.length; j++) {
                // Only TextBlock items are recoloured: colour id 1 gets the focused colour and id
                // 2 the other one.
                if (this.rows[i].items[j] instanceof TextBlock) {
                    TextBlock block = (TextBlock) this.rows[i].items[j];
                    block.setColorById(this.textColor, 1);
                    block.setColorById(this.unfocusedColor, 2);
                }
            }
        }
    }
    
    // places the rows under each other and the scrollbar right of them
    private void layout() {
        this.contentHeight = 0;
        if (this.rows != null) {
            for (int i = 0; i < this.rows.length; i++) {
                this.contentHeight += this.rows[i].height;
            }
        }
        this.contentY = this.viewY;
        // Alignment matters only when the content is shorter than the view; with visibleHeight
        // 200, contentHeight 120 and VCENTER, rows start at viewY + 40.
        if (this.contentHeight < this.visibleHeight) {
            if ((this.alignment & Graphics.VCENTER) != 0) {
                this.contentY += (this.visibleHeight - this.contentHeight) / 2;
            } else if ((this.alignment & Graphics.BOTTOM) != 0) {
                this.contentY += this.visibleHeight - this.contentHeight;
            }
        }
        int y = this.contentY;
        if (this.rows != null) {
            for (int i = 0; i < this.rows.length; i++) {
                // originY is absolute and unscrolled; scrollOffset is added only when drawing and
                // hit-testing.
                this.rows[i].originY = y;
                y += this.rows[i].height;
            }
        }
        this.needsScrollbar = this.contentHeight > this.visibleHeight;
        // Keeps the offset valid when content shrinks: a new floor of -50 pulls an offset of -120
        // back to -50.
        this.scrollOffset = Math.max(minScroll(), this.scrollOffset);
        if (this.topArrow != null) {
            int barX = this.viewX + this.width;
            this.topArrow.setPosition(barX, this.viewY);
            this.bottomArrow.setPosition(barX, this.viewY + this.height
                    - this.bottomArrow.getHeight());
        }
        updateThumb();
    }
    
    private int trackTop() {
        return this.topArrow.getY() + this.topArrow.getHeight();
    }
    
    private void updateThumb() {
        // needsScrollbar guarantees contentHeight > visibleHeight, so the divisor below is
        // positive.
        if (this.topArrow == null || !this.needsScrollbar) {
            return;
        }
        int available = this.bottomArrow.getY() - trackTop();
        // For example, a track of 160 px with visibleHeight 200 and contentHeight 500 gives 160 *
        // 200 / 500 = 64.
        this.thumbHeight = available * this.visibleHeight / this.contentHeight;
        int minHeight = this.thumbSprite != null ? this.thumbSprite.getHeight() : 4;
        // The thumb is never shorter than its sprite (or 4 px), nor taller than the track.
        if (this.thumbHeight < minHeight) {
            this.thumbHeight = Math.min(minHeight, available);
        }
        // Offset -150 over a range of 300 on that 160 px track puts the thumb 150 * (160 - 64) /
        // 300 = 48 px below the track top.
        this.thumbY = Math.abs(this.scrollOffset) * (available - this.thumbHeight)
                / (this.contentHeight - this.visibleHeight) + trackTop();
    }
    
    final void onPointerPressed(int x, int y) {
        if (this.needsScrollbar && this.topArrow != null) {
            if (hits(this.topArrow, x, y)) {
                // The arrows page by three quarters of the view, for example 150 px for a 200 px
                // view.
                scrollUp(3 * this.visibleHeight / 4);
                return;
            }
            if (hits(this.bottomArrow, x, y)) {
                scrollDown(3 * this.visibleHeight / 4);
                return;
            }
        }
        // Only presses inside the rows area select a row; the first row whose scrolled band
        // contains y wins, and a press below the last row leaves the selection as it was.
        if (this.rows != null && x >= this.viewX && x <= this.viewX + this.innerWidth
                && y >= this.viewY && y < this.viewY + this.visibleHeight) {
            for (int i = 0; i < this.rows.length; i++) {
                int top = this.rows[i].originY + this.scrollOffset;
                if (y >= top && y < top + this.rows[i].height) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }
    }
    
    private static boolean hits(Sprite s, int x, int y) {
        return x >= s.getX() && x < s.getX() + s.getWidth()
                && y >= s.getY() && y < s.getY() + s.getHeight();
    }
    
    final void paint(Graphics g) {
        if (this.rows == null) {
            return;
        }
        // The caller's clip is saved so that the scrollbar, which lies outside width, can be drawn
        // after the rows.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(this.viewX, this.viewY, this.width, this.visibleHeight);
        // A single row is never framed and is always drawn focused.
        boolean select = this.showSelection && this.rows.length > 1;
        for (int i = 0; i < this.rows.length; i++) {
            WidgetRow row = this.rows[i];
            int y = row.originY + this.scrollOffset;
            // Rows wholly outside the view are skipped.
            if (y + row.height < this.viewY || y > this.viewY + this.visibleHeight) {
                continue;
            }
            row.setFocused(!select || i == this.selectedIndex);
            row.paint(g, this.viewX, y);
            g.setStrokeStyle(this.strokeStyle);
            if (select && i == this.selectedIndex) {
                g.setColor(scrollbarColor);
                g.drawRect(this.viewX, y, this.width - 1, row.height - 1);
            }
            if (this.showDividers && i < this.rows.length - 1) {
                g.setColor(scrollbarColor);
                g.drawLine(this.viewX, y + row.height - 1, this.viewX + this.width - 1,
                        y + row.height - 1);
            }
            g.setStrokeStyle(Graphics.SOLID);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        
        if (this.needsScrollbar && this.topArrow != null) {
            int barX = this.topArrow.getX();
            int barW = this.topArrow.getWidth();
            g.setColor(scrollbarColor);
            // The track is a 2 px wide outline centred under the arrows, running between them.
            g.drawRect(barX + barW / 2 - 1, trackTop(), 2,
                    this.bottomArrow.getY() - trackTop() - 1);
            // The thumb fills the bar width less 1 px on each side; the sprite, if any, is centred
            // on it vertically.
            g.fillRect(barX + 1, this.thumbY, barW - 2, this.thumbHeight);
            if (this.thumbSprite != null) {
                this.thumbSprite.setPosition(barX, this.thumbY
                        + (this.thumbHeight - this.thumbSprite.getHeight()) / 2);
                this.thumbSprite.paint(g);
            }
            this.topArrow.paint(g);
            this.bottomArrow.paint(g);
        }
    }
    
    /**
     * Breaks text into lines no wider than width: at line feeds, else after the
     * last space that fits, else inside a word. The lines keep their spaces and
     * line feeds, so joined they give the text back.
     */
    static String[] wrapText(String text, int width, Font font) {
        // For example, with "ab cd" where only "ab c" fits: the space sets lastBreak to 3, "d"
        // overflows, and the lines become "ab " and "cd".
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = start;
            int lastBreak = -1;
            while (end < length) {
                char c = text.charAt(end);
                // The line feed stays at the end of its line and ends it.
                if (c == '\n') {
                    lastBreak = -1;
                    end++;
                    break;
                }
                // Spaces never trigger a break, so trailing spaces stay on the line; end > start
                // makes each line at least one character, even when that character alone is wider
                // than width.
                if (c != ' ' && font.substringWidth(text, start, end - start + 1) > width
                        && end > start) {
                    // With no space in this line the break falls inside the word, and the
                    // overflowing character starts the next line.
                    if (lastBreak > start) {
                        end = lastBreak;
                    }
                    break;
                }
                end++;
                if (c == ' ') {
                    lastBreak = end;
                }
            }
            lines.addElement(text.substring(start, end));
            start = end;
        }
        // Empty text still gives one empty line.
        if (lines.isEmpty()) {
            lines.addElement("");
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
