package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One row of a ScrollView: its items side by side, sharing the row's width.
 * originY is the row's place on the screen before scrolling.
 */
public final class WidgetRow {

	int width;

	int height;

	int originY;

	LayoutItem[] items;

	public WidgetRow(int width, LayoutItem[] items) {
		this.width = width;
		this.items = items;
		measure();
	}

	// sizes the items to their share of the row; the row is as high as its highest item
	final void measure() {
		int itemWidth = this.width / this.items.length;
		this.height = 0;
		for (int i = 0; i < this.items.length; i++) {
			this.items[i].measure(itemWidth, -1);
			if (this.items[i].height > this.height) {
				this.height = this.items[i].height;
			}
		}
	}

	final void setFocused(boolean focused) {
		for (int i = 0; i < this.items.length; i++) {
			this.items[i].focused = focused;
		}
	}

	final void paint(Graphics g, int x, int y) {
		int itemWidth = this.width / this.items.length;
		for (int i = 0; i < this.items.length; i++) {
			this.items[i].x = x + i * itemWidth;
			this.items[i].y = y;
			this.items[i].paint(g);
		}
	}

	// drawRGB limited to the clip, as MIDP draws it (MicroEmulator throws for pixels off its image)
	public static void drawPixels(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
		int left = Math.max(x, g.getClipX());
		int top = Math.max(y, g.getClipY());
		int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
		if (right <= left || bottom <= top) {
			return;
		}
		offset += (top - y) * scanlength + (left - x);
		x = left;
		y = top;
		width = right - left;
		height = bottom - top;
		if (alpha) {
			// MicroEmulator's drawRGB drops the alpha; an RGB image keeps it
			int[] tile = new int[width * height];
			for (int row = 0; row < height; row++) {
				System.arraycopy(rgb, offset + row * scanlength, tile, row * width, width);
			}
			g.drawImage(javax.microedition.lcdui.Image.createRGBImage(tile, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		g.drawRGB(rgb, offset, scanlength, x, y, width, height, alpha);
	}
}
