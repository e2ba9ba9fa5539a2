/*
 * Picks German from the language list at first start and checks that its text shows at once, is
 * saved as setting 1 and comes back after a restart; then switches back to English through the
 * options and checks that setting 0 is saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language list at first start and from the options. */
public class LanguageTest {
    @Test
    public void languageIsPreviewedAppliedSavedAndUsedAtTheNextStart() {
        GameEngine engine = Emulator.start();
        Emulator.waitUntil(() -> engine.state == 23, 10000);
        Emulator.keys(Emulator.FIRE, Emulator.FIRE);
        Emulator.waitState(7, 5000);
        Emulator.key(Emulator.DOWN);
        assertEquals("Spielen", Platform.getText(1));
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(6, 5000);
        assertEquals(1, Platform.loadRecord("settings")[0]);

        // Loading English first means the German text after the restart can only come from the
        // saved setting.
        Platform.loadLanguage("en");
        Emulator.restart();
        Emulator.waitUntil(() -> Emulator.engine.state == 23, 10000);
        Emulator.keys(Emulator.FIRE, Emulator.FIRE);
        // With a language saved, the list is skipped and state 6 follows.
        Emulator.waitState(6, 5000);
        assertEquals("Spielen", Platform.getText(1));

        // from the options: back to English
        Emulator.keys(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitState(0, 5000);
        Emulator.choose(3);
        Emulator.waitState(3, 5000);
        Emulator.choose(3);
        Emulator.waitState(8, 5000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3, 5000);
        assertEquals("Play", Platform.getText(1));
        assertEquals(0, Platform.loadRecord("settings")[0]);
    }
}
