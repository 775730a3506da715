package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.pasjans.M;

/**
 * Builds a picture button from an icon put left of a background image (for example the
 * credits label before the field that shows the number); the text goes right-aligned
 * into the background part.
 */
public final class ButtonBuilder
{
	private final M midlet;
	private final int x;
	private final int y;
	private final String text;
	private final Image icon;
	private final Image image;

	public ButtonBuilder( final M midlet, final int x, final int y, final String text, final Image icon, final Image image )
	{
		this.midlet = midlet;
		this.x = x;
		this.y = y;
		this.text = text;
		this.icon = icon;
		this.image = image;
	}

	public final MenuButton build( final BitmapFont font )
	{
		Image picture = image;
		if ( icon != null )
		{
			final int width = icon.getWidth() + image.getWidth();
			final int height = Math.max( icon.getHeight(), image.getHeight() );
			// joined pixel by pixel, so that what is transparent in the two images stays transparent
			final int[] pixels = new int[ width * height ];
			icon.getRGB( pixels, ( height - icon.getHeight() >> 1 ) * width, width, 0, 0, icon.getWidth(), icon.getHeight() );
			image.getRGB( pixels, ( height - image.getHeight() >> 1 ) * width + icon.getWidth(), width, 0, 0, image.getWidth(), image.getHeight() );
			picture = Image.createRGBImage( pixels, width, height, true );
		}
		final MenuButton button = new MenuButton( midlet, x, y, 0, 0, text, null, null, picture, font, null );
		button.setAlignment( 1 );
		return button;
	}
}
