package unnamed;

/**
 * Play options kept by the MIDlet (M.options), set in the results/options screen:
 * 8 moves by dragging only (a tap only selects), 16 animated moves.
 */
public final class Options
{
    private int bits = 16;

    public final boolean isOn(int option)
    {
        return (option == (bits & option));
    }

    public final void set(int option, boolean on)
    {
        bits = (on ? bits | option : bits & ~option);
    }
}
