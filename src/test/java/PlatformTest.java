/*
 * Checks Platform's static helpers once the Emulator has started. These are numbered-argument
 * formatting, mapping the engine's game-action key codes to keypad codes, reading properties and
 * link entries, and checking that the English and German text tables fill the same ids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules of the platform layer that the game rests on. */
public class PlatformTest {
    @Test
    public void formatFillsEachNumberedArgument() {
        // {0} and {1} are replaced by the array entries in order. Text without placeholders comes
        // back unchanged, even with an empty array.
        assertEquals("Attempt 2: 3", Platform.format("Attempt {0}: {1}", new String[] {"2", "3"}));
        assertEquals("no args", Platform.format("no args", new String[0]));
    }

    @Test
    public void keysMapToTheKeypadCodesAndOthersKeepTheirCode() {
        GameEngine engine = Emulator.start();
        // Each direction's code, as the engine reports it, becomes a keypad digit code: UP 50,
        // LEFT 52, FIRE 53, RIGHT 54, DOWN 56. Other codes, such as KEY_NUM7 and -6, come back as
        // given.
        assertEquals(50, Platform.mapKey(engine.getKeyCode(Canvas.UP)));
        assertEquals(52, Platform.mapKey(engine.getKeyCode(Canvas.LEFT)));
        assertEquals(53, Platform.mapKey(engine.getKeyCode(Canvas.FIRE)));
        assertEquals(54, Platform.mapKey(engine.getKeyCode(Canvas.RIGHT)));
        assertEquals(56, Platform.mapKey(engine.getKeyCode(Canvas.DOWN)));
        assertEquals(Canvas.KEY_NUM7, Platform.mapKey(Canvas.KEY_NUM7));
        assertEquals(-6, Platform.mapKey(-6));
    }

    @Test
    public void absentPropertiesAreNullAndPresentOnesComeFromTheJad() {
        Emulator.start();
        // Properties 7 and 40 read as null and property 2 as "none". getSelectedIndex is -1, and
        // parseLinks yields three entries, the last of them null.
        assertNull(Platform.property(7));
        assertNull(Platform.property(40));
        assertEquals(-1, Platform.getSelectedIndex());
        assertEquals("none", Platform.property(2));
        assertArrayEquals(new String[] {"http://localhost/games&aid=YOUR_APP_ID&clk=0&car=none&lng=en", "nolink", null},
                LinkBanner.parseLinks());
    }

    @Test
    public void eachLanguageHasEveryTextOfTheOther() {
        Emulator.start();
        // For each id below 400, the text must be non-empty in both languages or in neither. The
        // language is switched for every id and left on English at the end, so later tests see
        // English text.
        for (int id = 0; id < 400; id++) {
            Platform.loadLanguage("en");
            boolean english = Platform.getText(id).length() > 0;
            Platform.loadLanguage("de");
            assertEquals("text " + id, english, Platform.getText(id).length() > 0);
        }
        Platform.loadLanguage("en");
    }
}
