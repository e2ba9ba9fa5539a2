// A plain stand-in for the platform's options module, not the real module. It shows one simple
// page so that the options states can be entered and left.
import javax.microedition.lcdui.Image;

public class SubMenu {
    public boolean active;
    public boolean busy;
    public Menu menu;

    /** 0 while the page runs; 1 once its item is activated or Back (command 5) is pressed. */
    public int update(int delta) {
        if (menu == null) {
            return 1;
        }
        int[] command = menu.update(delta);
        return command != null && (command[1] == 0 || command[1] == 5) ? 1 : 0;
    }

    public boolean prepare(int page) {
        menu = new Menu();
        menu.init(1, 1, 1);
        menu.setTitle(getTitle(), (Image) null, 1);
        menu.setItem(0, 1, "Page " + page, null, 0);
        menu.layout(176, 205, false);
        active = true;
        return true;
    }

    public void close() {
        active = false;
        menu = null;
    }

    public String getTitle() {
        return Platform.getText(150);
    }
}
