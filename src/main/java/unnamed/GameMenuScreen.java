/*
 * Builds the solitaire game menu as a MenuBox of five entries and turns each choice into a midlet
 * call: the first two start Klondike or FreeCell, the others post midlet events or show a bonus
 * screen. FreeCell stays locked until game-state flag 32768 is set, either by reaching 60000
 * points or through a prompt tied to code 2200; onMenuAction also handles codes 2200 and 2201. The
 * last chosen entry is kept in a static field so a new instance reopens at it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.pasjans.M;

public final class GameMenuScreen extends ButtonScreen
{
  private static final String[] menuItems = { "KLONDIKE", "FREECELL", "RESULTS", "REVERSAL STORE", "BACK" };

  /**
   * Static, so it outlives this screen and sets the opening selection of the next GameMenuScreen.
   */
  private static int lastSelected;

  public GameMenuScreen( final M midlet )
  {
    super( midlet, 0, 0, 240, 400 );
    final Image bgImage = GameMidlet.loadImage( "bg" );
    this.subMenu = new MenuBox( midlet, 16, 138, width - 32, menuItems, 0, 0, bgImage );
    this.subMenu.setSelected( lastSelected );
    this.subMenu.setFlag( 32, true );
    this.subMenu.activateItems();
    // Entries 0 and 1 read "CONTINUE KLONDIKE" or "CONTINUE FREECELL" when game-state column 0 or
    // 1 reports a saved game.
    this.subMenu.items[ 0 ].text = ( this.midlet.gameState.columns[ 0 ].hasSavedGame() ? "CONTINUE " : "" ) + "KLONDIKE";
    this.subMenu.items[ 1 ].text = ( this.midlet.gameState.columns[ 1 ].hasSavedGame() ? "CONTINUE " : "" ) + "FREECELL";
  }

  public final void dispose()
  {
    this.releaseMenus();
    super.dispose();
  }

  public final void update()
  {
    super.update();
    if ( this.subMenu != null )
      this.subMenu.update();
  }

  public final boolean paint()
  {
    if ( visible )
    {
      this.paintBackground();
      this.subMenu.visible = true;
    }
    // The submenu is rendered on every paint, not only on full repaints, so its changes show
    // without redrawing the background.
    this.subMenu.render( now, graphics );
    return false;
  }

  public final boolean keyPressed( final int commandType, final int key )
  {
    if ( true == super.keyPressed( commandType, key ) )
    {
      switch ( key )
      {
        case -5:
          onMenuAction( this.getSelectedAction() );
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
    // Pointer coordinates are made relative to this screen before the submenu tests them.
    if ( this.subMenu.handlePointer( eventType, x - this.x, y - this.y ) )
    {
      if ( 2 == eventType )
        onMenuAction( this.subMenu.getSelectedAction() );
    }
    else if ( 2 == eventType )
      this.subMenu.clearFocus();
    if ( this.subMenu.hasFlag( 32 ) && ( 2 == eventType || eventType == 0 ) )
    {
      update();
      M.sleep( 100 );
    }
    return false;
  }

  public final void onClose( final int action, final boolean ok )
  {
    if ( ok )
    {
      switch ( action )
      {
        case 3:
          // Case 3 unlocks FreeCell and opens it; any accepted answer then saves the game, while a
          // declined one cancels the pending prompt.
          midlet.gameState.addFlags( 32768 );
          this.midlet.showLevel( 2 );
          break;
      }
      this.midlet.saveGame();
    }
    else
      cancelPending();
    update();
  }

  public final void onMenuAction( final int action )
  {
    if ( action == 0 )
      this.midlet.showLevel( 1 );
    else if ( 1 == action )
    {
      // FreeCell unlocks by itself once enough points are collected
      if ( 60000 <= midlet.gameState.columns[ midlet.gameState.currentIndex ].points )
        this.midlet.gameState.addFlags( 32768 );
      if ( this.midlet.gameState.hasFlag( 32768 ) )
        this.midlet.showLevel( 2 );
      else
        showPrompt( 2200, "FREECELL", M.formatTimeTemplate( "The current amount of acquired points in solitaire games is [0]. You need to acquire at least [1] points to unlock the FreeCell game.\n\nYou can however unlock it instantly! Just press OK...", midlet.gameState.columns[ midlet.gameState.currentIndex ].points ) );
    }
    else if ( 2 == action )
      this.midlet.postEvent( 11, new Integer( 105 ) );
    else if ( 3 == action )
      this.midlet.showBonus( 1 );
    else if ( 4 == action )
      this.midlet.postEvent( 11, new Integer( 3 ) );
    else
    {
      switch ( action )
      {
        case 2200:
          cancelPending();
          this.midlet.selectLevel( 3 );
          break;
        case 2201:
          cancelPending();
          break;
      }
    }
    // Only plain entry indexes are remembered; codes such as 2200 match no entry.
    if ( action < 2000 )
      GameMenuScreen.lastSelected = action;
    update();
  }
}
