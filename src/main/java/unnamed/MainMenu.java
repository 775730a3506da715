/*
 * Draws the start menu's three labels with one MenuButton that is moved to each row at y 138, 177
 * and 216 and restyled before each render. Keys and pointer events go through the Screen base,
 * which moves the cursor; this class keeps the cursor valid, tracks the press state and makes the
 * focused row blink. Bit 1024 on the button records that the highlight has been revealed, and the
 * first direction key does nothing but reveal it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.pasjans.M;

public final class MainMenu extends Screen
{
  private final M midlet;

  private String[] menuLabels;

  private MenuButton selector;

  private Image background;

  private boolean pressed;

  private boolean blinkOn;

  private long blinkStart;

  public MainMenu( final M midlet )
  {
    super( midlet.canvas, new int[] { 0, 1, 4 } );
    this.midlet = midlet;
    this.menuLabels = new String[] { "PLAY", "INFO", "EXIT" };
    this.background = M.loadImageOrNull( "bg" );
    // A single shared button draws every row; its x, y, text and flags are overwritten inside
    // paint.
    this.selector = new MenuButton( midlet, 0, 0, width - 32, 34, null, background, null, null, midlet.getFontNormal(), null );
    selector.addFlags( 512 );
    this.cursor = 0;
  }

  public final void onDismissed()
  {
    this.midlet.showMenu();
  }

  public final boolean onMessage( final Object message )
  {
    if ( message == M.pauseLock )
    {
      midlet.saveAndReleasePause();
      return true;
    }
    return super.onMessage( message );
  }

  public final boolean onKey( final int keyType, final int keyCode )
  {
    this.repaintToken = new Object();
    // Restarting the blink on each key keeps the highlight lit right after input.
    blinkStart = toTime( midlet.getPlayTime() );
    blinkOn = true;
    boolean consumed = false;
    int savedIndex;
    // the first key press only reveals the highlight; a direction key does nothing more then
    if ( !selector.hasFlag( 1024 ) )
    {
      selector.addFlags( 1024 );
      switch ( keyCode )
      {
        case -4:
        case -3:
        case -2:
        case -1:
          consumed = true;
          break;
      }
    }
    if ( consumed )
      return false;

    // forward the key to the menu, but make sure the cursor is retained
    savedIndex = this.cursor;
    super.onKey( keyType, keyCode );
    // If the base handler leaves no selection (-1), the previous row is restored so one row stays
    // highlighted.
    if ( this.cursor == -1 )
      this.cursor = savedIndex;
    selector.addFlags( 1024 );
    return false;
  }

  public final boolean onPointer( final int eventType, int x, final int y )
  {
    this.repaintToken = new Object();
    final int savedIndex = cursor;
    super.onPointer( eventType, x, y );
    switch ( eventType )
    {
      case 0:
        pressed = true;
        break;
      case 2:
        // A release restores the cursor as it was before that event, dropping any change the base
        // made on release, and clears the press look.
        cursor = savedIndex;
        pressed = false;
        break;
    }
    return false;
  }

  public final int indexAt( final int y )
  {
    // Rows are 39 px apart from y 138, so y 177 gives 1; division truncates toward zero, so y 100
    // to 176 all give 0.
    return ( y - 138 ) / 39;
  }

  public final boolean hitTest( final int pointerY, final int index )
  {
    // Accepts 20 px beyond each edge of the row: row 1 spans 177 to 216, so y 157 to 236 hits.
    final int top = 138 + index * 39;
    final int bottom = top + 39;
    return ( pointerY >= top - 20 && pointerY <= bottom + 20 );
  }

  public final boolean paint()
  {
    super.paint();
    if ( visible && background != null )
      graphics.drawImage( background, 0, 0, 20 );
    int i;
    int y;
    int length;
    for ( y = 138, i = 0, length = menuLabels.length; i < length; ++i )
    {
      // A full repaint draws every row; otherwise only the cursor row is redrawn, and only once
      // the highlight is revealed.
      if ( visible || i == cursor && selector.hasFlag( 1024 ) )
      {
        selector.x = 16;
        selector.y = y;
        selector.text = menuLabels[ i ];
        selector.setFlag( 4, i == cursor );
        selector.setFlag( 8, i == cursor && pressed );
        if ( phase != 2 || !selector.isFocused() || selector.isPressed() || !selector.hasFlag( 1024 ) )
          selector.render( 0L, graphics );
        else
        {
          // the focused entry blinks with a period of 800 ms
          final boolean oldState = blinkOn;
          // Example: 500 ms after the last key, 500 % 800 is at least 400, so the row is drawn
          // unfocused.
          blinkOn = ( now - blinkStart ) % 800L < 400L;
          // Only a change of blink state or a full repaint redraws the row, and focus is set back
          // afterwards so later checks still see the row as focused.
          if ( oldState != blinkOn || visible )
          {
            selector.setFlag( 4, blinkOn );
            selector.render( 0L, graphics );
            selector.setFlag( 4, true );
          }
        }
      }
      y += 39;
    }
    return false;
  }
}
