package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget of a WidgetRow: its box (x, y, width, height), its anchor
 * (Graphics anchor bits) and whether it has the focus.
 */
public abstract class LayoutItem {
    
    int x;
    
    int y;
    
    int width;
    
    int height;
    
    int alignment = Graphics.TOP | Graphics.LEFT;
    
    boolean focused;
    
    public void layout(int alignment) {
        this.alignment = alignment;
    }
    
    // a negative size keeps the current one
    public void measure(int width, int height) {
        if (width >= 0) {
            this.width = width;
        }
        if (height >= 0) {
            this.height = height;
        }
    }
    
    public abstract void paint(Graphics g);
}
