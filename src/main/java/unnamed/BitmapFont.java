/*
 * Draws text from a single image strip in which glyphs sit side by side, and measures text drawn
 * that way. Glyph widths come from a packed string or, when none is given, a fixed cell width. The
 * constructor turns these widths into each glyph's left edge in the strip. drawText maps each
 * character to a glyph index, clips the canvas to that glyph's cell and draws the whole strip
 * shifted so only that glyph shows. recolor returns a second font that shares the same width table
 * but uses a recoloured image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
   /**
    * When fontWidth is null, every glyph gets charWidth and the glyph count is how many such cells
    * fit across the image.
    */
   private BitmapFont( final Image image, final int[] fontWidth, final int charWidth )
   {
      this.image = image;

      if ( fontWidth != null )
         this.fontWidth = fontWidth;
      else
      {
         this.fontWidth = new int[ image.getWidth() / charWidth ];
         int i;

         for ( i = 0; i < this.fontWidth.length; ++i )
            this.fontWidth[ i ] = charWidth;
      }

      this.charWidth = charWidth;
      imageHeight = image.getHeight();
      fontPosX = new int[ this.fontWidth.length ];
      fontPosX[ 0 ] = 0;

      // fontPosX holds running sums of the widths, so it gives each glyph's left edge in the
      // strip: widths [5,7,4] give positions [0,5,12].
      for ( int i = 0; i < this.fontWidth.length - 1; ++i )
         fontPosX[ i + 1 ] = fontPosX[ i ] + this.fontWidth[ i ];
   }


   // each char holds two byte values; a trailing 0xFF low byte marks an odd count
   private static int[] unpackWidths( final String source )
   {
      if ( null == source )
         return null;

      final int length = source.length();
      final int size = length << 1;
      final int padding = ( source.charAt( length - 1 ) & 255 ) == 255 ? 1 : 0;
      final int[] result = new int[size - padding];

      for ( int i = 0, j = 0; i < length; ++i, j += 2 )
      {
         final char c = source.charAt( i );
         result[ j ] = c >>> 8 & 255;

         // Skips the low byte of the last char when it is only the padding marker.
         if ( j < result.length - 1 )
            result[ j + 1 ] = c & 255;
      }

      return result;
   }


   public BitmapFont( final Image image, final String source, final int charWidth )
   {
      this( image, unpackWidths( source ), charWidth );
   }


   /**
    * The new font reuses the same fontWidth array rather than a copy. It is built from the three
    * components rgbToHsv returns, which are passed to recolorImage.
    */
   public final BitmapFont recolor( final int color )
   {
      final int[] hsv = GameMidlet.rgbToHsv( color );
      return ( new BitmapFont( GameMidlet.recolorImage( image, hsv[ 0 ], hsv[ 1 ], hsv[ 2 ] ), fontWidth, charWidth ) );
   }


   /**
    * Index -1 is a space and advances by the fixed cell width. Unmapped characters return
    * Integer.MIN_VALUE and measure 0.
    */
   public final int getCharWidth( final int c )
   {
      final int i = mapCharIndex( c );

      if ( i == -1 )
         return charWidth;
      else
         return i >= 0 && i < 112 ? fontWidth[ i ] : 0;
   }


   public final int measureWidth( final String text )
   {
      int width = 0;
      final int l = text.length();

      for ( int i = 0; i < l; ++i )
         width += getCharWidth( text.charAt( i ) );

      return width;
   }


   /**
    * Codes below 127 map to c - 33, so '!' is 0, '~' is 93 and space is -1. Eighteen listed code
    * points above 126 map to glyphs 94 to 111. Everything else, including control codes below 32,
    * gives Integer.MIN_VALUE.
    */
   private static int mapCharIndex( final int c )
   {
      if ( c >= 127 )
      {
         switch ( c )
         {
            case 261:
               return 94;

            case 263:
               return 95;

            case 281:
               return 96;

            case 322:
               return 97;

            case 324:
               return 98;

            case 243:
               return 99;

            case 347:
               return 100;

            case 378:
               return 101;

            case 380:
               return 102;

            case 260:
               return 103;

            case 262:
               return 104;

            case 280:
               return 105;

            case 321:
               return 106;

            case 323:
               return 107;

            case 211:
               return 108;

            case 346:
               return 109;

            case 377:
               return 110;

            case 379:
               return 111;

            default:
               return Integer.MIN_VALUE;
         }
      }
      else
      {
         final int idx = c - 33;
         return idx >= -1 && idx < 112 ? idx : Integer.MIN_VALUE;
      }
   }


   /**
    * align 2 centres the text on x, align 1 ends it at x, and any other value starts it at x.
    */
   public final void drawText( final Graphics graphics, final String s, int x, final int y, final int align )
   {
      if ( null == s || 0 == s.length() )
         return;

      final int fontOffset;
      final int l = s.length();
      // The caller's clip is saved so it can be restored after each per-glyph clipRect narrows it.
      cClipX = graphics.getClipX();
      cClipY = graphics.getClipY();
      cClipWidth = graphics.getClipWidth();
      cClipHeight = graphics.getClipHeight();

      if ( 2 == align )
         fontOffset = -( measureWidth( s ) >> 1 );
      else if ( 1 == align )
         fontOffset = -measureWidth( s );
      else
         fontOffset = 0;

      for ( int i = 0; i < l; ++i )
      {
         final int c = mapCharIndex( s.charAt( i ) );

         // Unmapped characters are skipped and add no advance, which matches measureWidth treating
         // them as width 0.
         if ( c < -1 )
            continue;

         if ( -1 == c )
            x += charWidth;
         else
         {
            graphics.clipRect( x + fontOffset, y, fontWidth[ c ], imageHeight );
            // Shifting the strip left by the glyph's position puts that glyph at the pen, and the
            // clip hides its neighbours.
            graphics.drawImage( image, x + fontOffset - fontPosX[ c ], y, Graphics.LEFT | Graphics.TOP );
            x += fontWidth[ c ];
            graphics.setClip( cClipX, cClipY, cClipWidth, cClipHeight );
         }
      }
   }


   /**
    * The height of the strip, used as the line height for every glyph.
    */
   public final int imageHeight;


   private final Image image;
   private int[] fontPosX;
   private final int[] fontWidth;
   private final int charWidth;
   private int cClipX;
   private int cClipY;
   private int cClipWidth;
   private int cClipHeight;
}
