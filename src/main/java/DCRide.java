import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: makes the fonts, MainScreen (which makes RideGame and loads the saved settings
 * and campaign) and the engine, and shows the engine's canvas.
 */
public final class DCRide extends MIDlet {
    GameEngine engine;

    protected void startApp() {
        if (engine == null) {
            Platform.midlet = this;
            try {
                BitmapFont big = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0x391205);
                BitmapFont medium = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, 0x391205);
                BitmapFont small = new BitmapFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, -1);
                engine = new GameEngine(this, new MainScreen(this, big, medium, small));
            } catch (IOException ex) {
                notifyDestroyed();
                return;
            }
        }
        Display.getDisplay(this).setCurrent(engine);
        engine.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.stop();
        }
    }

    /** Applies language entry i. */
    public void applySelection(int i) {
        if (i >= 0 && i < Platform.getEntries().length) {
            Platform.loadLanguage(Platform.getEntries()[i][1]);
        }
    }
}
