import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {
	private Menu menu;
	private Image img;
	private Image img2;
	private int w;
	private int h;
	private String[] lines;

	/**
	 * Always uses the full 176x205 box, the same size Level passes to init.
	 */
	public final void showDialog(String s, String s1, Image image1) {
		init(s, s1, image1, 176, 205);
	}

	public final void init(String s, String s1, Image image1, int w1, int h1) {
		// A null image keeps the one from the previous init, so clearAll is what drops it.
		if (image1 != null) {
			img = image1;
		}

		w = w1;
		h = h1;

		img2 = Platform.loadImage(-1);

		// Height left for the menu: the box height minus 4 plus one (font height + 2) row per
		// wrapped line, and 4 plus the image height. With h1 205, three lines and a 12 px font:
		// 205 - (4 + 3 * 14) = 159.
		int spaceForImage = h1;

		lines = null;
		if (s != null) {
			lines = Menu.wrap(s, RideGame.font, w1);
			int textHeight = RideGame.font.getHeight() + 2;
			spaceForImage = spaceForImage - (4 + (lines.length * textHeight));
		}

		if (img != null) {
			spaceForImage = spaceForImage - (4 + img.getHeight());
		}

		menu = new Menu();
		menu.setFonts(RideGame.font, RideGame.smallFont, null);

		int menuHeight = 0;

		// A dialog with neither text nor image gives the menu 3 rows and takes 4 more pixels off
		// its space.
		if (s != null || img != null) {
			menuHeight = 1;
			menu.setAlign(-1);
		} else {
			spaceForImage = spaceForImage - 4;
			menuHeight = 3;
			menu.setAlign(2);
		}

		menu.init(1, 1, menuHeight);
		menu.setItem(0, 1, s1, null, -1);
		menu.layout(w1 - 4 - 6, spaceForImage - 8, false);
	}

	public final void paint(Graphics g, int width2, int height2, int width3) {
		// Centred horizontally on x 88, half of the 176 wide screen, and vertically on height2.
		int x = 88 - (w >> 1);
		int y = height2 - (h >> 1);

		Draw.tint(img2, 0x391205);
		Draw.drawBox(g, x, y, w, h);

		if (lines != null) {
			y += 4;
			for (int i = 0; i < lines.length; i++) {
				RideGame.font.drawString(g, lines[i], x + (w >> 1), y, Graphics.HCENTER | Graphics.TOP);
				y += (RideGame.font.getHeight() + 2);
			}
			y += 4;
		}

		if (img != null) {
			g.drawImage(img, x + ((w) >> 1), y, Graphics.HCENTER | Graphics.TOP);
			y += img.getHeight();
		}

		if (menu != null) {
			menu.paint(g, x, y);
		}
	}

	/**
	 * Needs init first; after clearAll the menu is null.
	 */
	public final void moveCursor(int key, int action) {
		menu.handleKey(key, action);
	}

	/**
	 * Passes the time step to the menu (its scrolling); nothing after clearAll.
	 */
	public final void update(int delta) {
		if (menu != null) {
			menu.update(delta);
		}
	}

	public final void setSelection(int i) {
		menu.setFocus(i);
	}

	public final void clearAll() {
		menu = null;
		w = h = 0;
		img2 = null;
		img = null;
		lines = null;
	}
}
