/*
 * Keeps a widget's state as bits in one int: bits 1, 2 and 256 make it inactive, 4 marks focus, 8
 * a press and 16 a wide hit area. The input handlers here only decide whether an event concerns
 * the widget; subclasses call them first and then act.
 */
package unnamed;

import pl.calmetix.pasjans.M;

public abstract class FlaggedWidget extends GameScreenBase
{
  private int flags;

  public final boolean isActive()
  {
    // Active means none of bits 1, 2 and 256 is set; setEnabled only toggles bit 1.
    if ( 0 == ( 0x103 & flags ) )
      return true;
    return false;
  }

  public final void setEnabled( final boolean enabled )
  {
    setFlag( 1, !enabled );
  }

  public final boolean isFocused()
  {
    if ( 4 == ( 4 & flags ) )
      return true;
    return false;
  }

  public final boolean isPressed()
  {
    if ( 8 == ( 8 & flags ) )
      return true;
    return false;
  }

  public final boolean isWide()
  {
    if ( 16 == ( 0x10 & flags ) )
      return true;
    return false;
  }

  /**
   * Every bit of flag must be set, so hasFlag(12) needs both focus and press, while anyFlag needs
   * just one.
   */
  public final boolean hasFlag( final int flag )
  {
    if ( flag == ( flags & flag ) )
      return true;
    return false;
  }

  public final boolean anyFlag( final int mask )
  {
    if ( 0 != ( flags & mask ) )
      return true;
    return false;
  }

  public final int getStyle()
  {
    // Keeps only bits 4, 16 and 1024, so callers can compare against combinations such as 1028.
    return flags & 0x414;
  }

  public final void addFlags( final int flag )
  {
    flags |= flag;
  }

  public final void setFlag( final int flag, final boolean state )
  {
    if ( state )
      flags |= flag;
    else
      flags &= ~flag;
  }

  public FlaggedWidget( final M midlet, final int x, final int y, final int width, final int height )
  {
    super( midlet.canvas, x, y, width, height );
  }

  public boolean keyPressed( final int commandType, final int key )
  {
    // Command type 1 is never accepted, even by a focused widget.
    if ( isActive() && isFocused() && commandType != 1 )
      return true;
    return false;
  }

  public boolean handlePointer( final int eventType, final int x, final int y )
  {
    if ( isActive() && contains( x, y ) )
      return true;
    return false;
  }

  public final boolean contains( final int pointX, final int pointY )
  {
    if ( !isWide() )
    {
      // Half-open bounds: with x 10 and width 20, points 10 to 29 hit and 30 misses; a wide widget
      // takes 5 to 34.
      if ( ( ( x <= pointX ) && ( pointX < ( x + width ) ) ) && ( ( y <= pointY ) && ( pointY < ( y + height ) ) ) )
        return true;
      return false;
    }
    // wide widgets accept a 5 pixel margin on both sides and have no lower bound
    if ( ( ( ( x - 5 ) <= pointX ) && ( pointX < ( x + width + 5 ) ) ) && ( y <= pointY ) )
      return true;
    return false;
  }
}
