import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialog {
	private Menu menu;
	private Image image;
	private Image boxImage;
	private int w;
	private int h;
	private String[] lines;

	/**
	 * Always uses the full 176x205 box, the same size Level passes to init.
	 */
	public final void showDialog(String title, String text, Image image) {
		init(title, text, image, 176, 205);
	}

	public final void init(String title, String text, Image image, int width, int height) {
		// A null image keeps the one from the previous init, so clearAll is what drops it.
		if (image != null) {
			this.image = image;
		}

		w = width;
		h = height;

		boxImage = Platform.loadImage(-1);

		// Height left for the menu: the box height minus 4 plus one (font height + 2) row per
		// wrapped line, and 4 plus the image height. With height 205, three lines and a 12 px font:
		// 205 - (4 + 3 * 14) = 159.
		int menuSpace = height;

		lines = null;
		if (title != null) {
			lines = Menu.wrap(title, RideGame.font, width);
			int textHeight = RideGame.font.getHeight() + 2;
			menuSpace = menuSpace - (4 + (lines.length * textHeight));
		}

		if (this.image != null) {
			menuSpace = menuSpace - (4 + this.image.getHeight());
		}

		menu = new Menu();
		menu.setFonts(RideGame.font, RideGame.smallFont, null);

		int layoutType = 0;

		// A dialog with neither title nor image lays its text out as free-flowing lines (3), centred,
		// and takes 4 more pixels off its space.
		if (title != null || this.image != null) {
			layoutType = 1;
			menu.setAlign(-1);
		} else {
			menuSpace = menuSpace - 4;
			layoutType = 3;
			menu.setAlign(2);
		}

		menu.init(1, 1, layoutType);
		menu.setItem(0, 1, text, null, -1);
		menu.layout(width - 4 - 6, menuSpace - 8, false);
	}

	public final void paint(Graphics g, int centerX, int centerY, int anchor) {
		// Centred horizontally on x 88, half of the 176 wide screen, and vertically on centerY.
		int x = 88 - (w >> 1);
		int y = centerY - (h >> 1);

		Draw.tint(boxImage, 0x391205);
		Draw.drawBox(g, x, y, w, h);

		if (lines != null) {
			y += 4;
			for (int i = 0; i < lines.length; i++) {
				RideGame.font.drawString(g, lines[i], x + (w >> 1), y, Graphics.HCENTER | Graphics.TOP);
				y += (RideGame.font.getHeight() + 2);
			}
			y += 4;
		}

		if (image != null) {
			g.drawImage(image, x + (w >> 1), y, Graphics.HCENTER | Graphics.TOP);
			y += image.getHeight();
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

	public final void setSelection(int index) {
		menu.setFocus(index);
	}

	public final void clearAll() {
		menu = null;
		w = h = 0;
		boxImage = null;
		image = null;
		lines = null;
	}
}
