/*
 * Drives the menus of the headless game, which all tests share, through the sound toggle, the
 * award and records pages, the progress reset, the module page and the link pages. Each test
 * starts from the main menu and checks engine states, menu values and saved records; the last one
 * swaps in a host whose link request throws, so the game's failure path runs, and restores it
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/** The sound, records, options and link pages through the menus. */
public class MenuScreensTest {
    @Test
    public void soundFollowsThePromptAndTheOptionsItem() {
        Emulator.toMainMenu();
        int before = Platform.getSoundLevel();
        Emulator.choose(3);
        Emulator.waitState(3, 5000);
        // The first options item shows 0 while sound is off and 1 for any other level.
        assertEquals(before == 0 ? 0 : 1, Emulator.engine.menu.values[0]);
        Emulator.choose(0);
        // Selecting it toggles: level 0 becomes 3 and any other level becomes 0; the focus stays,
        // so the next FIRE toggles back.
        assertEquals(before == 0 ? 3 : 0, Platform.getSoundLevel());
        Emulator.key(Emulator.FIRE);
        assertEquals(before, Platform.getSoundLevel());
    }

    @Test
    public void awardRecordsPageThroughTwentyOneEntriesAndRecordsOpenAWorldMap() {
        Emulator.toMainMenu();
        Emulator.choose(2);
        Emulator.waitState(21, 5000);
        Emulator.choose(0);
        Emulator.waitState(15, 5000);
        // The award page holds 21 entries, 0 to 20: LEFT from 0 wraps to 20, then RIGHT twice goes
        // 20, 0, 1.
        Emulator.key(Emulator.LEFT);
        assertEquals(20, Emulator.engine.screen.awardIndex);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, Emulator.engine.screen.awardIndex);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(21, 5000);
        Emulator.choose(2);
        Emulator.waitState(35, 5000);
        // The third records entry opens the world map in mode 2 at world 1 with trackStage -1.
        assertEquals(2, RideGame.gameMode);
        assertEquals(1, RideGame.instance.campaignWorld);
        assertEquals(-1, RideGame.instance.trackStage);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(21, 5000);
    }

    @Test
    public void resetAfterItsConfirmClearsTheProgressAndTheModulePageRuns() {
        Emulator.toMainMenu();
        // Progress is set by hand so the reset has something to clear.
        RideGame.instance.levelScores[3] = 12000;
        RideGame.instance.maxWorld = 2;
        Emulator.choose(3);
        Emulator.waitState(3, 5000);
        Emulator.choose(4);
        Emulator.waitState(22, 5000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3, 5000);
        assertEquals(0, RideGame.instance.levelScores[3]);
        assertEquals(0, RideGame.instance.maxWorld);
        assertNotNull(Platform.loadRecord("ridesave"));

        Emulator.choose(5);
        Emulator.waitState(32, 5000);
        assertTrue(Platform.getOptionsMenu().active);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(3, 5000);
    }

    @Test
    public void linkPagesOpenALinkShowTheNoLinkNoticeAndTheFailureNotice() {
        Emulator.toMainMenu();
        Emulator.choose(5);
        Emulator.waitState(26, 5000);
        assertEquals(2, LinkBanner.menus.length);
        // There are two link entries: the second, reached with RIGHT, sets activeIndex to -2 for
        // the no-link notice, and FIRE there leaves 1.
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        assertEquals(-2, LinkBanner.activeIndex);
        Emulator.key(Emulator.FIRE);
        assertEquals(1, LinkBanner.activeIndex);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(0, 5000);

        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // From here on the host refuses every link request, so FIRE on the first entry sets
        // activeIndex to -1 for the failure notice.
        MIDletBridge.setMicroEmulator(new RefusingHost(host));
        try {
            Emulator.choose(5);
            Emulator.waitState(26, 5000);
            Emulator.key(Emulator.FIRE);
            assertEquals(-1, LinkBanner.activeIndex);
            Emulator.key(Emulator.FIRE);
            Emulator.waitState(0, 5000);
        } finally {
            // The host is shared by every test in this JVM, so it is put back even if an assertion
            // fails.
            MIDletBridge.setMicroEmulator(host);
        }
    }

    /** The host with no way to open a link. */
    static final class RefusingHost implements MicroEmulator {
        private final MicroEmulator host;

        RefusingHost(MicroEmulator host) {
            this.host = host;
        }

        /**
         * Throwing here makes the game's link request fail; all other calls pass to the real host
         * unchanged.
         */
        public boolean platformRequest(String url) {
            throw new SecurityException("no browser");
        }

        public RecordStoreManager getRecordStoreManager() {
            return host.getRecordStoreManager();
        }

        public Launcher getLauncher() {
            return host.getLauncher();
        }

        public String getAppProperty(String name) {
            return host.getAppProperty(name);
        }

        public java.io.InputStream getResourceAsStream(String name) {
            return host.getResourceAsStream(name);
        }

        public void notifyDestroyed(MIDletContext context) {
            host.notifyDestroyed(context);
        }

        public void destroyMIDletContext(MIDletContext context) {
            host.destroyMIDletContext(context);
        }

        public int checkPermission(String permission) {
            return host.checkPermission(permission);
        }
    }
}
