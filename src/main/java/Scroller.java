/**
 * The camera framing of the ride: where on the screen the bike is kept, as an offset from the
 * default spot. RideGame shifts it per world after reset; TrackView reads it.
 */
public final class Scroller
{
    public static int width;
    public static int height;
    static int offsetX;
    static int offsetY;

    public static void reset()
    {
        width = Platform.getWidth();
        height = Platform.getHeight();
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Positive values move the bike to the right on the screen.
     */
    public static void shiftX(int dx)
    {
        offsetX += dx;
    }

    /**
     * Positive values move the bike down on the screen.
     */
    public static void shiftY(int dy)
    {
        offsetY += dy;
    }
}
