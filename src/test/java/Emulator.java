import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game once per test JVM in MicroEmulator's headless host and drives it by its keys. */
final class Emulator {
    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';
    static final int SOFT_LEFT = GameEngine.LEFT_SOFTKEY, SOFT_RIGHT = GameEngine.RIGHT_SOFTKEY;

    static GameEngine engine;

    /** Boots the MIDlet with the game's own JAD properties and waits for the first screen. */
    static synchronized GameEngine start() {
        if (engine == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                    "src/main/jad/dcride.jad", "DCRide"});
            waitUntil(() -> GameEngine.instance != null, 10000);
            engine = GameEngine.instance;
        }
        return engine;
    }

    static DCRide midlet() {
        return (DCRide) MIDletBridge.getCurrentMIDlet();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void key(int code) {
        engine.keyPressed(code);
        sleep(100);
        engine.keyReleased(code);
        sleep(150);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Waits until the engine shows state s (its loads done); fails after ms. */
    static void waitState(int s, long ms) {
        waitUntil(() -> engine.state == s && engine.entering == -1, ms);
        sleep(150);
    }

    static void waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the engine is in state " + (engine != null ? engine.state : -1));
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Moves the focus of the shown menu to slot, then selects it. */
    static void choose(int slot) {
        for (int i = 0; i < 10 && engine.menu.selected != slot; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the main menu through play, race (slot 2) or trial (slot 3), world 0 and its map to the bike. */
    static void toBikeChoice(int mode) {
        toMainMenu();
        choose(1);
        waitState(12, 5000);
        choose(mode);
        waitState(13, 5000);
        choose(0);
        if (mode == 3) {
            waitState(14, 5000);
            choose(0);
        }
        waitState(35, 5000);
        key(FIRE);
        waitState(65537, 5000);
    }

    /** Picks the first bike, waits for the ride and closes its start dialog. */
    static void ride() {
        choose(0);
        waitState(30, 10000);
        waitUntil(() -> RideGame.instance.showDialog, 5000);
        key(FIRE);
    }

    /** Presses fire on the result pages until the summary's softkeys show. */
    static void toSummary(int command) {
        for (int i = 0; i < 10 && !showsSoftkey(command); i++) {
            key(FIRE);
        }
    }

    /** The confirm softkey holds command over two frames (RideGame sets them anew every frame). */
    private static boolean showsSoftkey(int command) {
        sleep(200);
        boolean first = Platform.softkeys[1] == command;
        sleep(60);
        return first && Platform.softkeys[1] == command;
    }

    /** A private field of RideGame (owner null for a static one). */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = RideGame.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Ends the MIDlet and starts it anew in the same host, as a user restarts the program. */
    static void restart() {
        DCRide midlet = midlet();
        midlet.destroyApp(true);
        midlet.engine = null;
        engine = null;
        GameEngine.instance = null;
        midlet.startApp();
        engine = GameEngine.instance;
    }

    /** From the start: the start images, the language list, the sound prompt, to the main menu. */
    static void toMainMenu() {
        start();
        for (int i = 0; i < 6 && engine.state != 0 && MainScreen.isNavigable(engine.state); i++) {
            key(SOFT_RIGHT);
            sleep(300);
        }
        if (engine.state == 0 && engine.entering == -1) {
            return;
        }
        waitUntil(() -> engine.state == 23 || engine.state == 24, 10000);
        key(FIRE);
        waitState(24, 5000);
        key(FIRE);
        waitUntil(() -> engine.entering == -1 && (engine.state == 7 || engine.state == 6), 5000);
        if (engine.state == 7) {
            key(FIRE);
            waitState(6, 5000);
        }
        key(DOWN);
        key(FIRE);
        waitState(0, 5000);
    }
}
