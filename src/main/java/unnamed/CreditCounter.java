package unnamed;

/**
 * Counts the credits shown on a button (its value and text) up or down to a new amount
 * in a short animation; changed tells whether the shown number changed in the last tick.
 */
public final class CreditCounter
{
	private static final long DURATION = 1000L;

	public final MenuButton widget;
	public boolean changed;

	private long from;
	private long to;
	private long startTime;
	private boolean running;

	public CreditCounter( final MenuButton widget )
	{
		this.widget = widget;
		// Starts at rest on the button's current value.
		this.from = this.to = widget.value;
		widget.text = Long.toString( widget.value );
	}

	/** Starts counting from the number shown now to target. */
	public final void tick( final long target, final long time )
	{
		// Counts from the number shown now, so a new target during a count continues without a
		// jump.
		from = widget.value;
		to = target;
		startTime = time;
		running = from != to;
		if ( !running )
			changed = false;
	}

	/** One frame of the count; false once the last number has been shown. */
	public final boolean tick( final long now )
	{
		if ( !running )
		{
			changed = false;
			return false;
		}
		long value;
		if ( now - startTime >= DURATION )
		{
			value = to;
			running = false;
		}
		else if ( now <= startTime )
			value = from;
		else
			value = from + ( to - from ) * ( now - startTime ) / DURATION;
		// The last frame always reports a change, even when its number was already shown.
		changed = value != widget.value || !running;
		widget.value = value;
		widget.text = Long.toString( value );
		return true;
	}
}
