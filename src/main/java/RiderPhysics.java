/**
 * The bike: two wheels held at a fixed distance, with gravity, throttle, brake and lean, riding
 * on the ground of a TrackView.
 *
 * <p>Everything is 16.16 fixed point: positions in units (pixels, y up), velocities in units per
 * second, angles in radians, times in seconds unless a name says ms. Each call to step is split
 * into sub-steps of at most 12.5 ms.</p>
 */
public final class RiderPhysics
{
    private static final long ONE = 65536L;
    private static final long PI = 205887L;
    private static final long WHEELBASE = 24L << 16;
    private static final long RADIUS = 5L << 16;
    /** Height of the rider's head above the line through the wheel centres. */
    private static final long HEAD = 17L << 16;
    private static final long GRAVITY = 260L << 16;
    private static final long BRAKING = 300L << 16;
    /** Angular acceleration of a lean in the air, radians per second squared. */
    private static final long TURN = 48L << 16;
    /** Fastest turn a lean gives, radians per second. */
    private static final long SPIN = 12L << 16;
    /** A wheel this deep in the ground has run into a wall. */
    private static final long WALL = 8L << 16;

    /** The speed scale of getSpeed(): the fastest bike at full boost, units per second. */
    public static final int maxSpeed = 220;

    public boolean boosting;
    public final Wheel backWheel = new Wheel();
    public final Wheel frontWheel = new Wheel();
    /** Length of the last real flight in tenths of a second. */
    public int airTime;
    public int health;
    /** One radian of landing error, the scale of RideGame's landing damage. */
    public final int maxHealth = 65536;

    private final int thrust;
    private final int topSpeed;
    private int boostLevel = 32;
    private int leanInput;
    /** Milliseconds with both wheels off the ground. */
    private long airMs;
    /** Radians turned since the wheels left the ground. */
    private long spin;
    private boolean wheelie;
    /** Ground direction under the back wheel, the way throttle and brake push. */
    private long tangentX = ONE;
    private long tangentY;
    private long homeX;
    private long homeY;
    /** Frame direction from the back to the front wheel (unit vector) and length, set by axis(). */
    private long axisX;
    private long axisY;
    private long axisLength;

    /**
     * Bike 0 is the cross bike (more thrust and speed), any other the street bike.
     */
    public RiderPhysics(int bike)
    {
        thrust = bike == 0 ? 210 : 180;
        topSpeed = bike == 0 ? 130 : 120;
        refill();
    }

    public final void refill()
    {
        health = maxHealth;
    }

    public final void setBoosting(boolean on)
    {
        boosting = on;
    }

    /**
     * 0 is the strongest boost, 1 and 2 weaker, 32 the weakest.
     */
    public final void setBoostLevel(int level)
    {
        boostLevel = level;
    }

    /**
     * Strength of the running boost in 64ths: 64, 54, 44 and 32 for the levels 0, 1, 2 and 32.
     */
    private int boost()
    {
        return boosting ? 64 - Math.min(boostLevel * 10, 32) : 0;
    }

    public final boolean isAirborne()
    {
        return backWheel.flightTime > 0L && frontWheel.flightTime > 0L;
    }

    /**
     * Full turns made since the wheels left the ground. A quarter turn is forgiven, as take-off
     * and landing slopes differ.
     */
    public final int getRotations()
    {
        return (int)((Math.abs(spin) + (PI >> 1)) / (2L * PI));
    }

    /**
     * Speed in whole units per second.
     */
    public final int getSpeed()
    {
        long vx = backWheel.vx + frontWheel.vx >> 9;
        long vy = backWheel.vy + frontWheel.vy >> 9;
        return (int)(sqrt(vx * vx + vy * vy) >> 8);
    }

    /**
     * Adds throttle for the given time (seconds, 16.16) up to the top speed, while the back wheel
     * touches the ground.
     */
    public final void accelerate(long time)
    {
        if (backWheel.flightTime == 0L)
        {
            long top = (long)(topSpeed + 90 * boost() / 64) << 16;
            long room = top - groundSpeed();
            if (room > 0L)
            {
                push(Math.min(mul((long)(thrust + 250 * boost() / 64) << 16, time), room));
            }
        }
    }

    /**
     * Brakes for the given time (seconds, 16.16) towards standstill while a wheel touches.
     */
    public final void brake(long time)
    {
        if (backWheel.flightTime == 0L || frontWheel.flightTime == 0L)
        {
            long speed = groundSpeed();
            long cut = Math.min(mul(BRAKING, time), Math.abs(speed));
            push(speed > 0L ? -cut : cut);
        }
    }

    /**
     * Lean input for this frame: -1 back, 1 forward, 0 none. In the air it turns the bike at once
     * (0 lets it settle along its path); on the ground leaning back lifts the front wheel in the
     * next step.
     */
    public final void lean(int time, int direction)
    {
        leanInput = direction;
        if (isAirborne())
        {
            long rate = spinRate();
            long turn;
            if (direction != 0)
            {
                turn = Math.max(-SPIN, Math.min(SPIN, rate - direction * mul(TURN, time))) - rate;
            }
            else
            {
                // Turns towards the flight path, or just stops turning when far off it.
                long vx = backWheel.vx + frontWheel.vx;
                long vy = backWheel.vy + frontWheel.vy;
                long drift = atan2(mul(axisX, vy) - mul(axisY, vx), mul(axisX, vx) + mul(axisY, vy));
                turn = mul((Math.abs(drift) < PI >> 1 ? 2L * drift : 0L) - rate, Math.min(ONE, 10 * time));
            }
            turn(mul(turn, WHEELBASE >> 1));
        }
    }

    /**
     * Keeps the bike at its start with speed v (units per second) while the race time t (ms) has
     * not started.
     */
    public final void hold(long t, int v)
    {
        if (t <= 0L)
        {
            place(homeX, homeY);
            backWheel.vx = frontWheel.vx = (long)v << 16;
        }
    }

    /**
     * Puts the bike level with its back wheel centre at (x, y), standing still.
     */
    final void place(long x, long y)
    {
        homeX = x;
        homeY = y;
        backWheel.position.x = x;
        frontWheel.position.x = x + WHEELBASE;
        backWheel.position.y = frontWheel.position.y = y;
        backWheel.vx = backWheel.vy = frontWheel.vx = frontWheel.vy = 0L;
        backWheel.flightTime = frontWheel.flightTime = 0L;
        backWheel.surface = frontWheel.surface = 0;
        airMs = 0L;
        spin = 0L;
        wheelie = false;
        tangentX = ONE;
        tangentY = 0L;
    }

    /**
     * Moves the bike on through the scene for the frame time (seconds, 16.16). Returns the signed
     * landing angle (radians, 16.16, nose up positive) on the frame a flight of at least 100 ms
     * ends, otherwise Long.MAX_VALUE.
     */
    public final long step(TrackView scene, int time)
    {
        long landing = Long.MAX_VALUE;
        int parts = (time + 818) / 819;
        long dt = time / Math.max(parts, 1);
        long dtMs = dt * 1000L >> 16;
        for (int part = 0; part < parts; part++)
        {
            long backX = backWheel.position.x;
            long frontX = frontWheel.position.x;
            backWheel.vy -= mul(GRAVITY, dt);
            frontWheel.vy -= mul(GRAVITY, dt);
            if (leanInput < 0 && backWheel.flightTime == 0L)
            {
                // A damped spring towards 30 degrees (sine 0.5) above the ground lifts the front
                // wheel against its weight.
                long rate = spinRate();
                long pitch = mul(tangentX, axisY) - mul(tangentY, axisX);
                long lift = mul(GRAVITY, axisX) + 1176L * (32768L - pitch) - 269L * rate;
                frontWheel.vx -= mul(mul(lift, dt), axisY);
                frontWheel.vy += mul(mul(lift, dt), axisX);
            }
            move(backWheel, dt);
            move(frontWheel, dt);
            boolean backTouch = false;
            boolean frontTouch = false;
            for (int pass = 0; pass < 3; pass++)
            {
                keepWheelbase();
                backTouch |= collide(scene, backWheel, backX, true);
                frontTouch |= collide(scene, frontWheel, frontX, false);
            }
            backWheel.flightTime = backTouch ? 0L : backWheel.flightTime + dtMs;
            frontWheel.flightTime = frontTouch ? 0L : frontWheel.flightTime + dtMs;
            if (!backTouch)
            {
                backWheel.surface = 0;
            }
            if (!frontTouch)
            {
                frontWheel.surface = 0;
            }
            if (!backTouch && !frontTouch)
            {
                if (airMs == 0L)
                {
                    spin = 0L;
                }
                airMs += dtMs;
                spin += mul(spinRate(), dt);
            }
            else
            {
                if (airMs >= 100L && landing == Long.MAX_VALUE)
                {
                    Wheel first = backTouch ? backWheel : frontWheel;
                    axis();
                    int i = scene.segmentAt(first.position.x);
                    long tx = scene.tangentX[i];
                    long ty = scene.tangentY[i];
                    landing = atan2(mul(tx, axisY) - mul(ty, axisX), mul(tx, axisX) + mul(ty, axisY));
                    airTime = (int)(airMs / 100L);
                }
                airMs = 0L;
                // Rolling resistance on the ground, much more in mud.
                long drag = ONE - (backWheel.surface == 3 || frontWheel.surface == 3 ? dt * 5 / 2 : dt / 6);
                backWheel.vx = mul(backWheel.vx, drag);
                frontWheel.vx = mul(frontWheel.vx, drag);
            }
            if (frontTouch)
            {
                wheelie = false;
            }
            else if (backTouch && leanInput < 0 && !wheelie)
            {
                wheelie = true;
                RideGame.instance.markStart(backWheel.position.x);
            }
            // The rider's head on the ground wrecks the bike.
            axis();
            long headX = (backWheel.position.x + frontWheel.position.x >> 1) - mul(axisY, HEAD);
            long headY = (backWheel.position.y + frontWheel.position.y >> 1) + mul(axisX, HEAD);
            if (headY < scene.groundAt(headX))
            {
                health = 0;
            }
        }
        leanInput = 0;
        scene.follow();
        return landing;
    }

    private static void move(Wheel wheel, long dt)
    {
        wheel.position.x += mul(wheel.vx, dt);
        wheel.position.y += mul(wheel.vy, dt);
    }

    /**
     * Keeps the wheels one wheelbase apart and removes their speed along the frame.
     */
    private void keepWheelbase()
    {
        axis();
        long error = axisLength - WHEELBASE >> 1;
        backWheel.position.x += mul(axisX, error);
        backWheel.position.y += mul(axisY, error);
        frontWheel.position.x -= mul(axisX, error);
        frontWheel.position.y -= mul(axisY, error);
        long along = mul(frontWheel.vx - backWheel.vx, axisX) + mul(frontWheel.vy - backWheel.vy, axisY) >> 1;
        backWheel.vx += mul(axisX, along);
        backWheel.vy += mul(axisY, along);
        frontWheel.vx -= mul(axisX, along);
        frontWheel.vy -= mul(axisY, along);
    }

    /**
     * Pushes a wheel out of the ground and takes away its speed into the ground. Returns whether
     * it touches. A wheel that moved deep into the ground hit a wall and goes back to oldX.
     */
    private boolean collide(TrackView scene, Wheel wheel, long oldX, boolean back)
    {
        Position p = wheel.position;
        int i = scene.segmentAt(p.x);
        long tx = scene.tangentX[i];
        long ty = scene.tangentY[i];
        long depth = mul(p.x - ((long)scene.nodeX[i] << 16), -ty) + mul(p.y - ((long)scene.nodeY[i] << 16), tx) - RADIUS;
        if (depth < -WALL)
        {
            p.x = oldX;
            wheel.vx = 0L;
            return false;
        }
        if (depth < 0L)
        {
            p.x += mul(ty, depth);
            p.y -= mul(tx, depth);
            long into = mul(wheel.vy, tx) - mul(wheel.vx, ty);
            if (into < 0L)
            {
                wheel.vx += mul(ty, into);
                wheel.vy -= mul(tx, into);
            }
        }
        if (depth < ONE)
        {
            wheel.surface = scene.surface[i];
            if (back)
            {
                tangentX = tx;
                tangentY = ty;
            }
            return true;
        }
        return false;
    }

    /**
     * Measures the frame into axisX, axisY and axisLength.
     */
    private void axis()
    {
        long dx = frontWheel.position.x - backWheel.position.x;
        long dy = frontWheel.position.y - backWheel.position.y;
        axisLength = Math.max(sqrt(dx * dx + dy * dy), 1L);
        axisX = (dx << 16) / axisLength;
        axisY = (dy << 16) / axisLength;
    }

    /**
     * Turning speed of the frame, radians per second, nose up positive.
     */
    private long spinRate()
    {
        axis();
        long across = mul(frontWheel.vy - backWheel.vy, axisX) - mul(frontWheel.vx - backWheel.vx, axisY);
        return (across << 16) / WHEELBASE;
    }

    /**
     * Adds opposite speeds across the frame to both wheels, turning the bike.
     */
    private void turn(long speed)
    {
        axis();
        frontWheel.vx -= mul(axisY, speed);
        frontWheel.vy += mul(axisX, speed);
        backWheel.vx += mul(axisY, speed);
        backWheel.vy -= mul(axisX, speed);
    }

    /**
     * Speed along the ground under the back wheel.
     */
    private long groundSpeed()
    {
        return mul(backWheel.vx + frontWheel.vx, tangentX) + mul(backWheel.vy + frontWheel.vy, tangentY) >> 1;
    }

    private void push(long speed)
    {
        long dx = mul(tangentX, speed);
        long dy = mul(tangentY, speed);
        backWheel.vx += dx;
        backWheel.vy += dy;
        frontWheel.vx += dx;
        frontWheel.vy += dy;
    }

    static long mul(long a, long b)
    {
        return a * b >> 16;
    }

    static long sqrt(long value)
    {
        long root = 0L;
        for (long bit = 1L << 62; bit != 0L; bit >>= 2)
        {
            if (value >= root + bit)
            {
                value -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
        }
        return root;
    }

    /**
     * Angle of (x, y) in radians, 16.16, within about 0.004.
     */
    static long atan2(long y, long x)
    {
        long ax = Math.abs(x);
        long ay = Math.abs(y);
        if (ax == 0L && ay == 0L)
        {
            return 0L;
        }
        long z = ay <= ax ? (ay << 16) / ax : (ax << 16) / ay;
        long angle = (51472L * z >> 16) + (17891L * (z * (ONE - z) >> 16) >> 16);
        if (ay > ax)
        {
            angle = (PI >> 1) - angle;
        }
        if (x < 0L)
        {
            angle = PI - angle;
        }
        return y < 0L ? -angle : angle;
    }
}
