package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.pasjans.M;

/**
 * A screen (or a box of buttons on a screen) of the game: a background with a title,
 * a row of MenuButtons with a focus that keys move, the dialogs it opens and the action
 * that waits to be finished.
 *
 * Dialogs: showDialog(base, text, buttons) / showPrompt / showOptions open a Dialog as
 * GameCanvasView's transition; its answer comes back (event 18, onResult) as
 * onMenuCommand(base + chosen button). showDialog(base, align, labels, ...) opens a box of
 * buttons (MenuBox) over the screen; a tap on a label is onMenuCommand(base + label).
 * onMenuCommand passes what it does not know to onMenuAction.
 *
 * Flags: 32 the box draws the background under it instead of a frame, 1024 keys are in use
 * (the focus is shown), 16384 is free for the screens.
 */
public abstract class ButtonScreen extends GameScreenBase
{
	public final M midlet;
	/** The same MIDlet, under the name some screens use. */
	public final M canvas;

	public MenuButton[] items = new MenuButton[ 0 ];
	/** A box of buttons that this screen draws and passes its pointer to. */
	public MenuBox subMenu;

	/** The box of buttons opened over the screen, and the first command of its labels. */
	public MenuBox dialog;
	public int dialogBase;
	/** The Dialog shown as a transition, if any. */
	public Dialog transition;

	/** Posted once, when the screen is first shown. */
	public final Object finishedMessage = new Object();
	/** What the screen still has to do: 0 nothing, 1 to finish, 2 an animation runs. */
	public int pendingAction;

	private int flags;
	private int focusIndex;
	private boolean blocked;
	private boolean shown;
	private String title;
	private Image background;

	public ButtonScreen( final M midlet, final int x, final int y, final int width, final int height )
	{
		super( midlet.canvas, x, y, width, height );
		this.midlet = midlet;
		this.canvas = midlet;
	}

	// Flags

	public final boolean hasFlag( final int flag )
	{
		// True only when every bit of flag is set.
		return flag == ( flags & flag );
	}

	public final void setFlag( final int flag, final boolean on )
	{
		if ( on )
			flags |= flag;
		else
			flags &= ~flag;
	}

	// Buttons

	public final void setItems( final MenuButton[] buttons )
	{
		items = buttons == null ? new MenuButton[ 0 ] : buttons;
		// A focus left past the end of a shorter row falls back to the first button.
		if ( focusIndex >= items.length )
			focusIndex = 0;
	}

	public final MenuButton getWidget( final int index )
	{
		return items[ index ];
	}

	/** Every button starts unpressed, without focus. */
	public final void initButtons()
	{
		for ( int i = 0; i < items.length; ++i )
			items[ i ].setFlag( 4 | 8 | 1024, false );
		setFlag( 1024, false );
		requestRepaint();
	}

	/** Index of the focused button (of subMenu when there is one): the action of FIRE and of a tap. */
	public int getSelectedAction()
	{
		if ( subMenu != null )
			return subMenu.getSelectedAction();
		// -1 when the focus index lies past the buttons.
		return focusIndex < items.length ? focusIndex : -1;
	}

	public final void setSelected( final int index )
	{
		focusIndex = index;
		for ( int i = 0; i < items.length; ++i )
			items[ i ].setFlag( 4, i == index );
		requestRepaint();
	}

	/** Sets a flag on the focused button (1 disables it). */
	public final void setFocusedFlag( final int flag )
	{
		if ( focusIndex < items.length )
			items[ focusIndex ].addFlags( flag );
		requestRepaint();
	}

	public final void clearFocus()
	{
		for ( int i = 0; i < items.length; ++i )
			items[ i ].setFlag( 8 | 1024, false );
		setFlag( 1024, false );
		requestRepaint();
	}

	/** Moves the focus by step to the next usable button; the first key only shows the focus. */
	private int moveFocus( final int step )
	{
		if ( items.length == 0 )
			return -1;
		int index = focusIndex < items.length ? focusIndex : 0;
		// When keys are not yet in use and the focused button is active, the first key keeps the
		// focus where it is and only turns key mode on.
		if ( hasFlag( 1024 ) || !items[ index ].isActive() )
		{
			int i = 0;
			// Tries at most items.length steps, so a row with no active button cannot loop
			// forever.
			do
			{
				// Adding items.length keeps the index non-negative for step -1, so from 0 it goes
				// to the last button.
				index = ( index + step + items.length ) % items.length;
			}
			while ( !items[ index ].isActive() && ++i < items.length );
			if ( !items[ index ].isActive() )
				return -1;
		}
		setFlag( 1024, true );
		setSelected( index );
		return index;
	}

	/** Focus to the next button. */
	public final int focusNext()
	{
		return moveFocus( 1 );
	}

	/** Focus to the previous button. */
	public final int focusPrevious()
	{
		return moveFocus( -1 );
	}

	/** Focus to the previous button (of subMenu when there is one). */
	public final void focusPreviousButton()
	{
		// With a box of buttons open, the focus moves only inside it, and never falls through to
		// this screen's own buttons.
		if ( subMenu != null && subMenu.focusPrevious() > -1 )
			subMenu.showFocus();
		else if ( subMenu == null )
			moveFocus( -1 );
	}

	/** Focus to the next button (of subMenu when there is one). */
	public final void focusNextButton()
	{
		if ( subMenu != null && subMenu.focusNext() > -1 )
			subMenu.showFocus();
		else if ( subMenu == null )
			moveFocus( 1 );
	}

	/** Shows the focus on the buttons when keys are in use. */
	public final void showFocus()
	{
		refreshLayout();
		requestRepaint();
	}

	public final void refreshLayout()
	{
		final boolean keys = hasFlag( 1024 );
		for ( int i = 0; i < items.length; ++i )
			items[ i ].setFlag( 1024, keys );
	}

	public final void setBlocked( final boolean on )
	{
		blocked = on;
	}

	// Painting

	public final void setTitle( final String text )
	{
		title = text;
		requestRepaint();
	}

	public final void setBackground( final Image image )
	{
		background = image;
	}

	/** Paints the background and the title. */
	public final void paintBackground()
	{
		Image back = background;
		// A screen without its own background uses the one of its box of buttons.
		if ( back == null && subMenu != null )
			back = ( (ButtonScreen) subMenu ).background;
		if ( back != null )
			graphics.drawImage( back, 0, 0, 20 );
		else
		{
			graphics.setColor( 0x1E5030 );
			graphics.fillRect( 0, 0, width, height );
		}
		if ( title != null )
			midlet.getFontBold().drawText( graphics, title, width >> 1, 4, 2 );
	}

	/** The background under the box, as the screen behind it has it. */
	public final void paintBackgroundUnder()
	{
		if ( background == null )
			return;
		// Clipped to the image so the region never reaches past its edges. Nothing is drawn when
		// the box lies left of or above the image.
		final int w = Math.min( width, background.getWidth() - offsetX );
		final int h = Math.min( height, background.getHeight() - offsetY );
		if ( w > 0 && h > 0 && offsetX >= 0 && offsetY >= 0 )
			graphics.drawRegion( background, offsetX, offsetY, w, h, 0, 0, 0, 20 );
	}

	/** Back to the whole screen for what is drawn over the clipped part. */
	public final void flushScreen()
	{
		graphics.setClip( 0, 0, width, height );
	}

	public boolean paint()
	{
		return updateFrame();
	}

	/** Paints the screen: background, title, buttons when all of it is due. */
	public boolean updateFrame()
	{
		if ( visible )
		{
			paintBackground();
			for ( int i = 0; i < items.length; ++i )
				items[ i ].render( now, graphics );
		}
		return false;
	}

	protected void paintOverlay( final boolean whole )
	{
		final MenuBox box = dialog;
		if ( box != null )
		{
			// When the whole screen was painted, the box must repaint all of itself over it.
			if ( whole )
				box.requestRepaint();
			box.render( now, graphics );
		}
	}

	public final void requestRedraw()
	{
		requestRepaint();
	}

	public void update()
	{
		requestRepaint();
	}

	// Pending action

	public final boolean isPending( final int action )
	{
		return pendingAction == action;
	}

	public final void processPending()
	{
		pendingAction = 0;
		requestRepaint();
	}

	public final void cancelPending()
	{
		pendingAction = 0;
		dismissDialog();
	}

	// Dialogs

	public final void showDialog( final int base, final String text, final String[] buttons )
	{
		showTransition( base, Dialog.newDialog( view, Dialog.TYPE_DECISION, text, buttons ) );
	}

	/** A question, with OK and Cancel when no buttons are given. */
	public final void showDialog( final int base, final String[] buttons, final String text )
	{
		showDialog( base, text, buttons == null ? Dialog.okCancel : buttons );
	}

	public final void showPrompt( final int base, final String title, final String text )
	{
		showDialog( base, title == null ? text : title + "\n\n" + text, Dialog.okCancel );
	}

	public final void showOptions( final int base, final GameScreenBase[] content, final String[] buttons )
	{
		showTransition( base, Dialog.create( view, Dialog.TYPE_DECISION, -1, -1, content, buttons, 0 ) );
	}

	private void showTransition( final int base, final Dialog next )
	{
		// A transition Dialog replaces any open box of buttons. Both share dialogBase.
		dialog = null;
		dialogBase = base;
		transition = next;
		view.setTransition( next );
	}

	/** A box of buttons over the screen: align 0 centre, 1 bottom left, 2 bottom right. */
	public final void showDialog( final int base, final int align, final String[] labels, final int headers, final int selected )
	{
		final MenuBox box = new MenuBox( midlet, labels, headers );
		box.alignTo( align );
		box.setSelected( selected );
		// A box opened while keys are in use shows its focus from the start.
		if ( hasFlag( 1024 ) )
		{
			box.setFlag( 1024, true );
			box.refreshLayout();
		}
		dialogBase = base;
		dialog = box;
		requestRepaint();
	}

	public final void closeDialog()
	{
		if ( dialog != null )
		{
			dialog = null;
			requestRepaint();
		}
	}

	public final void dismissDialog()
	{
		closeDialog();
		setBlocked( false );
		// transition is cleared first, so an answer that arrives during the dismissal finds no
		// Dialog.
		final Dialog shown = transition;
		if ( shown != null )
		{
			transition = null;
			// GameMidlet may have put its own dialog (a purchase) in its place, or closed it already
			if ( view.pendingTransition == shown )
				view.setTransition( null );
			requestRepaint();
		}
	}

	/** The shown Dialog was answered (event 18). */
	public void onResult( final Object data )
	{
		final Dialog answered = transition;
		if ( answered == null )
			return;
		// Read before dismissDialog, which clears transition.
		final int id = dialogBase + answered.getSelected();
		dismissDialog();
		onMenuCommand( id );
	}

	public void onMenuCommand( final int id )
	{
		onMenuAction( id );
	}

	public void onMenuAction( final int id )
	{
		if ( dialog != null )
			closeDialog();
	}

	public final boolean isScrolling()
	{
		// the boxes of buttons do not scroll
		return false;
	}

	public final boolean contains( final int px, final int py )
	{
		return x <= px && px < x + width && y <= py && py < y + height;
	}

	// Input

	/** True when the subclass should act on the key: no box or dialog took it and it is not a release. */
	public boolean keyPressed( final int action, final int key )
	{
		// A blocked screen ignores every key.
		if ( blocked )
			return false;
		final MenuBox box = dialog;
		if ( box != null )
		{
			// While a box is open, every key goes to it and none reaches the subclass. A key press
			// the box does not take closes it when the key is -6 or -7.
			if ( box.handleKey( action, key ) )
				onMenuCommand( dialogBase + box.getSelectedAction() );
			else if ( action == 0 && ( key == -6 || key == -7 ) )
				closeDialog();
			requestRepaint();
			return false;
		}
		if ( action == 0 )
		{
			switch ( key )
			{
			case -5:
			case -4:
			case -3:
			case -2:
			case -1:
				// The first of these keys only turns key mode on, and the subclass still gets it.
				if ( !hasFlag( 1024 ) && subMenu == null && items.length > 0 )
				{
					setFlag( 1024, true );
					refreshLayout();
				}
				break;
			}
		}
		// A press of -5 on a disabled focused button is not passed on.
		if ( action == 0 && key == -5 && focusIndex < items.length && !items[ focusIndex ].isActive() )
			return false;
		return action != 1;
	}

	/** True when a button was hit (pressed on, or released on after a press). */
	public boolean onPointer( final int action, final int px, final int py )
	{
		if ( blocked )
			return false;
		final MenuBox box = dialog;
		if ( box != null )
		{
			if ( box.handlePointer( action, px - x, py - y ) && action == 2 )
				onMenuCommand( dialogBase + box.getSelectedAction() );
			else if ( action == 2 && !box.contains( px - x, py - y ) )
				closeDialog();
			requestRepaint();
			return false;
		}
		final int lx = px - x;
		final int ly = py - y;
		boolean hit = false;
		// A press turns key mode off, so touch hides the key focus.
		if ( action == 0 && hasFlag( 1024 ) )
		{
			setFlag( 1024, false );
			refreshLayout();
		}
		// Every button sees the pointer. When several report a hit, the last one takes the focus.
		for ( int i = 0; i < items.length; ++i )
		{
			if ( items[ i ].handlePointer( action, lx, ly ) )
			{
				hit = true;
				focusIndex = i;
			}
		}
		// Action 1 changes nothing visible, so it skips the repaint.
		if ( action != 1 )
			requestRepaint();
		return hit;
	}

	public boolean onMessage( final Object message )
	{
		super.onMessage( message );
		// finishedMessage is posted only on the first SHOWN_MESSAGE, however often the screen is
		// shown again.
		if ( message == SHOWN_MESSAGE && !shown )
		{
			shown = true;
			midlet.postEvent( 17, finishedMessage );
		}
		else if ( message == M.pauseLock )
		{
			// M.pauseApp waits until the records are saved
			midlet.saveAndReleasePause();
			return true;
		}
		return false;
	}

	public void dispose()
	{
		for ( int i = 0; i < items.length; ++i )
			if ( items[ i ] != null )
				items[ i ].dispose();
		if ( subMenu != null )
			subMenu.dispose();
		dialog = null;
		transition = null;
		background = null;
		super.dispose();
	}

	public final void releaseMenus()
	{
		if ( subMenu != null )
		{
			subMenu.dispose();
			subMenu = null;
		}
		dialog = null;
	}
}
