import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's layer over MIDP: texts and languages, images and data files, records, keys and
 * softkeys, sound and the application properties.
 *
 * <p>Resource ids are pack &lt;&lt; 16 | index; each id is one file, /res/ID.png (image), /res/ID.bin
 * (data) or /res/ID.wav (sound). Texts come from /lang/CODE.txt, one "id=text" line each.</p>
 */
public final class Platform {
    /** The languages as {name, code}. */
    private static final String[][] entries = {{"English", "en"}, {"Deutsch", "de"}};

    /** Application property names by index: 2 carrier, 5 links, 7 language. */
    private static final String[] propertyNames = {
        null, null, "Ride-Carrier", null, null, "Ride-Links", null, "Ride-Language"};

    static MIDlet midlet;

    /** The command bound to each softkey position: 0 unlabelled (either free side), 1 left, 3 right. */
    static final int[] softkeys = {-1, -1, -1, -1};

    /** The command of this frame's softkey press, -1 for none; the engine sets and clears it. */
    static int pressedSoftkey = -1;

    private static String[] texts;
    private static int soundLevel = 3;
    private static Player music;
    private static Player sound;
    private static SubMenu options;

    public static String getText(int id) {
        if (texts == null) {
            loadLanguage(entries[Math.max(getSelectedIndex(), 0)][1]);
        }
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    /** Fills {0}, {1}, ... with the arguments. */
    public static String format(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        int open;
        while ((open = text.indexOf('{', i)) != -1) {
            int close = text.indexOf('}', open);
            if (close == -1) {
                break;
            }
            out.append(text.substring(i, open));
            int arg = Integer.parseInt(text.substring(open + 1, close));
            out.append(arg < args.length ? args[arg] : "");
            i = close + 1;
        }
        return out.append(text.substring(i)).toString();
    }

    public static String[][] getEntries() {
        return entries;
    }

    /** The entry that application property 7 names, else -1. */
    public static int getSelectedIndex() {
        String code = property(7);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i][1].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /** Switches the texts to the language with this code. */
    public static void loadLanguage(String code) {
        String[] table = new String[400];
        String data = "";
        try {
            data = new String(loadFile("/lang/" + code + ".txt"), "UTF-8");
        } catch (IOException ex) {
        }
        int start = 0;
        while (start < data.length()) {
            int end = data.indexOf('\n', start);
            if (end == -1) {
                end = data.length();
            }
            String line = data.substring(start, end);
            int eq = line.indexOf('=');
            if (eq > 0) {
                table[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1).trim();
            }
            start = end + 1;
        }
        texts = table;
    }

    public static Image loadImage(int id) {
        if (id == -1) {
            return null;
        }
        try {
            return Image.createImage("/res/" + id + ".png");
        } catch (IOException ex) {
            return null;
        }
    }

    /** The bytes of data file id; empty when it is missing. */
    public static byte[] loadResource(int id) {
        return loadFile("/res/" + id + ".bin");
    }

    public static DataInputStream openResource(int id) {
        return new DataInputStream(new ByteArrayInputStream(loadResource(id)));
    }

    private static byte[] loadFile(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = Platform.class.getResourceAsStream(name);
        try {
            if (in != null) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
        } catch (IOException ex) {
        }
        return out.toByteArray();
    }

    /** The bytes kept in record store name, or null when there are none. */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Keeps data as the one record of store name; the last argument is not used here. */
    public static void saveRecord(String name, byte[] data, int unused) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /** Plays sound id in a loop (loops -1) or loops times; nothing while the sound is off. */
    public static void playMusic(int id, int loops) {
        stopMusic();
        music = play(id, loops);
    }

    public static void stopMusic() {
        music = stop(music);
    }

    public static void playSound(int id) {
        stopSound();
        sound = play(id, 1);
    }

    public static void stopSound() {
        sound = stop(sound);
    }

    private static Player play(int id, int loops) {
        if (id == -1 || soundLevel == 0) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(Platform.class.getResourceAsStream("/res/" + id + ".wav"), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Throwable ex) {
            // an audio device that fails is ignored
            return null;
        }
    }

    private static Player stop(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable ex) {
            }
        }
        return null;
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    /** 0 silences the game and stops what plays; any other level lets it sound. */
    public static void setSoundLevel(int level) {
        soundLevel = level;
        if (level == 0) {
            stopMusic();
            stopSound();
        }
    }

    public static int getWidth() {
        return 176;
    }

    public static int getHeight() {
        return 205;
    }

    public static int getSoftkeyHeight() {
        return 16;
    }

    public static void setSoftkey(int cmd, int pos) {
        softkeys[pos] = cmd;
    }

    public static void clearSoftkeys() {
        for (int i = 0; i < softkeys.length; i++) {
            softkeys[i] = -1;
        }
    }

    public static int getPressedSoftkey() {
        return pressedSoftkey;
    }

    /** 0 when cmd is the command on the confirm (left) softkey, else 1. */
    public static int getSoftkeyCommand(int cmd) {
        return cmd == softkeys[1] ? 0 : 1;
    }

    /** The host's key codes as 50 up, 52 left, 53 fire, 54 right, 56 down; other keys keep their code. */
    public static int mapKey(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return key;
        }
        int action = 0;
        try {
            action = GameEngine.instance.getGameAction(key);
        } catch (Exception ex) {
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            default:
                return key;
        }
    }

    /** Application property i, null when absent. */
    public static String property(int i) {
        if (i < 0 || i >= propertyNames.length || propertyNames[i] == null || midlet == null) {
            return null;
        }
        return midlet.getAppProperty(propertyNames[i]);
    }

    /** A text that follows item texts of kind i (2: a link item). */
    public static String suffix(int i) {
        return getText(170 + i);
    }

    /** Gives a custom state of the engine the select and back softkeys. */
    public static void setupState(int state, int title, Image image, int flags) {
        clearSoftkeys();
        setSoftkey(0, 1);
        setSoftkey(5, 3);
    }

    public static SubMenu getOptionsMenu() {
        if (options == null) {
            options = new SubMenu();
        }
        return options;
    }
}
