/**
 * A point of the ride in 16.16 fixed point, world units (pixels), y pointing up.
 */
public final class Position
{
    public long x;
    public long y;

    /**
     * The x coordinate in whole units.
     */
    public final int getX()
    {
        return (int)(x >> 16);
    }
}
