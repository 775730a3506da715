/*
 * Shows a string as a wrapped block of lines clipped to its layout cell. measure lets the
 * superclass size the cell, re-wraps the text with ScrollView.wrapText when the width changed, the
 * height shrank or the text overflows one line, grows the height to fit, then calls layout. layout
 * turns alignment bits into the inset of the first line, from which paint draws each line in the
 * focused or unfocused colour.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock extends LayoutItem {
    
    private String[] lines;
    
    private Font font;
    
    private int lineSpacing;
    
    private int textColor = 0xff000000;
    
    private int unfocusedColor = 0xff666666;
    
    private int offsetY;
    
    private int offsetX;
    
    public TextBlock(String text, Font font) {
        this.lines = new String[] { text };
        this.font = font;
        this.lineSpacing = 1;
    }
    
    public final void paint(Graphics g) {
        
        // The caller's clip is saved and restored at the end, so the clip to this item's bounds
        // does not carry into later painting.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(this.x, this.y, this.width, this.height);
        
        int originX = this.x + this.offsetX;
        int originY = this.y + this.offsetY;
        for (int i = 0; i < this.lines.length; i++) {
            if (this.focused) {
                g.setColor(this.textColor);
            } else {
                g.setColor(this.unfocusedColor);
            }
            g.setFont(this.font);
            // keep the horizontal anchor bits, always anchor at the top
            g.drawString(this.lines[i].trim(), originX, originY, this.alignment & 0xd | 0x10);
            originY += this.font.getHeight() + this.lineSpacing;
        }
        
        g.setClip(clipX, clipY, clipW, clipH);
    }
    
    public final void layout(int alignment) {
        super.layout(alignment);
        // The default inset is 1 px; bit 1 centres x, bit 8 right-aligns at width - 1, bit 2
        // centres the lines vertically and bit 0x40 ends them at height - 1.
        this.offsetX = this.offsetY = 1;
        if ((this.alignment & 1) != 0) {
            this.offsetX = this.width >> 1;
        } else if ((this.alignment & 8) != 0) {
            this.offsetX = this.width - 1;
        }
        if ((this.alignment & 2) != 0) {
            int totalH = this.lines.length
                    * (this.font.getHeight() + this.lineSpacing);
            // With height 41 and 3 lines of a 12 px font the lines take 39 px, so offsetY is 1.
            this.offsetY = (this.height - totalH) >> 1;
        } else if ((this.alignment & 0x40) != 0) {
            this.offsetY = this.height - 1
                    - this.lines.length
                    * (this.font.getHeight() + this.lineSpacing);
        }
    }
    
    public final void measure(int parentW, int parentH) {
        int oldW = this.width;
        int oldH = this.height;
        super.measure(parentW, parentH);
        
        String joined = joinLines(this.lines);
        if (oldW != this.width || oldH > this.height
                || this.font.stringWidth(joined) >= this.width) {
            this.lines = ScrollView.wrapText(joined, this.width, this.font);
            
            // 3 lines of a 12 px font need 3 * 13 = 39 px; if the height before measuring was
            // smaller, the superclass is asked for 41, one pixel of padding above and below.
            int requiredH = this.lines.length
                    * (this.font.getHeight() + this.lineSpacing);
            if (oldH < requiredH) {
                int padding = 1;
                super.measure(-1, requiredH + padding + padding);
            }
        }
        
        // Runs on every measure so the offsets follow the final size.
        layout(this.alignment);
    }
    
    /**
     * colorId 1 sets the focused colour, 2 the unfocused one; 0 and other ids change nothing.
     */
    public final void setColorById(int color, int colorId) {
        switch (colorId) {
        case 2:
            this.unfocusedColor = color;
            break;
        case 1:
            this.textColor = color;
            break;
        case 0:
        default:
            break;
        }
    }
    
    /**
     * Joins the lines with no separator between them.
     */
    private static String joinLines(String[] arr) {
        StringBuffer buf = new StringBuffer("");
        for (int i = 0; i < arr.length; i++) {
            buf.append(arr[i]);
        }
        return buf.toString();
    }
    
    public final String toString() {
        return joinLines(this.lines);
    }
}
