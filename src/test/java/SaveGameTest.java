/*
 * Checks that RideGame's save reaches a new instance through loadGame. One test writes campaign
 * position and scores and finds them restored. The other shows that a missing record reads as null
 * and that a five-byte "ridesave" record changes neither gameMode nor trackStage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The "ridesave" record kept in MicroEmulator's record store. */
public class SaveGameTest {
    @Test
    public void campaignPositionAndScoresComeBackInAFreshGame() {
        Emulator.start();
        RideGame game = new RideGame(RideGame.font, RideGame.smallFont);
        game.campaignWorld = 1;
        game.laneIndex = 2;
        game.trackStage = 3;
        game.levelScores[40] = 15500;
        game.bestScores[8] = 61000;
        // Both saveProgress and saveGame are called before a fresh RideGame loads.
        game.saveProgress();
        game.saveGame();

        // gameMode is reset first, so its 6 after loading comes from the record.
        RideGame.gameMode = 0;
        RideGame fresh = new RideGame(RideGame.font, RideGame.smallFont);
        fresh.loadGame();
        assertEquals(6, RideGame.gameMode);
        assertEquals(1, fresh.campaignWorld);
        assertEquals(2, fresh.laneIndex);
        assertEquals(3, fresh.trackStage);
        assertEquals(15500, fresh.levelScores[40]);
        assertEquals(61000, fresh.bestScores[8]);
    }

    @Test
    public void aMissingRecordIsNullAndAShortOneRestoresNothing() {
        Emulator.start();
        assertNull(Platform.loadRecord("no such record"));
        // With this five-byte record, loading leaves gameMode at 0 and trackStage at -1, while
        // levelDone[2] reads true and levelDone[3] false.
        Platform.saveRecord("ridesave", new byte[] {1, 1, 1, 0, 0}, 0);
        RideGame.gameMode = 0;
        RideGame game = new RideGame(RideGame.font, RideGame.smallFont);
        game.loadGame();
        assertEquals(0, RideGame.gameMode);
        assertEquals(-1, game.trackStage);
        assertEquals(true, game.levelDone[2]);
        assertEquals(false, game.levelDone[3]);
    }
}
