/*
 * Draws a button either as a filled, bordered box with text or from an image, and tracks presses
 * through the bit flags of FlaggedWidget. The constructors fix the size from the image or the
 * text, and setAlignment then places the text. paint picks a look from the state bits: inactive or
 * pressed image buttons use a darkened copy made once, focused ones a brightened copy, and with
 * bit 512 plus the midlet's menu images the box is cut from those images instead of filled.
 * Pointer handling sets focus and press on touch and reports a click only on a release inside.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.pasjans.M;

public class MenuButton extends FlaggedWidget
{
  public String text;

  protected BitmapFont font;

  protected BitmapFont defaultFont;

  protected Image icon;

  protected Image image;

  protected Image pressedImage;

  /**
   * Darkened (75 %) copy of image, holding the text too when it was drawn in; built on first need
   * and then reused.
   */
  private Image cachedImage;

  /**
   * Brightened (140 %) copy of image, built on the first paint with style 1028.
   */
  private Image brightImage;

  /**
   * When set, drawn instead of the darkened copy while bit 1 is set.
   */
  Image bgImage;

  private Image bgImageAlt;

  private Image panelImage;

  /** A number the button shows (CreditCounter keeps it as the text). */
  public long value;

  public int textX;

  public int textY;

  protected int textOffsetX;

  protected int textOffsetY;

  protected int alignment;

  /**
   * Optional owning screen; its position is added when the background is cut from pressedImage in
   * screen coordinates.
   */
  private ButtonScreen parent;

  public MenuButton( final M midlet, final int x, final int y, final int width, final String text )
  {
    this( midlet, x, y, width, 34, text, null, null, null, null, null );
  }

  public MenuButton( final M midlet, final int x, final Image image )
  {
    // Image buttons sit at y 368 and take their size from the image, since the main constructor
    // overrides width and height then.
    this( midlet, x, 368, 0, 0, null, null, null, image, null, null );
  }

  public MenuButton( final M midlet, final int x, final int y, final Image pressedImage, final Image image )
  {
    this( midlet, x, y, 0, 0, null, pressedImage, null, image, null, null );
  }

  public MenuButton( final M midlet, final int x, final int y, final int width, final int height, final String text, final Image pressedImage, final Image icon, final Image image, final BitmapFont font, final ButtonScreen parent )
  {
    super( midlet, x, y, width, height );
    this.parent = parent;
    this.text = text;
    this.image = image;
    this.icon = icon;
    this.pressedImage = pressedImage;
    bgImageAlt = midlet.menuImage1;
    this.panelImage = midlet.menuImage2;
    if ( ( null != bgImageAlt && hasFlag( 512 ) ) )
      this.width = Math.min( width, bgImageAlt.getWidth() );
    this.defaultFont = this.font = ( font == null ? midlet.getFontNormal() : font );
    if ( image != null )
    {
      // Image buttons draw no box, and their size follows the image.
      setNoBorder( true );
      this.width = image.getWidth();
      this.height = image.getHeight();
    }
    else
    {
      if ( width <= 0 )
      {
        // Text width plus 26 px of padding, made even: text 51 px gives 77, raised to 78.
        this.width = this.font.measureWidth( text ) + 20 + 6;
        if ( ( this.width & 0x1 ) == 0x1 )
          ++this.width;
      }
      if ( height <= 0 )
        this.height = this.font.imageHeight + 2 + 6;
    }
    setAlignment( 2 );
  }

  public void dispose()
  {
    this.text = null;
    this.font = ( this.defaultFont = null );
    this.bgImage = null;
    this.brightImage = ( this.cachedImage = null );
    this.icon = null;
    this.pressedImage = ( this.image = null );
    this.panelImage = ( this.bgImageAlt = null );
    super.dispose();
  }

  public final MenuButton setAlignment( final int alignment_ )
  {
    alignment = alignment_;
    // The shift applies after the subtraction: height 34 with a 16 px font gives 9, centring the
    // text vertically.
    textOffsetY = height - defaultFont.imageHeight >> 1;
    textY = 0;
    if ( text != null && font != null )
      textY = 1 - font.imageHeight;
    else if ( icon != null )
      textY = -icon.getHeight();
    switch ( alignment_ )
    {
      // Alignment 1 puts the text anchor 5 px from the right edge, 2 at the centre, anything else
      // 5 px from the left; textX moves left by all or half the icon width.
      case 1:
        textX = textOffsetX = width - 5;
        if ( icon != null )
          textX -= icon.getWidth();
        break;
      case 2:
        textX = textOffsetX = width >> 1;
        if ( icon != null )
          textX -= icon.getWidth() >> 1;
        break;
      default:
        textOffsetX = 5;
        textX = 5;
        break;
    }
    return this;
  }

  public final void nudge()
  {
    ++textOffsetY;
  }

  public final MenuButton setNoBorder( final boolean on )
  {
    setFlag( 32, on );
    return this;
  }

  public boolean paint()
  {
    // Bit 256 skips all drawing while still returning true.
    if ( hasFlag( 256 ) )
      return true;
    int textDX = 0;
    int textDY = 0;
    if ( image == null )
    {
      final boolean altBorder = null != bgImageAlt && hasFlag( 512 );
      if ( !hasFlag( 32 ) )
      {
        // A black shadow 2 px down and right, skipped with bit 64 or the image border.
        if ( !hasFlag( 64 ) && !altBorder )
        {
          graphics.setColor( 0 );
          if ( isPressed() )
            graphics.fillRect( textDX + 2, textDY + 2, width, height );
          else
            graphics.fillRect( 2, 2, width, height );
        }
        int fc;
        // Fill color: darker when pressed or when getStyle is exactly 1028 (bits 4 and 1024, not
        // 16), and a lighter brown when inactive.
        if ( isActive() )
        {
          if ( isPressed() )
            fc = 0x301810;
          else
            fc = ( getStyle() == 1028 ) ? 0x301810 : 0x402018;
        }
        else
          fc = 0x703810;
        int bc;
        if ( altBorder )
        {
          boolean drawn = false;
          final int bgImageWidth = bgImageAlt.getWidth();
          // With bit 1024 the background behind the button is first copied back from pressedImage
          // at the button's screen position, then a focused button draws the panel image over it.
          if ( hasFlag( 1024 ) )
          {
            if ( pressedImage != null )
            {
              int x = this.x;
              int y = this.y;
              if ( parent != null )
              {
                x += parent.x;
                y += parent.y;
              }
              graphics.drawRegion( pressedImage, x, y, width, height, 0, 0, 0, 20 );
            }
            if ( isFocused() )
            {
              // The source x centres the button in the wider image: image 208 px and button 200 px
              // gives 4.
              graphics.drawRegion( panelImage, bgImageWidth - width >> 1, 0, width, height, 0, 0, 0, 0x14 );
              drawn = true;
            }
          }
          if ( !drawn )
          {
            if ( isPressed() )
            {
              // Pressed content shifts 1 px right and down, and the panel is drawn at that offset.
              ++textDX;
              ++textDY;
              if ( width <= bgImageWidth )
                graphics.drawRegion( panelImage, bgImageWidth - width >> 1, 0, width, height, 0, 1, 1, 0x14 );
            }
            else if ( width <= bgImageWidth )
              graphics.drawRegion( bgImageAlt, bgImageWidth - width >> 1, 0, width, height, 0, 0, 0, 0x14 );
          }
          bc = 0x666666;
        }
        else
        {
          if ( isPressed() )
          {
            ++textDX;
            ++textDY;
          }
          graphics.setColor( fc );
          graphics.fillRect( textDX + 1, textDY + 1, width - 2, height - 2 );
          if ( isActive() )
          {
            if ( isPressed() )
              bc = 0x402018;
            else
              bc = hasFlag( 1028 ) ? 0x402018 : 0x503028;
          }
          else
            bc = 0x503028;
        }
        // Orientation 3 draws a raised edge, 1 a sunken one for a press.
        drawBorder( graphics, textDX, textDY, width, height, bc, isPressed() ? 1 : 3 );
      }
    }
    else
    {
      if ( pressedImage != null )
      {
        int x = this.x;
        int y = this.y;
        if ( parent != null )
        {
          x += parent.x;
          y += parent.y;
        }
        int w = width;
        int h = height;
        // The copy is clipped to the 240 by 400 screen: x -10 with width 50 becomes x 0 with width
        // 40.
        if ( x < 0 )
        {
          w += x;
          x = 0;
        }
        if ( y < 0 )
        {
          h += y;
          y = 0;
        }
        if ( 240 < x + w )
          w = 240 - x;
        if ( 400 < y + h )
          h = 400 - y;
        if ( w > 0 && h > 0 )
          graphics.drawRegion( pressedImage, x, y, w, h, 0, 0, 0, 20 );
      }
      // Mask 9 is bit 1 or bit 8, that is inactive or pressed.
      if ( anyFlag( 9 ) )
      {
        if ( bgImage != null && hasFlag( 1 ) )
        {
          graphics.drawImage( bgImage, 0, 0, 20 );
        }
        else
        {
          if ( cachedImage == null )
            if ( text != null && !hasFlag( 2048 ) )
            {
              final Image temp = Image.createImage( image.getWidth(), image.getHeight() );
              final Graphics g = temp.getGraphics();
              g.drawImage( image, 0, 0, 20 );
              font.drawText( g, text, textOffsetX, textOffsetY, alignment );
              // Kept until dispose clears it, so text or image changes after the first darkened
              // paint do not reach it.
              cachedImage = scaleBrightness( temp, 75 );
              System.gc();
            }
            else
              cachedImage = scaleBrightness( image, 75 );
          graphics.drawImage( cachedImage, 0, 0, 20 );
        }
      }
      else if ( getStyle() == 1028 )
      {
        if ( brightImage == null )
          brightImage = scaleBrightness( image, 140 );
        graphics.drawImage( brightImage, 0, 0, 20 );
      }
      else
        graphics.drawImage( image, 0, 0, 20 );
    }
    if ( !hasFlag( 2048 ) && this.text != null )
      if ( cachedImage == null || ( !isPressed() && isActive() ) )
        font.drawText( graphics, this.text, textDX + this.textOffsetX, textDY + this.textOffsetY, this.alignment );
    return true;
  }

  protected static void drawBorder( final Graphics g, final int x, final int y, final int width, final int height, final int color, final int orientation )
  {
    // Orientation 0 fills the whole box with color instead of drawing edges.
    if ( orientation == 0 )
    {
      g.setColor( color );
      g.fillRect( x, y, width, height );
    }
    else
    {
      final int x2 = x + width - 1;
      final int y2 = y + height - 1;
      // Bit 2 selects raised: right and bottom edges take the M.darkenColor value and top and left
      // the plain color; otherwise the two are swapped.
      final boolean raised = 2 == ( orientation & 0x2 );
      int edgeColor;
      if ( raised )
        edgeColor = M.darkenColor( color );
      else
        edgeColor = color;
      g.setColor( edgeColor );
      g.drawLine( x2, y, x2, y2 );
      g.drawLine( x, y2, x2, y2 );
      if ( raised )
        edgeColor = color;
      else
        edgeColor = M.darkenColor( color );
      g.setColor( edgeColor );
      g.drawLine( x, y, x, y2 );
      g.drawLine( x, y, x2, y );
    }
  }

  private static Image scaleBrightness( final Image image, final int percent )
  {
    int width = image.getWidth();
    final int height = image.getHeight();
    int[] elements = new int[ width * height ];
    image.getRGB( elements, 0, width, 0, 0, width, height );
    int color = 0;
    int offset = 0;
    // j only counts rows, while offset holds each row's start index.
    for ( int j = 0, len = height * width; j < len; j += width, offset += width )
      for ( int i = 0; i < width; ++i )
      {
        color = elements[ i + offset ];
        // Each channel is scaled by percent and capped at 255, alpha kept: 200 becomes 150 at 75
        // and 255 at 140.
        color = ( ( Math.min( ( color >> 16 & 0XFF ) * percent / 100, 255 ) << 16 ) | ( Math.min( ( color >> 8 & 0XFF ) * percent / 100, 255 ) << 8 ) | ( Math.min( ( color >> 0 & 0XFF ) * percent / 100, 255 ) << 0 ) | ( color & 0XFF000000 ) );
        elements[ i + offset ] = color;
      }
    final Image scaled = Image.createRGBImage( elements, width, height, true );
    System.gc();
    return scaled;
  }

  public final boolean keyPressed( final int keyType, final int keyCode )
  {
    // A focused, active button answers only key code -5.
    if ( true == super.keyPressed( keyType, keyCode ) && keyCode == -5 )
      return true;
    return false;
  }

  public final boolean handlePointer( final int eventType, final int x, final int y )
  {
    boolean retval = false;
    switch ( eventType )
    {
      case 0:
        if ( isActive() && contains( x, y ) )
        {
          // 12 sets focus (4) and press (8) together; a press elsewhere clears both.
          setFlag( 12, true );
          retval = true;
        }
        else
          setFlag( 12, false );
        break;
      case 2:
        // A click counts only when the release lands inside while still pressed; bit 8 is cleared
        // either way, focus is kept.
        if ( isActive() && isPressed() && contains( x, y ) )
          retval = true;
        setFlag( 8, false );
        break;
    }
    return retval;
  }
}
