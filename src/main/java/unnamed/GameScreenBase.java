package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The base of everything drawn into the 240x400 back buffer of GameCanvasView:
 * the screens (GameCanvasView.activeScreen), the dialogs (GameCanvasView's transitions)
 * and the widgets inside them.
 *
 * render() translates to (x, y) and calls paint(); paint() draws everything when
 * visible is set and only what changed otherwise, and returns whether it wants to be
 * drawn whole again in the next frame. Setting repaintToken to a new object asks for
 * a whole repaint. Input comes from GameMidlet's event loop through handleKey,
 * handlePointer, onMessage, handleCommand and onResult.
 */
public abstract class GameScreenBase
{
	/** Posted (event 17) by GameCanvasView whenever a state or a transition starts. */
	public static final Object SHOWN_MESSAGE = new Object();

	public final GameCanvasView view;

	public int x;
	public int y;
	public int width;
	public int height;

	/** Where the last render put (x, y) in the back buffer. */
	public int offsetX;
	public int offsetY;

	/** Paint everything in this frame. */
	public volatile boolean visible = true;
	/** The screen has been shown (SHOWN_MESSAGE or GameCanvasView). */
	public volatile boolean active;
	public volatile Object repaintToken;

	public Graphics graphics;
	public long now;
	/** The time handed to the children rendered in this frame. */
	public long context;

	private Object paintedToken;
	private boolean paintedActive;
	private volatile boolean started;

	private int clipX, clipY, clipWidth, clipHeight, translateX, translateY;

	public GameScreenBase( final GameCanvasView view, final int width, final int height )
	{
		this( view, 0, 0, width, height );
	}

	public GameScreenBase( final GameCanvasView view, final int x, final int y, final int width, final int height )
	{
		this.view = view;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.offsetX = x;
		this.offsetY = y;
	}

	public abstract boolean paint();

	public void render( final long time, final Graphics g )
	{
		graphics = g;
		now = time;
		context = time;
		// The token is read once, since another thread may set a new one during the frame.
		final Object token = repaintToken;
		// a new token, the first frame after being shown, or a frame drawn under a transition: all of it
		if ( token != paintedToken || ( active && !paintedActive ) || started )
		{
			paintedToken = token;
			visible = true;
		}
		paintedActive = active;
		// The caller's translation and clip are restored after painting, so screens drawn after
		// this one start from them.
		final int tx = g.getTranslateX(), ty = g.getTranslateY();
		final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.translate( x, y );
		offsetX = g.getTranslateX();
		offsetY = g.getTranslateY();
		beginPaint();
		// Kept before paint() replaces visible with its request for the next frame.
		final boolean whole = visible;
		visible = paint();
		endPaint();
		paintOverlay( whole );
		// translate is relative, so translating by the difference returns exactly to the saved
		// origin.
		g.translate( tx - g.getTranslateX(), ty - g.getTranslateY() );
		g.setClip( cx, cy, cw, ch );
	}

	/** Drawn over paint() in the same frame (boxes opened on a screen); whole: paint() drew everything. */
	protected void paintOverlay( final boolean whole )
	{
	}

	/** Remembers the translation and clip that endPaint() goes back to. */
	public final void beginPaint()
	{
		translateX = graphics.getTranslateX();
		translateY = graphics.getTranslateY();
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
	}

	public final void endPaint()
	{
		// translate adds to the current translation, so the difference is applied.
		graphics.translate( translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY() );
		graphics.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	/** Play time (GameMidlet.getPlayTime) as the frames count it: the same milliseconds. */
	public static long toTime( final long playTime )
	{
		return playTime;
	}

	public final void requestRepaint()
	{
		// Tokens are compared by identity, so a new object always forces a whole repaint.
		repaintToken = new Object();
	}

	// Input: GameMidlet calls handleX, the classes override the name they use

	public boolean handleKey( final int action, final int key )
	{
		return onKey( action, key );
	}

	public boolean onKey( final int action, final int key )
	{
		return keyPressed( action, key );
	}

	public boolean keyPressed( final int action, final int key )
	{
		return false;
	}

	public boolean handlePointer( final int action, final int x, final int y )
	{
		return onPointer( action, x, y );
	}

	public boolean onPointer( final int action, final int x, final int y )
	{
		return false;
	}

	/** Returns whether the message is used up (for a transition: kept from the screen); SHOWN_MESSAGE marks the screen shown and is passed on. */
	public boolean onMessage( final Object message )
	{
		// Only the first SHOWN_MESSAGE repaints; it returns false so that the message still
		// reaches others.
		if ( message == SHOWN_MESSAGE && !active )
		{
			active = true;
			requestRepaint();
		}
		return false;
	}

	/** A command of the TextBox that M.askGameId opened: back to the canvas. The text stays in view.textBox. */
	public void handleCommand( final Command command )
	{
		view.display.setCurrent( view );
		view.paused = false;
		requestRepaint();
	}

	/** Event 18: the transition shown by this screen was answered. */
	public void onResult( final Object data )
	{
	}

	/** GameMidlet.selectLevel's purchase ended (index as given to selectLevel). */
	public void onAction( final int index, final boolean ok )
	{
		onClose( index, ok );
	}

	public void onClose( final int index, final boolean ok )
	{
	}

	// An HTTP request or a text message that GameMidlet ran has closed; screens keep nothing of them
	public static void onRequestClosed()
	{
	}

	public static void onSmsClosed()
	{
	}

	// Covered (by a transition, Orbit Play, or the application hidden) and uncovered again

	public void start()
	{
		// While started, render() draws the whole screen in every frame.
		started = true;
	}

	public void stop()
	{
		// One more whole repaint after being uncovered.
		started = false;
		requestRepaint();
	}

	public final boolean isStarted()
	{
		return started;
	}

	public boolean isActive()
	{
		return active;
	}

	/** GameMidlet.changeScene: this screen is left for another. */
	public void release()
	{
		dispose();
	}

	public void dispose()
	{
		graphics = null;
	}
}
