package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetRow {

	public static void drawPixels(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
		g.drawRGB(rgb, offset, scanlength, x, y, width, height, alpha);
	}
}
