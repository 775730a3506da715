/*
 * Keeps a rectangle as edges, growing it to cover added rectangles and testing overlap with
 * others. When top is not above bottom, as after reset, the rectangle counts as empty.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class DirtyRect
{
  public int left;

  public int top;

  public int right;

  public int bottom;

  public Image image;

  public final void reset()
  {
    bottom = ( right = ( top = ( left = 0 ) ) );
  }

  final synchronized void extend( final int left, final int top, final int right, final int bottom )
  {
    // Only a non-empty rectangle is unioned, e.g. (0,0,10,10) extended by (5,5,20,8) gives
    // (0,0,20,10); an empty one takes the new edges as given.
    if ( this.top < this.bottom )
    {
      if ( left < this.left )
        this.left = left;
      if ( right > this.right )
        this.right = right;
      if ( top < this.top )
        this.top = top;
      if ( bottom > this.bottom )
        this.bottom = bottom;
    }
    else
    {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }
  }

  public final boolean intersects( final int left, final int top, final int right, final int bottom )
  {
    // A zero-height rectangle reports overlap with any rectangle.
    if ( this.top == this.bottom )
      return true;
    final int right2 = Math.min( this.right, right );
    final int left2 = Math.max( this.left, left );
    // Rectangles that only touch at an edge do not count as overlapping.
    if ( right2 <= left2 )
      return false;
    final int bottom2 = Math.min( this.bottom, bottom );
    final int top2 = Math.max( this.top, top );
    if ( bottom2 <= top2 )
      return false;
    return true;
  }
}
