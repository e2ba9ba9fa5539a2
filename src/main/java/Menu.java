import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A column of item slots under an optional title: the game's menus, dialog bodies and link pages.
 * itemBounds holds four ints per item: top (from the first row, before scrolling), height, left
 * and width, all in the menu's own coordinates. Fonts, alignment and margins outlive init.
 */
public final class Menu {
    private static final int TITLE_COLOUR = 0x391205;
    private static final int FOCUS_COLOUR = 0xAE3B04;
    private static final int BOX_COLOUR = 0xDEB856;
    private static final int SCROLL_TIME = 200;

    public int type, layoutType, x, y, selected, itemCount;
    public int[] values, itemWidths, itemStates, itemBounds;
    public Sprite[] itemSprites, itemOffSprites;
    public int[] margins = { 2, 4 };
    public int contentX, contentWidth, contentHeight, visibleHeight, totalHeight;
    public int lineHeight, rowHeight, titleWidth, titlePadding;
    public boolean hideTitle = true, bordered;

    /** Style per slot: -1 empty, 0 a menu row, 1 a wrapped text block. */
    private int[] styles, commands;
    private String[] texts;
    private String[][] lines, choices;
    private Image[][] images, offImages;
    private String title;
    private Image titleImage;
    private Sprite titleSprite;
    private BitmapFont titleFont, itemFont, focusFont;
    private int titleFlags, titleHeight, align, width, height, inset, top, inner, textStep;
    private int scrollY, scrollTarget, scrollTime;
    private int[] pending;

    /**
     * type 1 a full-screen list under a title bar, 4 and 5 a small bordered box. layoutType 0 item
     * rows of rowHeight, 1 text rows of lineHeight + 4, anything else (3) free-flowing lines.
     */
    public void init(int type, int itemCount, int layoutType) {
        this.type = type;
        this.layoutType = layoutType;
        this.itemCount = itemCount = Math.max(0, itemCount);
        bordered = type == 4 || type == 5;
        x = y = selected = 0;
        values = new int[itemCount];
        itemWidths = new int[itemCount];
        itemStates = new int[itemCount];
        itemBounds = new int[itemCount << 2];
        itemSprites = new Sprite[itemCount];
        itemOffSprites = new Sprite[itemCount];
        styles = new int[itemCount];
        commands = new int[itemCount];
        texts = new String[itemCount];
        lines = new String[itemCount][];
        choices = new String[itemCount][];
        images = new Image[itemCount][];
        offImages = new Image[itemCount][];
        for (int i = 0; i < itemCount; i++) {
            styles[i] = -1;
        }
        setTitle(null, (Image) null, 0);
        scrollY = scrollTarget = scrollTime = 0;
        pending = null;
    }

    /** style 0 a one-line row (images left of the text), 1 a wrapped block (images above). */
    public void setItem(int idx, int style, String text, Image[] images, int cmd) {
        styles[idx] = style == 0 ? 0 : 1;
        texts[idx] = text;
        this.images[idx] = images;
        offImages[idx] = null;
        choices[idx] = null;
        commands[idx] = cmd;
        itemWidths[idx] = imagesSize(images, true);
    }

    /** A row showing "text: choice", choices[values[idx]]; offImages replace images at value 0. */
    public void setChoiceItem(int idx, String text, Image[] images, String[] choices, Image[] offImages, int cmd) {
        setItem(idx, 0, text, images, cmd);
        this.choices[idx] = choices;
        this.offImages[idx] = offImages;
        itemWidths[idx] = Math.max(itemWidths[idx], imagesSize(offImages, true));
    }

    /** Sets the title; flags is its Graphics anchor in the title bar (LEFT, RIGHT, VCENTER). */
    public void setTitle(String title, Image image, int flags) {
        this.title = title;
        titleImage = image;
        titleSprite = null;
        titleFlags = flags;
        hideTitle = title == null && image == null;
    }

    public void setTitle(String title, Sprite sprite, int flags) {
        setTitle(title, (Image) null, flags);
        titleSprite = sprite;
        hideTitle = title == null && sprite == null;
    }

    public void setFonts(BitmapFont titleFont, BitmapFont itemFont, BitmapFont focusFont) {
        this.titleFont = titleFont != null ? titleFont : this.titleFont;
        this.itemFont = itemFont != null ? itemFont : this.itemFont;
        this.focusFont = focusFont != null ? focusFont : this.focusFont;
    }

    /** Negative: left-aligned; anything else (2): centred. */
    public void setAlign(int a) {
        align = a;
    }

    /**
     * Lays the items out in w x h. measureOnly places every item at contentX and gives
     * contentWidth as the widest item plus both side margins (what layoutMenu sizes boxes by).
     */
    public void layout(int w, int h, boolean measureOnly) {
        width = w;
        height = h;
        BitmapFont tf = titleFont(), f = itemFont(), ff = focusFont();
        lineHeight = Math.max(f.getHeight(), ff.getHeight());
        rowHeight = Math.max(lineHeight + 6, MainScreen.itemHeight);
        int rowStep = layoutType == 1 ? lineHeight + 4 : rowHeight;
        textStep = layoutType == 1 ? lineHeight + 4 : lineHeight + 2;
        inset = bordered ? 4 : 0;
        titleWidth = titlePadding = titleHeight = 0;
        if (!hideTitle) {
            int gw = titleSprite != null ? titleSprite.getWidth() : titleImage != null ? titleImage.getWidth() : 0;
            int gh = titleSprite != null ? titleSprite.getHeight() : titleImage != null ? titleImage.getHeight() : 0;
            titleWidth = gw + (gw > 0 && title != null ? 2 : 0) + tf.stringWidth(title);
            titlePadding = 2 * Math.max(4, margins[1]);
            int th = Math.max(gh, title != null ? tf.getHeight() : 0);
            titleHeight = type == 1 ? Math.max(MainScreen.topOffset, th) : th + 4;
        }
        top = inset + titleHeight + margins[0];
        contentX = inset + margins[1];
        inner = Math.max(1, w - 2 * contentX);
        int pos = 0, widest = 0;
        for (int i = 0; i < itemCount; i++) {
            int iw = 0, ih = 0;
            if (styles[i] == 0) {
                int gw = graphicWidth(i), tw = labelWidth(i, f, ff);
                iw = gw + (gw > 0 && tw > 0 ? 2 : 0) + tw;
                ih = Math.max(rowStep, graphicHeight(i));
            } else if (styles[i] > 0) {
                lines[i] = wrap(texts[i], f, inner);
                iw = graphicWidth(i);
                for (int l = 0; l < lines[i].length; l++) {
                    iw = Math.max(iw, f.stringWidth(lines[i][l]));
                }
                int gh = graphicHeight(i);
                ih = (gh > 0 ? gh + 2 : 0) + lines[i].length * textStep;
            }
            iw = Math.min(iw, inner);
            int b = i << 2;
            itemBounds[b] = pos;
            itemBounds[b + 1] = ih;
            itemBounds[b + 2] = measureOnly || align < 0 ? contentX : contentX + ((inner - iw) >> 1);
            itemBounds[b + 3] = iw;
            pos += ih;
            widest = Math.max(widest, iw);
        }
        contentHeight = pos;
        contentWidth = measureOnly ? widest + 2 * margins[1] : w - 2 * inset;
        // A titled full-screen list keeps its rows clear of the softkey bar.
        int bottom = type == 1 && !hideTitle ? Platform.getSoftkeyHeight() : 2;
        visibleHeight = Math.max(0, h - top - inset - bottom);
        if (contentHeight > visibleHeight && layoutType <= 1) {
            // whole rows only, as layoutMenu trims its boxes
            visibleHeight -= visibleHeight % (layoutType == 0 ? rowHeight : textStep);
        }
        totalHeight = titleHeight + margins[0] + contentHeight + bottom;
        if (!measureOnly) {
            setFocus(selected);
            show(selected, true);
        }
    }

    public void paint(Graphics g) {
        paint(g, x, y);
    }

    public void paint(Graphics g, int ox, int oy) {
        BitmapFont f = itemFont(), ff = focusFont();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (bordered) {
            Draw.tint(null, BOX_COLOUR);
            Draw.drawBox(g, ox, oy, width, height);
        }
        if (!hideTitle) {
            paintTitle(g, ox, oy + inset);
        }
        int areaX = ox + inset, areaY = oy + top, areaW = width - 2 * inset;
        g.clipRect(areaX, areaY, areaW, visibleHeight);
        boolean rows = !textOnly();
        for (int i = 0; i < itemCount; i++) {
            int b = i << 2, iy = areaY + itemBounds[b] - scrollY, ih = itemBounds[b + 1];
            if (styles[i] < 0 || iy + ih <= areaY || iy >= areaY + visibleHeight) {
                continue;
            }
            boolean focus = rows && i == selected;
            if (focus) {
                g.setColor(FOCUS_COLOUR);
                g.fillRect(areaX, iy, areaW, ih);
            }
            int gw = graphicWidth(i), gh = graphicHeight(i);
            if (styles[i] == 0) {
                int ix = ox + itemBounds[b + 2];
                paintGraphic(g, i, ix, iy + ((ih - gh) >> 1));
                BitmapFont font = focus ? ff : f;
                font.drawString(g, label(i, values[i]), ix + gw + (gw > 0 ? 2 : 0),
                        iy + ((ih - font.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                continue;
            }
            int left = ox + contentX, centre = left + (inner >> 1);
            if (gh > 0) {
                paintGraphic(g, i, align < 0 ? left : centre - (gw >> 1), iy);
                iy += gh + 2;
            }
            for (int l = 0; lines[i] != null && l < lines[i].length; l++, iy += textStep) {
                if (align < 0) {
                    f.drawString(g, lines[i][l], left, iy, Graphics.TOP | Graphics.LEFT);
                } else {
                    f.drawString(g, lines[i][l], centre, iy, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
        int max = maxScroll();
        if (max > 0 && visibleHeight > 0) {
            // scroll bar along the right edge of the rows
            int bar = Math.max(4, visibleHeight * visibleHeight / contentHeight);
            g.setColor(TITLE_COLOUR);
            g.fillRect(areaX + areaW - 3, areaY + (visibleHeight - bar) * scrollY / max, 2, bar);
        }
    }

    /**
     * type 0 a key press (raw code), 3 a softkey press (key is its command), others ignored.
     */
    public void handleKey(int key, int type) {
        if (type == 3) {
            pending = Platform.getSoftkeyCommand(key) == 0 ? activation() : new int[] { selected, key };
            return;
        }
        if (type != 0) {
            return;
        }
        int k = Platform.mapKey(key);
        boolean choice = selectable(selected) && choices[selected] != null && choices[selected].length > 0;
        if (k == Canvas.KEY_NUM2 || k == Canvas.KEY_NUM8) {
            int d = k == Canvas.KEY_NUM2 ? -1 : 1;
            if (textOnly()) {
                scrollTo(scrollTarget + d * textStep, false);
            } else {
                moveFocus(d);
                show(selected, false);
            }
        } else if (k == Canvas.KEY_NUM5) {
            if (choice) {
                values[selected] = (values[selected] + 1) % choices[selected].length;
            }
            pending = activation();
        } else if ((k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6) && choice) {
            int n = choices[selected].length;
            values[selected] = (values[selected] + (k == Canvas.KEY_NUM6 ? 1 : n - 1)) % n;
            pending = activation();
        }
    }

    /** {index, cmd} once after an activation, else null; also moves the scrolling on. */
    public int[] update(int delta) {
        if (scrollY != scrollTarget) {
            scrollY += Draw.ease(delta, SCROLL_TIME, scrollTime, scrollTarget - scrollY);
            scrollTime += delta;
        }
        int[] r = pending;
        pending = null;
        return r;
    }

    public void reset() {
        pending = null;
        scrollY = scrollTarget = scrollTime = 0;
        show(selected, true);
    }

    public void setFocus(int i) {
        selected = i;
        if (!selectable(i)) {
            moveFocus(1);
        }
        show(selected, false);
    }

    /**
     * Breaks text at the two characters backslash and n and at spaces so each line fits width;
     * a word wider than width gets a line of its own.
     */
    public static String[] wrap(String text, BitmapFont font, int width) {
        Vector<String> out = new Vector<String>();
        for (int start = 0, end = 0; text != null && end >= 0; start = end + 2) {
            end = text.indexOf("\\n", start);
            String para = end < 0 ? text.substring(start) : text.substring(start, end);
            String line = "";
            for (int p = 0; p <= para.length();) {
                int sp = para.indexOf(' ', p) < 0 ? para.length() : para.indexOf(' ', p);
                String word = para.substring(p, sp);
                p = sp + 1;
                if (word.length() == 0) {
                    continue;
                }
                String joined = line.length() == 0 ? word : line + ' ' + word;
                if (line.length() == 0 || font.stringWidth(joined) <= width) {
                    line = joined;
                } else {
                    out.addElement(line);
                    line = word;
                }
            }
            out.addElement(line);
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private void paintTitle(Graphics g, int ox, int oy) {
        if (type == 1) {
            // the bar of a full-screen list spans the screen even when the menu is shifted
            g.setColor(TITLE_COLOUR);
            g.fillRect(0, oy, Math.max(ox + width, Platform.getWidth()), titleHeight);
        }
        int pad = titlePadding >> 1;
        // HCENTER (or no horizontal bit) centres, so the engine's -1 gives a centred title
        int h = titleFlags & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int tx = h == Graphics.LEFT ? ox + inset + pad
                : h == Graphics.RIGHT ? ox + width - inset - pad - titleWidth
                : ox + ((width - titleWidth) >> 1);
        int gw = 0;
        if (titleSprite != null) {
            titleSprite.setPosition(tx, titleY(oy, titleSprite.getHeight()));
            titleSprite.paint(g);
            gw = titleSprite.getWidth() + 2;
        } else if (titleImage != null) {
            g.drawImage(titleImage, tx, titleY(oy, titleImage.getHeight()), Graphics.TOP | Graphics.LEFT);
            gw = titleImage.getWidth() + 2;
        }
        titleFont().drawString(g, title, tx + gw, titleY(oy, titleFont().getHeight()), Graphics.TOP | Graphics.LEFT);
    }

    private int titleY(int oy, int h) {
        int free = titleHeight - h;
        return oy + ((titleFlags & Graphics.VCENTER) != 0 ? free >> 1 : Math.min(2, free >> 1));
    }

    /** The item's sprite, else its images side by side; the on ones while values[i] != 0. */
    private void paintGraphic(Graphics g, int i, int gx, int gy) {
        boolean on = values[i] != 0;
        Sprite s = on && itemSprites[i] != null || itemOffSprites[i] == null ? itemSprites[i] : itemOffSprites[i];
        if (s != null) {
            s.setPosition(gx, gy);
            s.paint(g);
            return;
        }
        Image[] imgs = on && images[i] != null || offImages[i] == null ? images[i] : offImages[i];
        for (int k = 0; imgs != null && k < imgs.length; k++) {
            if (imgs[k] != null) {
                g.drawImage(imgs[k], gx, gy, Graphics.TOP | Graphics.LEFT);
                gx += imgs[k].getWidth() + 2;
            }
        }
    }

    /** Width (itemWidths, widened by the sprites) and height of the item's graphic. */
    private int graphicWidth(int i) {
        return Math.max(itemWidths[i], Math.max(spriteSize(itemSprites[i], true), spriteSize(itemOffSprites[i], true)));
    }

    private int graphicHeight(int i) {
        int h = Math.max(imagesSize(images[i], false), imagesSize(offImages[i], false));
        return Math.max(h, Math.max(spriteSize(itemSprites[i], false), spriteSize(itemOffSprites[i], false)));
    }

    private static int spriteSize(Sprite s, boolean wide) {
        return s == null ? 0 : wide ? s.getWidth() : s.getHeight();
    }

    /** Images side by side, 2 px apart: their total width or their greatest height. */
    private static int imagesSize(Image[] imgs, boolean wide) {
        int n = 0;
        for (int k = 0; imgs != null && k < imgs.length; k++) {
            if (imgs[k] != null) {
                n = wide ? n + (n > 0 ? 2 : 0) + imgs[k].getWidth() : Math.max(n, imgs[k].getHeight());
            }
        }
        return n;
    }

    /** A row's text, with the chosen value of a choice item. */
    private String label(int i, int value) {
        String[] c = choices[i];
        if (c == null || c.length == 0) {
            return texts[i];
        }
        String v = c[(value % c.length + c.length) % c.length];
        return texts[i] == null ? v : texts[i] + ": " + v;
    }

    /** The widest the row's text gets, over every choice and both fonts. */
    private int labelWidth(int i, BitmapFont f, BitmapFont ff) {
        int w = 0, n = choices[i] == null ? 1 : Math.max(1, choices[i].length);
        for (int v = 0; v < n; v++) {
            w = Math.max(w, Math.max(f.stringWidth(label(i, v)), ff.stringWidth(label(i, v))));
        }
        return w;
    }

    private boolean selectable(int i) {
        return i >= 0 && i < itemCount && styles[i] >= 0 && itemStates[i] == 0;
    }

    /** No menu rows: up and down scroll the text instead of moving the focus. */
    private boolean textOnly() {
        for (int i = 0; i < itemCount; i++) {
            if (styles[i] == 0) {
                return false;
            }
        }
        return true;
    }

    private void moveFocus(int d) {
        for (int n = 1; n <= itemCount; n++) {
            int i = ((selected + d * n) % itemCount + itemCount) % itemCount;
            if (selectable(i)) {
                selected = i;
                return;
            }
        }
    }

    private int[] activation() {
        return new int[] { selected, selectable(selected) ? commands[selected] : -1 };
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - visibleHeight);
    }

    /** Scrolls so that item i is in view, its top first when it is taller than the view. */
    private void show(int i, boolean snap) {
        int t = scrollTarget, b = i << 2;
        if (i >= 0 && i < itemCount) {
            t = Math.min(itemBounds[b], Math.max(t, itemBounds[b] + itemBounds[b + 1] - visibleHeight));
        }
        scrollTo(t, snap);
    }

    private void scrollTo(int t, boolean snap) {
        t = Math.max(0, Math.min(t, maxScroll()));
        scrollTime = t != scrollTarget ? 0 : scrollTime;
        scrollTarget = t;
        scrollY = snap ? t : scrollY;
    }

    /** The fonts, defaulting to RideGame's (set after this class loads, so read late). */
    private BitmapFont titleFont() {
        return titleFont != null ? titleFont : RideGame.font;
    }

    private BitmapFont itemFont() {
        return itemFont != null ? itemFont : RideGame.smallFont;
    }

    private BitmapFont focusFont() {
        return focusFont != null ? focusFont : itemFont();
    }
}
