import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing helpers shared by the menus, dialogs and the route map.
 */
public final class Draw {
    /** Dash pattern: DASH_ON pixels drawn, then DASH_OFF skipped. */
    private static final int DASH_ON = 4;
    private static final int DASH_OFF = 3;

    private static boolean dashed;
    private static int patternPos;
    private static int boxColour = 0x391205;
    private static Image boxImage;

    private Draw() {
    }

    /**
     * The step to add this frame so that a value reaches its target (remaining away) at the end
     * of duration ms, slowing down as it gets there (quadratic ease-out).
     */
    public static int ease(int dt, int duration, int elapsed, int remaining) {
        int left = duration - elapsed;
        if (dt >= left) {
            return remaining;
        }
        if (dt <= 0) {
            return 0;
        }
        // remaining scales as (left / duration)^2, so this frame takes 1 - ((left - dt) / left)^2.
        return (int) ((long) remaining * dt * (2 * left - dt) / ((long) left * left));
    }

    /** Back to a solid line, pattern restarting at its first pixel. */
    public static void resetPattern() {
        dashed = false;
        patternPos = 0;
    }

    public static void setDashed() {
        dashed = true;
    }

    /**
     * Draws a line in the current colour; when dashed, the pattern goes on from where the last
     * call left it.
     */
    public static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (!dashed) {
            g.drawLine(x1, y1, x2, y2);
            return;
        }
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            if (patternPos < DASH_ON) {
                g.fillRect(x1, y1, 1, 1);
            }
            patternPos = (patternPos + 1) % (DASH_ON + DASH_OFF);
            if (x1 == x2 && y1 == y2) {
                break;
            }
            int e2 = err << 1;
            if (e2 > -dy) {
                err -= dy;
                x1 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    /**
     * dir 1 up, 2 down, 3 right, 4 left. The arrow bobs 0..3 px in its direction with the clock.
     * Without an image a small triangle is filled in the current colour.
     */
    public static void drawArrow(Graphics g, int x, int y, int dir, Image image, int anchor) {
        int t = (int) (System.currentTimeMillis() / 100 % 6);
        int bob = t < 4 ? t : 6 - t;
        switch (dir) {
            case 1: y -= bob; break;
            case 2: y += bob; break;
            case 3: x += bob; break;
            case 4: x -= bob; break;
            default: break;
        }
        if (image != null) {
            g.drawImage(image, x, y, anchor);
            return;
        }
        int s = 8;
        // Top left corner of an s x s box placed by the anchor.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= s >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= s;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= s >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= s;
        }
        int h = s >> 1;
        switch (dir) {
            case 1: g.fillTriangle(x + h, y, x, y + s, x + s, y + s); break;
            case 2: g.fillTriangle(x, y, x + s, y, x + h, y + s); break;
            case 3: g.fillTriangle(x, y, x, y + s, x + s, y + h); break;
            default: g.fillTriangle(x + s, y, x + s, y + s, x, y + h); break;
        }
    }

    /**
     * Sets the colour, and the image tiled over it (none when null), for the next drawBox.
     */
    public static void tint(Image image, int colour) {
        boxImage = image;
        boxColour = colour;
    }

    /** A filled panel in the tint colour with a 1 px border halfway to white. */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(boxColour);
        g.fillRect(x, y, w, h);
        if (boxImage != null) {
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(x, y, w, h);
            int iw = Math.max(1, boxImage.getWidth());
            int ih = Math.max(1, boxImage.getHeight());
            for (int ty = y; ty < y + h; ty += ih) {
                for (int tx = x; tx < x + w; tx += iw) {
                    g.drawImage(boxImage, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(cx, cy, cw, ch);
        }
        g.setColor(((boxColour >> 1) & 0x7F7F7F) + 0x808080);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws frame number frame of a strip of frames frameWidth wide laid side by side in image.
     */
    public static void drawTiles(Graphics g, int x, int y, int anchor, Image image, int frameWidth, int frame) {
        if (image == null || frameWidth <= 0) {
            return;
        }
        int count = Math.max(1, image.getWidth() / frameWidth);
        frame = ((frame % count) + count) % count;
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, image.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
    }
}
