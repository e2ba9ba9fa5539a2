import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The engine that drives MainScreen: a full-screen canvas, its frame loop and the state table.
 *
 * <p>Menu states are built from {@link #menus} and {@link #items}; every other state is custom and
 * painted and updated by MainScreen. On entering a state the resource groups it no longer needs are
 * released, the ones it needs are initialised (a load of several steps shows the progress bar), its
 * menu is built, and then MainScreen's setState runs.</p>
 */
public final class GameEngine extends Canvas implements Runnable {
    /** Added to an item's text id: the item is an off/on choice. */
    private static final int CHOICE = 0x10000;

    /** A row per menu state: state, menu type, layout type, title text (-1 none), next state. */
    private static final int[][] menus = {
        {0, 1, 0, -1, -1},
        {3, 1, 0, 44, -1},
        {6, 4, 0, 22, 0},
        {7, 1, 0, 36, 6},
        {8, 1, 0, 36, -3},
        {9, 1, 0, 25, -1},
        {10, 4, 0, 29, -1},
        {12, 1, 0, 43, -1},
        {13, 1, 0, 38, -1},
        {14, 1, 0, 42, -1},
        {15, 1, 3, 31, -1},
        {21, 1, 0, 39, -1},
        {22, 1, 0, -1, -1},
        {65537, 1, 0, 33, -1},
    };

    /**
     * A row per menu item: state, slot, text (CHOICE added for an off/on choice), command, target
     * (-1 stay, -3 back), condition (0 none; above 0 the item shows only when isEnabled holds; below
     * 0 it picks the target: the target when isEnabled(-condition) holds, else the last column).
     */
    private static final int[][] items = {
        {0, 0, -1, -1, 27, 40},
        {0, 1, 1, -1, 12, 0},
        {0, 2, 39, -1, 21, 0},
        {0, 3, 3, -1, 3, 0},
        {0, 5, 4, -1, 26, 0},
        {0, 7, 5, 3, -1, 0},
        {3, 0, CHOICE + 13, 23, -1, 0},
        {3, 3, 14, -1, 8, 0},
        {3, 4, 15, -1, 22, 0},
        {3, 5, 20, -1, 32, 41},
        {3, 6, 21, -1, -3, 37},
        {6, 0, 23, 28, 0, 0},
        {6, 1, 24, 29, 0, 0},
        {9, 0, 26, 14, 30, 0},
        {9, 1, 27, 10, 30, 0},
        {9, 2, CHOICE + 13, 11, -1, 0},
        {9, 5, 28, -1, 10, 0},
        {10, 0, 30, -1, 0, 0},
        {12, 0, 6, -1, 35, 43},
        {12, 1, 7, 27, 35, 0},
        {12, 2, 8, -1, 13, 0},
        {12, 3, 9, -1, 13, 0},
        {13, 0, 240, 19, 14, -44, 35},
        {13, 1, 241, 20, 14, -44, 35},
        {13, 2, 242, 21, 14, -44, 35},
        {14, 0, 10, -1, 35, 0},
        {14, 1, 11, -1, 35, 0},
        {14, 2, 12, -1, 35, 0},
        {21, 0, 31, 22, 15, 0},
        {21, 1, 240, 2, 35, 0},
        {21, 2, 241, 2, 35, 0},
        {21, 3, 242, 2, 35, 0},
        {22, 0, 32, -1, -3, 0},
        {65537, 0, 34, -257, 30, 0},
        {65537, 1, 35, -257, 30, 0},
    };

    /** Where a custom state's update code leads: state, code, target (-3 back). */
    private static final int[][] codes = {
        {23, -2, 24}, {24, -2, 7}, {27, -2, -3}, {32, -2, -3},
        {30, 4, 9}, {30, 6, 0}, {30, 7, 35}, {30, 8, 0}, {30, 9, 35},
        {35, 15, 65537}, {35, 16, 12}, {35, 6, 0},
    };

    /** Text id of a softkey command's label: LABELS + command. */
    private static final int LABELS = 300;

    static GameEngine instance;
    /** MainScreen's repaint request; this engine paints every frame. */
    static boolean dirty;
    boolean exitRequested;

    private final DCRide midlet;
    final MainScreen screen;
    int state = -1;
    Menu menu;
    private boolean running;
    private long lastFrame;
    private final Vector events = new Vector();
    /** The states to go back to, newest last. */
    private final Vector history = new Vector();
    private final boolean[] loaded = new boolean[7];
    /** A state being entered, -1 for none; its loads run over several frames. */
    int entering = -1;
    private int group;
    private int step;
    private int percent = -1;
    private int keyDelay;

    GameEngine(DCRide midlet, MainScreen screen) {
        this.midlet = midlet;
        this.screen = screen;
        instance = this;
        setFullScreenMode(true);
        enter(23);
    }

    void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    void stop() {
        running = false;
    }

    public void run() {
        lastFrame = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            RideGame.frameTime = now;
            int delta = (int) (now - lastFrame);
            lastFrame = now;
            frame(delta);
            // every frame paints: the ride and the map move, and MainScreen asks for no repaint
            // (dirty) in the states after a ride until the main menu
            repaint();
            serviceRepaints();
            if (exitRequested) {
                running = false;
                midlet.notifyDestroyed();
                return;
            }
            long spent = System.currentTimeMillis() - now;
            if (spent < 50) {
                try {
                    Thread.sleep(50 - spent);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /** One frame: the pending load, then the queued keys, then MainScreen's update of the state. */
    void frame(int delta) {
        if (entering != -1) {
            load();
            return;
        }
        keyDelay -= delta;
        while (!events.isEmpty()) {
            int[] event = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            if (keyDelay <= 0) {
                key(event[0], event[1]);
            }
        }
        int code = screen.update(state, delta);
        Platform.pressedSoftkey = -1;
        if (menu != null) {
            int[] activated = screen.isDialogPending() ? null : menu.update(delta);
            if (activated != null) {
                activate(activated[0], activated[1]);
            }
        } else if (code == -3) {
            back();
        } else if (code == -2 || code > 0) {
            for (int i = 0; i < codes.length; i++) {
                if (codes[i][0] == state && codes[i][1] == code) {
                    go(codes[i][2]);
                }
            }
        }
    }

    private void key(int type, int key) {
        if (type == 3) {
            Platform.pressedSoftkey = key;
        } else if (type == 0 && Platform.mapKey(key) == KEY_NUM5) {
            // fire acts as the confirm softkey
            Platform.pressedSoftkey = Platform.softkeys[1];
        }
        if (menu != null && !screen.isDialogPending()) {
            menu.handleKey(key, type);
        }
        screen.handleKey(state, key, type);
    }

    /** A menu item or a softkey was activated in a menu state. */
    private void activate(int slot, int command) {
        if (command == 5 || command == 7) {
            back();
            return;
        }
        int[] item = item(state, slot);
        screen.onCommand(command);
        if (screen.isDialogPending() || exitRequested) {
            return;
        }
        int target = row(menus, state)[4];
        if (item != null) {
            target = item[4];
            if (item[5] < 0 && !screen.isEnabled(-item[5])) {
                target = item[6];
            }
        }
        if (target == 10 && RideGame.gameMode != 6) {
            // only a campaign has a position to keep before quitting
            target = 0;
        }
        go(target);
    }

    private void go(int target) {
        if (target == -3) {
            back();
        } else if (target != -1) {
            history.addElement(new Integer(state));
            enter(target);
        }
    }

    private void back() {
        if (MainScreen.isNavigable(state) && !history.isEmpty()) {
            enter(((Integer) history.lastElement()).intValue());
        }
    }

    /** Starts entering state s, or the next state when MainScreen does not allow s. */
    private void enter(int s) {
        while (!screen.isAllowed(s)) {
            s = row(menus, s)[4];
        }
        for (int i = 0; i < history.size(); i++) {
            if (((Integer) history.elementAt(i)).intValue() == s) {
                history.setSize(i);
            }
        }
        if (s == 0) {
            history.removeAllElements();
        }
        for (int g = 0; g < loaded.length; g++) {
            if (loaded[g] && !needs(s, g)) {
                screen.release(g);
                loaded[g] = false;
            }
        }
        entering = s;
        group = 0;
        step = 0;
        percent = -1;
    }

    /** Runs init steps of the groups the entered state needs, then finishes the entry. */
    private void load() {
        long start = System.currentTimeMillis();
        while (group < loaded.length) {
            if (loaded[group] || !needs(entering, group)) {
                group++;
                step = 0;
                continue;
            }
            int count = screen.getStepCount(group);
            if (step >= count) {
                loaded[group] = true;
                continue;
            }
            screen.initGroup(group, step++);
            if (count > 1) {
                percent = step * 100 / count;
                if (System.currentTimeMillis() - start > 40) {
                    return;
                }
            }
        }
        percent = -1;
        int s = entering;
        entering = -1;
        menu = null;
        Platform.clearSoftkeys();
        int[] row = row(menus, s);
        Menu next = row != null ? build(s, row) : null;
        int previous = state;
        state = s;
        screen.setState(previous, s, next);
        menu = next;
        keyDelay = MainScreen.getDelayFor(s);
        screen.prepareState(s, 1);
        if (row == null && s >= 27 && s <= 33 && s != 30) {
            Platform.setupState(s, -1, null, 0);
        }
        events.removeAllElements();
    }

    private Menu build(int s, int[] row) {
        Menu m = new Menu();
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == s) {
                count = Math.max(count, items[i][1] + 1);
            }
        }
        screen.fillMenu(s, m, row[1], count, row[2]);
        if (row[3] != -1) {
            MainScreen.addTextItem(m, Platform.getText(row[3]), null, -1);
        }
        int focus = -1;
        for (int i = 0; i < items.length; i++) {
            int[] item = items[i];
            String label = item[0] == s ? screen.getLabel(s, item[2] & 0xffff, item[1]) : null;
            if (label == null || item[5] > 0 && !screen.isEnabled(item[5])) {
                continue;
            }
            if (item[2] >= CHOICE) {
                screen.addChoiceItem(s, m, item[1], label, null, null,
                        new String[] {Platform.getText(16), Platform.getText(17)}, null, null, item[3]);
            } else {
                screen.addLabelRow(s, m, item[1], 0, label, null, null, item[3]);
            }
            if (focus == -1) {
                focus = item[1];
            }
        }
        screen.updateMenuAction(s, m, 1);
        screen.updateMenuAction(s, m, 2);
        screen.layoutMenu(m);
        if (focus != -1) {
            MainScreen.setItem(m, focus);
        }
        Platform.setSoftkey(0, 1);
        if (MainScreen.isNavigable(s) && !history.isEmpty()) {
            Platform.setSoftkey(s == 22 ? 7 : 5, 3);
        }
        return m;
    }

    private static boolean needs(int s, int g) {
        switch (s) {
            case 23:
            case 24:
                return g == 4;
            case 30:
                return g == 2;
            case 35:
                return g == 5;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
                return false;
            default:
                return g == 0 || g == 2 && (s == 9 || s == 10) || g == 3 && s == 3 || g == 5 && s == 65537
                        || g == 6 && s == 15;
        }
    }

    private static int[] row(int[][] table, int s) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == s) {
                return table[i];
            }
        }
        return null;
    }

    private static int[] item(int s, int slot) {
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == s && items[i][1] == slot) {
                return items[i];
            }
        }
        return null;
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (percent >= 0) {
            screen.paintProgress(g, percent);
            return;
        }
        if (entering != -1 || state == -1) {
            return;
        }
        if (menu != null) {
            screen.paintMenu(state, g, menu);
        } else {
            screen.paintState(state, g);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        int y = Platform.getHeight() - 2;
        if (Platform.softkeys[1] != -1) {
            RideGame.smallFont.drawString(g, Platform.getText(LABELS + Platform.softkeys[1]), 2, y,
                    Graphics.LEFT | Graphics.BOTTOM);
        }
        if (Platform.softkeys[3] != -1) {
            RideGame.smallFont.drawString(g, Platform.getText(LABELS + Platform.softkeys[3]),
                    Platform.getWidth() - 2, y, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    protected void keyPressed(int key) {
        int position = key == LEFT_SOFTKEY ? 1 : key == RIGHT_SOFTKEY ? 3 : -1;
        synchronized (events) {
            events.addElement(new int[] {0, key});
            if (position != -1) {
                // a softkey with no command of its own gives the unlabelled one (position 0)
                int command = Platform.softkeys[position] != -1 ? Platform.softkeys[position] : Platform.softkeys[0];
                if (command != -1) {
                    events.addElement(new int[] {3, command});
                }
            }
        }
    }

    protected void keyReleased(int key) {
        events.addElement(new int[] {1, key});
    }

    protected void hideNotify() {
        screen.setPaused(true);
    }

    protected void showNotify() {
        screen.setPaused(false);
        screen.reset();
        screen.skipNextKey();
    }

    /** A fresh frame clock after the program was hidden. */
    void refresh() {
        lastFrame = System.currentTimeMillis();
    }

    /** The ride goes on after the pause menu: keys pressed in the menu do not reach it. */
    void pause() {
        events.removeAllElements();
        lastFrame = System.currentTimeMillis();
    }

    /** Opens url through the host; false when it did not open. */
    static boolean openUrl(String url) {
        try {
            instance.midlet.platformRequest(url);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** The host's raw codes of the left and right softkeys. */
    static final int LEFT_SOFTKEY = -6;
    static final int RIGHT_SOFTKEY = -7;
}
