/*
 * Walks a fresh start through states 23, 24, 7, 6 and 0, pressing FIRE at each. It checks that
 * state 7 shows a two-item menu and that the sound level ends up non-zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start sequence from the splash to the main menu. */
public class StartTest {
    @Test
    public void startShowsSplashLanguageSoundPromptThenMainMenu() {
        GameEngine engine = Emulator.start();
        Emulator.waitState(23, 10000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(24, 5000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(7, 5000);
        assertEquals(2, engine.menu.itemCount);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(6, 5000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(0, 5000);
        assertTrue(Platform.getSoundLevel() != 0);
    }
}
