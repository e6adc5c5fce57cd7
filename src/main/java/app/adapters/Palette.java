package app.adapters;

/** Colours of the message lists. */
public class Palette {
    /** Dark text on the light bubbles. */
    public static final int TEXT_COLOR = 0xFF212121;
}
