/*
 * Walks the headless game to its main menu, picks Exit with UP then FIRE, and checks the host no
 * longer runs the game's MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in the main menu ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() {
        Emulator.toMainMenu();
        DCRide midlet = Emulator.midlet();
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DCRide);
    }
}
