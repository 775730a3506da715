/*
 * Shows a full-screen "Out of memory." notice over black, with an EXIT button at bottom left and a
 * BACK button at bottom right. Key and pointer input first passes ButtonScreen's checks, and each
 * accepted confirm ends in onMenuAction, where EXIT posts event 10 to the midlet and BACK returns
 * to midlet.returnScene.
 */
package unnamed;

import pl.calmetix.pasjans.M;

public final class ErrorScreen extends ButtonScreen
{
  public ErrorScreen( final M midlet )
  {
    super( midlet, 0, 0, 240, 400 );
    // Half the 240 px width less 2, so 118 px; BACK then starts at 240 - 118 - 2 = 120.
    final int buttonWidth = ( width >> 1 ) - 2;
    setItems( new MenuButton[] { new MenuButton( midlet, x + 1, y + height - 34 - 1, buttonWidth, "EXIT" ), new MenuButton( midlet, width - buttonWidth - 2, y + height - 34 - 1, buttonWidth, "BACK" ) } );
    // Index 1 is the BACK button, so a plain confirm leaves the screen rather than posting the
    // exit event.
    setSelected( 1 );
  }

  public final boolean paint()
  {
    if ( visible )
    {
      graphics.setColor( 0 );
      graphics.fillRect( 0, 0, width, height );
      for ( int i = 0; i < items.length; ++i )
        items[ i ].render( 0, graphics );
      midlet.getFontNormal().drawText( graphics, "Out of memory.", width >> 1, height >> 1, 2 );
    }
    return false;
  }

  public final boolean keyPressed( final int commandType, final int key )
  {
    if ( true == super.keyPressed( commandType, key ) )
    {
      switch ( key )
      {
        case -7:
          onMenuAction( 1 );
          break;
        case -6:
          onMenuAction( 0 );
          break;
        case -5:
          onMenuAction( getSelectedAction() );
          break;
        case -1:
        case -3:
          focusPreviousButton();
          break;
        case -2:
        case -4:
          focusNextButton();
          break;
      }
      update();
    }
    return false;
  }

  public final boolean handlePointer( final int eventType, final int x, final int y )
  {
    if ( true == super.handlePointer( eventType, x, y ) )
    {
      if ( 2 == eventType )
        onMenuAction( getSelectedAction() );
      update();
    }
    else if ( 2 == eventType )
      update();
    return false;
  }

  public final void onMenuAction( final int action )
  {
    switch ( action )
    {
      case 0:
        midlet.postEvent( 10, null );
        break;
      case 1:
        midlet.changeScene( midlet.returnScene );
        break;
    }
  }
}
