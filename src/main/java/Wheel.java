/**
 * One wheel of the bike: its centre, its velocity and what it touches.
 */
public final class Wheel
{
    public final Position position = new Position();
    /** Velocity in units per second, 16.16. */
    long vx;
    long vy;
    /** Surface of the ground piece under the wheel while it touches; 0 in the air. */
    public int surface;
    /** Milliseconds since the wheel last touched the ground; 0 while it touches. */
    public long flightTime;

    public final boolean isLifted()
    {
        return flightTime > 0L;
    }
}
