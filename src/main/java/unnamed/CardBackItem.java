/*
 * Builds the card-back preview shown inside the store's buy dialog: the constructor sizes the item
 * from the image and font, and paint draws one back, its name and optional price and credits rows.
 * Frame width and height come from the owning CardBackStore, so the strip image must match the
 * owner's frame layout.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class CardBackItem extends GameScreenBase {

	public CardBackItem(final CardBackStore owner, final GameCanvasView view, final int width, final Image image,
		final int backId, final String name, final long price,
		final long credits, final BitmapFont font) {
		super(view, width, image.getHeight());
		this.owner = owner;
		cardBackImage = image;
		this.backId = backId;
		this.font = font;
		this.name = name;
		this.price = price;
		this.credits = credits;
		// Two font lines cover the name and the blank line under it; three more are added when at
		// least one of price or credits is shown (not negative).
		height += (font.imageHeight << 1);
		if (-1 < price || -1 < credits)
			height += 3 * font.imageHeight;
	}

	public final boolean paint() {
		final int centerX = (width >> 1);
		final int labelX = centerX - font.getCharWidth(' ');
		int y;
		
		graphics.drawRegion(cardBackImage, backId * owner.getCardWidth(), 0,
			owner.getCardWidth(), owner.getCardHeight(), 0, x - 5
			+ ((width - owner.getCardWidth()) >> 1), 0, 0x14);
		font.drawText(graphics, name, centerX, y = cardBackImage.getHeight(), 2);
		y += font.imageHeight;

		// A negative price or credits value hides that row, so an owned back shows only its image
		// and name.
		if (-1 < price) {
			font.drawText(graphics, "PRICE:", labelX, y += font.imageHeight, 1);
			font.drawText(graphics, Long.toString(price), centerX, y, 0);
		}

		if (-1 < credits) {
			font.drawText(graphics, "CREDITS:", labelX, y += font.imageHeight, 1);
			font.drawText(graphics, Long.toString(credits), centerX, y, 0);
		}

		return false;
	}

	public final void release() {
		cardBackImage = null;
		font = null;
		super.release();
	}

	private Image cardBackImage;
	private int backId;
	private String name;
	private long price, credits;
	private BitmapFont font;
	private final CardBackStore owner;
}
