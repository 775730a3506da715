package unnamed;

import java.util.Vector;

/**
 * A text broken into lines of at most the given width (at spaces, and at '\n'),
 * drawn with a BitmapFont; its height is the height of all its lines.
 */
public final class TextItem extends GameScreenBase
{
	private final BitmapFont font;
	private final String[] lines;

	public TextItem( final GameCanvasView view, final int x, final int y, final int width, final String text, final BitmapFont font )
	{
		super( view, x, y, width, 0 );
		this.font = font;
		this.lines = wrap( text == null ? "" : text, font, width );
		this.height = lines.length * font.imageHeight;
	}

	private static String[] wrap( final String text, final BitmapFont font, final int width )
	{
		final Vector result = new Vector();
		int start = 0;
		final int length = text.length();
		while ( start <= length )
		{
			int end = text.indexOf( '\n', start );
			if ( end == -1 )
				end = length;
			String paragraph = text.substring( start, end );
			// break the paragraph at the last space that still fits
			while ( font.measureWidth( paragraph ) > width )
			{
				int cut = paragraph.length();
				while ( cut > 0 && font.measureWidth( paragraph.substring( 0, cut ) ) > width )
					cut = paragraph.lastIndexOf( ' ', cut - 1 );
				if ( cut <= 0 )
				{
					// one word wider than the line: cut it where it stops fitting
					cut = 1;
					while ( cut < paragraph.length() && font.measureWidth( paragraph.substring( 0, cut + 1 ) ) <= width )
						++cut;
					result.addElement( paragraph.substring( 0, cut ) );
					paragraph = paragraph.substring( cut );
				}
				else
				{
					result.addElement( paragraph.substring( 0, cut ) );
					paragraph = paragraph.substring( cut + 1 );
				}
			}
			result.addElement( paragraph );
			start = end + 1;
		}
		final String[] array = new String[ result.size() ];
		result.copyInto( array );
		return array;
	}

	public final boolean paint()
	{
		if ( visible )
		{
			for ( int i = 0, top = 0; i < lines.length; ++i, top += font.imageHeight )
				font.drawText( graphics, lines[ i ], 0, top, 0 );
		}
		return false;
	}
}
