// Stand-in for the StandOut floating-window library (wei.mark.standout, not served by the
// registry): the window flags a StandOutWindow subclass returns from getFlags(id).
package wei.mark.standout.constants;

public final class StandOutFlags {
    /** Dragging the window's body moves the window. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1;
    /** A moved window stays inside the screen. */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 1;
    /** No close button on the window (this stand-in draws no decorations anyway). */
    public static final int FLAG_DECORATION_CLOSE_DISABLE = 1 << 2;
    /** No maximize button on the window (this stand-in draws no decorations anyway). */
    public static final int FLAG_DECORATION_MAXIMIZE_DISABLE = 1 << 3;
    /** The window never takes the input focus. */
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 4;
    /** No drop-down menu on the window (this stand-in has none). */
    public static final int FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE = 1 << 5;
    /** No added functions at all (this stand-in has none). */
    public static final int FLAG_ADD_FUNCTIONALITY_ALL_DISABLE = 1 << 6;

    private StandOutFlags() {
    }
}
