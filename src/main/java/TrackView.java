import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One ride: the ground built from a list of track pieces, its items, hint signs and checkpoints,
 * the finish line, the camera and the drawing of it all.
 *
 * <p>World units are pixels with y pointing up. The ground is a line through nodes with a
 * surface per segment: 0 plain, 1 deadly, 2 rough (drains health), 3 mud (slows), 4 plank.</p>
 */
public final class TrackView
{
    /**
     * Track pieces by id. Each is a list of (op, a, b): op 0 to 4 adds ground a units long rising
     * b with surface op; 5 puts item a (0 boost, 1 to 3 points, 4 repair) b units above the
     * ground; 6 puts hint sign a (2 to 7); 7 puts a checkpoint. The finish line is added after
     * the last piece.
     */
    private static final short[][] PIECES = {
        // 0 flat run
        {0, 100, 0},
        // 1 first lessons: a tabletop, an item, a plank, mud (3 signs)
        {6, 4, 0, 0, 40, 0, 0, 30, 16, 0, 40, 0, 0, 48, -16, 0, 30, 0, 5, 1, 10, 0, 40, 0, 6, 2, 0,
            0, 40, 0, 4, 50, 0, 0, 40, 0, 6, 5, 0, 0, 30, 0, 3, 60, 0, 0, 40, 0},
        // 2 more lessons: rough ground, a boost item, a drop to jump off (2 signs)
        {6, 5, 0, 0, 30, 0, 2, 40, 0, 0, 40, 0, 5, 0, 10, 0, 30, 0, 6, 3, 0, 0, 40, 0, 0, 24, 12,
            0, 4, -28, 0, 60, 0},
        // 3 tabletop
        {0, 30, 0, 0, 30, 16, 0, 40, 0, 0, 48, -16, 0, 30, 0},
        // 4 big jump onto a long landing slope, room for a flip
        {6, 6, 0, 0, 40, 0, 0, 44, 40, 0, 0, -48, 0, 40, 0, 0, 130, -90, 0, 40, 0},
        // 5 bump
        {0, 30, 10, 0, 30, -10},
        // 6 three small bumps
        {0, 16, 5, 0, 16, -5, 0, 16, 5, 0, 16, -5, 0, 16, 5, 0, 16, -5},
        // 7 plank
        {6, 2, 0, 0, 40, 0, 4, 60, 0, 0, 30, 0},
        // 8 jump onto a plank
        {0, 30, 0, 0, 30, 16, 0, 10, 0, 0, 0, -16, 0, 20, 0, 4, 60, 0, 0, 30, 0},
        // 9 rough patch
        {6, 5, 0, 0, 30, 0, 2, 50, 0, 0, 30, 0},
        // 10 mud
        {0, 30, 0, 3, 80, 0, 0, 30, 0},
        // 11 deadly pit that only a boosted jump clears
        {6, 3, 0, 0, 150, 0, 0, 40, 32, 0, 0, -100, 1, 106, 0, 0, 0, 68, 0, 60, -30, 0, 60, 0},
        // 12 small deadly pit behind a kicker
        {6, 7, 0, 0, 40, 0, 0, 24, 12, 0, 0, -50, 1, 30, 0, 0, 0, 38, 0, 40, 0},
        // 13 items over a bump
        {0, 20, 0, 5, 2, 10, 0, 30, 14, 5, 3, 30, 0, 30, -14, 5, 1, 10, 0, 30, 0},
        // 14 checkpoint
        {0, 30, 0, 7, 0, 0, 0, 30, 0},
        // 15 hill
        {0, 60, 20, 0, 40, 0, 0, 60, -20},
        // 16 repair and boost items
        {0, 30, 0, 5, 4, 10, 0, 30, 0, 5, 0, 10, 0, 30, 0},
        // 17 valley
        {0, 80, -30, 0, 40, 0, 0, 80, 30},
    };
    private static final int[] GROUND = {0x3A7D2A, 0xB07A38, 0x6E7480};
    /** Colours of the ground line for surfaces 1 to 4; plain ground uses a darker ground colour. */
    private static final int[] EDGE = {0, 0xE01010, 0x4A3A2A, 0x3A2A10, 0xD8A848};

    public static int backgroundColor;
    public static int width;
    public static int height;
    /** X of the finish line in whole units. */
    public static int trackLength;

    public Image[] images;
    public Image spriteImage;
    public int startMarker;
    public int hintIndex;
    /** Checkpoints passed in this attempt, at most 3. */
    public int checkpoint;
    /** Set by crash. */
    public boolean finished;
    public int finishStage;
    public long finishTime;

    int[] nodeX;
    int[] nodeY;
    long[] tangentX;
    long[] tangentY;
    int[] surface;
    private int nodes;
    private int[] markX;
    private int[] markY;
    /** 0 to 4 item, 10 + code hint sign, 20 checkpoint. */
    private int[] markKind;
    private boolean[] markDone;
    private int marks;
    private final int world;
    private RiderPhysics ride;
    private int markerX;
    private int cameraX;
    private int cameraY;

    public TrackView(short[] record, int world)
    {
        this.world = world;
        int size = 8;
        for (int index = 1; index <= record[0]; index++)
        {
            size += piece(record[index]).length / 3;
        }
        nodeX = new int[size];
        nodeY = new int[size];
        surface = new int[size];
        markX = new int[size];
        markY = new int[size];
        markKind = new int[size];
        markDone = new boolean[size];
        addGround(-200, 0, 0);
        addGround(260, 0, 0);
        startMarker = 40;
        int checkpoints = 0;
        for (int index = 1; index <= record[0]; index++)
        {
            short[] ops = piece(record[index]);
            for (int op = 0; op < ops.length; op += 3)
            {
                int x = nodeX[nodes - 1];
                if (ops[op] < 5)
                {
                    addGround(ops[op + 1], ops[op + 2], ops[op]);
                }
                else if (ops[op] != 7 || checkpoints++ < 3)
                {
                    markX[marks] = x;
                    markY[marks] = nodeY[nodes - 1] + ops[op + 2];
                    markKind[marks++] = ops[op] == 5 ? ops[op + 1] : ops[op] == 6 ? 10 + ops[op + 1] : 20;
                }
            }
        }
        addGround(30, 0, 0);
        trackLength = nodeX[nodes - 1];
        addGround(800, 0, 0);
        tangentX = new long[nodes];
        tangentY = new long[nodes];
        for (int i = 0; i + 1 < nodes; i++)
        {
            long dx = nodeX[i + 1] - nodeX[i];
            long dy = nodeY[i + 1] - nodeY[i];
            long length = RiderPhysics.sqrt(dx * dx + dy * dy << 32);
            tangentX[i] = (dx << 32) / length;
            tangentY[i] = (dy << 32) / length;
        }
    }

    private static short[] piece(int id)
    {
        return id >= 0 && id < PIECES.length ? PIECES[id] : PIECES[0];
    }

    /**
     * Adds a node dx to the right of the last one and dy higher; the segment to it has the
     * given surface. The first call places the first node.
     */
    private void addGround(int dx, int dy, int kind)
    {
        if (nodes > 0)
        {
            surface[nodes - 1] = kind;
            dx += nodeX[nodes - 1];
            dy += nodeY[nodes - 1];
        }
        nodeX[nodes] = dx;
        nodeY[nodes++] = dy;
    }

    /**
     * The segment under x (16.16): the last one of non-zero width starting at or left of x.
     */
    final int segmentAt(long x)
    {
        int at = (int)(x >> 16);
        int low = 0;
        int high = nodes - 2;
        while (low < high)
        {
            int mid = low + high + 1 >> 1;
            if (nodeX[mid] <= at)
            {
                low = mid;
            }
            else
            {
                high = mid - 1;
            }
        }
        while (low > 0 && nodeX[low + 1] == nodeX[low])
        {
            low--;
        }
        return low;
    }

    /**
     * Height of the ground at x, both 16.16.
     */
    final long groundAt(long x)
    {
        int i = segmentAt(x);
        long dx = nodeX[i + 1] - nodeX[i];
        long y = (long)nodeY[i] << 16;
        return dx == 0L ? y : y + ((x - ((long)nodeX[i] << 16)) * (nodeY[i + 1] - nodeY[i]) / dx);
    }

    public final void prepare()
    {
        images = new Image[41];
        for (int index = 0; index < images.length; index++)
        {
            images[index] = Platform.loadImage(index < 6 || index > 37 ? 393216 + index : -1);
        }
        spriteImage = images[5];
    }

    public final void release()
    {
        images = null;
        spriteImage = null;
        ride = null;
    }

    public final void setViewport(int w, int h)
    {
        width = w;
        height = h;
    }

    /**
     * Draws the score marker at x (whole units): where a trick last paid, or the start.
     */
    public final void placeMarker(int x)
    {
        markerX = x;
    }

    public final void setRider(RiderPhysics rider)
    {
        ride = rider;
        reset();
        resetCamera();
    }

    /**
     * Puts the rider back at the start with full health and clears the attempt.
     */
    public final void reset()
    {
        ride.place(10L << 16, 5L << 16);
        ride.refill();
        finished = false;
        finishStage = 0;
        checkpoint = 0;
        hintIndex = 0;
        markerX = startMarker;
        for (int index = 0; index < marks; index++)
        {
            if (markKind[index] >= 10)
            {
                markDone[index] = false;
            }
        }
    }

    public final void resetItems()
    {
        for (int index = 0; index < marks; index++)
        {
            if (markKind[index] < 10)
            {
                markDone[index] = false;
            }
        }
    }

    public final void resetCamera()
    {
        cameraX = targetX();
        cameraY = targetY();
    }

    private int targetX()
    {
        return (ride.backWheel.position.getX() + ride.frontWheel.position.getX() >> 1) - width / 3 - Scroller.offsetX;
    }

    private int targetY()
    {
        return (int)(ride.backWheel.position.y + ride.frontWheel.position.y >> 17) + height * 2 / 3 + Scroller.offsetY;
    }

    /**
     * False from the finish line on.
     */
    public final boolean contains(Position position)
    {
        return position.getX() < trackLength;
    }

    /**
     * Ends the ride in a crash at race time t (ms); the wreck then runs through the finish stages.
     */
    public final void crash(long t)
    {
        finished = true;
        finishStage = 0;
        finishTime = t;
    }

    /**
     * One finish stage per 100 ms of race time after the crash, up to 8.
     */
    public final void advanceFinish(long t)
    {
        finishStage = (int)Math.min(8L, (t - finishTime) / 100L);
    }

    /**
     * Called by the rider after each step: takes items, passes signs and checkpoints, moves the
     * camera.
     */
    final void follow()
    {
        Position back = ride.backWheel.position;
        Position front = ride.frontWheel.position;
        for (int index = 0; index < marks; index++)
        {
            int kind = markKind[index];
            if (markDone[index])
            {
                continue;
            }
            if (kind < 10)
            {
                if (near(back, index) || near(front, index))
                {
                    markDone[index] = true;
                    RideGame.instance.applyBonus(kind);
                }
            }
            else if (front.getX() >= markX[index])
            {
                markDone[index] = true;
                if (kind == 20)
                {
                    checkpoint++;
                }
                else if (RideGame.gameMode != 3)
                {
                    RideGame.instance.showHint(kind - 10);
                }
                else if (hintIndex < 8)
                {
                    RideGame.instance.showLevelMessage(++hintIndex);
                }
            }
        }
        cameraX += (targetX() - cameraX) / 3;
        cameraY += (targetY() - cameraY) / 4;
    }

    /**
     * Whether a wheel centre is within reach of item mark i (the rider sits above the wheels).
     */
    private boolean near(Position wheel, int i)
    {
        int dx = wheel.getX() - markX[i];
        int dy = markY[i] - (int)(wheel.y >> 16);
        return dx > -10 && dx < 10 && dy > -10 && dy < 24;
    }

    public final void paint(Graphics g)
    {
        int right = cameraX + width;
        for (int i = 0; i + 1 < nodes; i++)
        {
            if (nodeX[i + 1] < cameraX || nodeX[i] > right)
            {
                continue;
            }
            int x1 = nodeX[i] - cameraX;
            int y1 = cameraY - nodeY[i];
            int x2 = nodeX[i + 1] - cameraX;
            int y2 = cameraY - nodeY[i + 1];
            g.setColor(GROUND[world % 3]);
            g.fillTriangle(x1, y1, x2, y2, x2, height);
            g.fillTriangle(x1, y1, x1, height, x2, height);
            int kind = surface[i];
            g.setColor(kind == 0 ? GROUND[world % 3] >> 1 & 0x7F7F7F : EDGE[kind]);
            // Mud and planks are drawn thicker, raised by a pixel.
            int top = kind > 2 ? -1 : 0;
            for (int line = top; line < (kind == 3 ? 3 : 2); line++)
            {
                g.drawLine(x1, y1 + line, x2, y2 + line);
            }
            if (kind == 1 || kind == 2)
            {
                // Spikes on deadly ground, stones on rough ground.
                for (int x = x1 + 3; x < x2; x += 6)
                {
                    int y = y1 + (y2 - y1) * (x - x1) / (x2 - x1);
                    if (kind == 1)
                    {
                        g.fillTriangle(x - 3, y, x + 3, y, x, y - 6);
                    }
                    else
                    {
                        g.fillRect(x - 1, y - 2, 3, 2);
                    }
                }
            }
        }
        for (int index = 0; index < marks; index++)
        {
            int x = markX[index] - cameraX;
            int y = cameraY - markY[index];
            int kind = markKind[index];
            if (x < -20 || x > width + 20 || markDone[index] && kind < 10)
            {
                continue;
            }
            if (kind < 10)
            {
                g.drawImage(images[kind], x, y, Graphics.HCENTER | Graphics.VCENTER);
                continue;
            }
            g.setColor(0x303030);
            g.drawLine(x, y, x, y - 22);
            if (kind < 20)
            {
                g.drawImage(images[38 + kind % 3], x, y - 20, Graphics.HCENTER | Graphics.BOTTOM);
            }
            else
            {
                g.setColor(markDone[index] ? 0x10A010 : 0x2040E0);
                g.fillTriangle(x, y - 22, x + 10, y - 18, x, y - 14);
            }
        }
        int finish = trackLength - cameraX;
        int ground = cameraY - (int)(groundAt((long)trackLength << 16) >> 16);
        for (int row = 0; row < 8; row++)
        {
            g.setColor(row % 2 == 0 ? 0 : 0xFFFFFF);
            g.fillRect(finish - 2, ground - 32 + row * 4, 4, 4);
        }
        g.drawImage(spriteImage, markerX - cameraX, cameraY - (int)(groundAt((long)markerX << 16) >> 16), Graphics.HCENTER | Graphics.BOTTOM);
        paintBike(g);
    }

    /**
     * The bike as lines: wheels, frame and rider. After a crash the rider lies beside the bike
     * and sparks spread with the finish stage.
     */
    private void paintBike(Graphics g)
    {
        Position back = ride.backWheel.position;
        Position front = ride.frontWheel.position;
        int bx = back.getX() - cameraX;
        int by = cameraY - (int)(back.y >> 16);
        int fx = front.getX() - cameraX;
        int fy = cameraY - (int)(front.y >> 16);
        // Frame direction and its upward normal on the screen, in 24ths of a unit.
        int ux = fx - bx;
        int uy = fy - by;
        int nx = uy;
        int ny = -ux;
        if (finished)
        {
            nx = 0;
            ny = -24;
            g.setColor(0xFF8000);
            for (int ray = 0; ray < 9; ray++)
            {
                int reach = finishStage * 3;
                g.drawLine(bx + ux / 2, by + uy / 2, bx + ux / 2 + (ray % 3 - 1) * reach, by + uy / 2 + (ray / 3 - 1) * reach);
            }
        }
        g.setColor(0x202020);
        g.drawArc(bx - 5, by - 5, 10, 10, 0, 360);
        g.drawArc(fx - 5, fy - 5, 10, 10, 0, 360);
        int seatX = bx + (ux * 9 + nx * 9) / 24;
        int seatY = by + (uy * 9 + ny * 9) / 24;
        int barX = bx + (ux * 20 + nx * 12) / 24;
        int barY = by + (uy * 20 + ny * 12) / 24;
        g.setColor(0xC02020);
        g.drawLine(bx, by, seatX, seatY);
        g.drawLine(seatX, seatY, barX, barY);
        g.drawLine(barX, barY, fx, fy);
        g.drawLine(bx, by, fx, fy);
        int headX = bx + (ux * 11 + nx * 19) / 24;
        int headY = by + (uy * 11 + ny * 19) / 24;
        if (finished)
        {
            headX = fx + 12;
            headY = fy - 2;
            seatX = fx + 2;
            seatY = fy;
        }
        g.setColor(0x203080);
        g.drawLine(seatX, seatY, headX, headY);
        g.drawLine((seatX + headX) / 2, (seatY + headY) / 2, barX, barY);
        g.fillArc(headX - 3, headY - 3, 7, 7, 0, 360);
    }
}
