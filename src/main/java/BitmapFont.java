import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A thin wrapper over a MIDP system font: one colour and an optional outline.
 */
public final class BitmapFont {
    private final Font font;
    private final int colour;
    private final int outlineColour;

    /**
     * outlineColour -1 draws no outline. The IOException is part of the signature the callers
     * expect; a system font needs no resource.
     */
    public BitmapFont(Font font, int colour, int outlineColour) throws IOException {
        this.font = font != null ? font : Font.getDefaultFont();
        this.colour = colour;
        this.outlineColour = outlineColour;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // Graphics.drawString takes no VCENTER: centre by hand on the font height.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        g.setFont(font);
        if (outlineColour >= 0) {
            g.setColor(outlineColour);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return s == null ? 0 : font.stringWidth(s);
    }
}
