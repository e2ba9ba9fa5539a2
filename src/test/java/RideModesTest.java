/*
 * Rides whole game modes through the running engine by pressing keys and waiting for engine
 * states, with time limits of up to 30 seconds. The modes covered are race, a crashed race, a
 * two-run trial, a campaign stage across a restart, and the pause menu. Results are read from
 * RideGame's fields, some of them private ones reached through Emulator.field. The race and
 * campaign tests also check what the "ridesave" record holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Race, trial, campaign and pause, ridden by the keys. */
public class RideModesTest {
    /** levelScores[track] as kept in the "ridesave" record. */
    private static int savedScore(int track) throws IOException {
        // The level scores start 99 bytes into the record, four bytes per track, and each is read
        // as a big-endian int by DataInputStream.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("ridesave")));
        in.skipBytes(99 + 4 * track);
        return in.readInt();
    }

    @Test
    public void raceToTheFinishScoresKeepsTheBestAndReturnsToTheMenu() throws IOException {
        Emulator.toMainMenu();
        Emulator.choose(1);
        Emulator.waitState(12, 5000);
        Emulator.choose(2);
        Emulator.waitState(13, 5000);
        // Choice 1 at state 13 opens a dialog. FIRE closes it, and the state stays 13.
        Emulator.choose(1);
        assertTrue(Emulator.engine.screen.isDialogPending());
        Emulator.key(Emulator.FIRE);
        assertFalse(Emulator.engine.screen.isDialogPending());
        assertEquals(13, Emulator.engine.state);
        Emulator.choose(0);
        Emulator.waitState(35, 5000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(65537, 5000);
        // Choice 1 at state 65537 likewise opens a dialog that FIRE dismisses without leaving the
        // state.
        Emulator.choose(1);
        assertTrue(Emulator.engine.screen.isDialogPending());
        Emulator.key(Emulator.FIRE);
        assertEquals(65537, Emulator.engine.state);
        // The round is ridden until RideGame's state becomes 1. The score stored for that track
        // then has to be positive.
        Emulator.ride();
        Emulator.waitUntil(() -> RideGame.instance.state == 1, 30000);
        int track = RideGame.levelIndex;
        int score = RideGame.instance.levelScores[track];
        assertTrue(score > 0);
        // After moving on to the summary, the record must hold the same score for that track.
        // SOFT_RIGHT then returns to state 0.
        Emulator.toSummary(36);
        assertEquals(score, savedScore(track));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(0, 5000);
    }

    @Test
    public void aCrashEndsTheRaceAsFailed() {
        Emulator.toMainMenu();
        // levelDone[1] is set before the menus are entered. After RIGHT and FIRE, levelIndex must
        // be 1.
        RideGame.instance.levelDone[1] = true;
        Emulator.choose(1);
        Emulator.waitState(12, 5000);
        Emulator.choose(2);
        Emulator.waitState(13, 5000);
        Emulator.choose(0);
        Emulator.waitState(35, 5000);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(65537, 5000);
        assertEquals(1, RideGame.levelIndex);
        Emulator.ride();
        Emulator.waitUntil(() -> RideGame.instance.state == 1, 30000);
        // outcome is a static field, read with a null target. Its 0, together with no score for
        // track 1, marks the race as failed.
        assertEquals(0, ((Byte) Emulator.field(null, "outcome")).intValue());
        assertEquals(0, RideGame.instance.levelScores[1]);
    }

    @Test
    public void trialOfTwoRunsEndsInTheSummaryWithTheBestAttempt() {
        Emulator.toBikeChoice(3);
        // toBikeChoice(3) leads to a trial with an attempt limit of 2.
        assertEquals(2, RideGame.attemptLimit);
        Emulator.ride();
        Emulator.waitUntil(() -> RideGame.instance.state == 1, 30000);
        // The first run must leave splitTimes[0][1] set. attemptTimes[0] holds savedTime when
        // outcome is non-zero, and Long.MAX_VALUE when the run failed.
        long[][] splits = (long[][]) Emulator.field(RideGame.instance, "splitTimes");
        assertTrue(splits[0][1] > 0);
        long[] times = (long[]) Emulator.field(RideGame.instance, "attemptTimes");
        assertEquals(((Byte) Emulator.field(null, "outcome")).intValue() != 0
                ? ((Long) Emulator.field(null, "savedTime")).longValue() : Long.MAX_VALUE, times[0]);
        // FIRE leads to a dialog at state 0, and FIRE again starts the second run. After that run,
        // FIRE reaches state 2, where bestAttempt names run 0 or run 1.
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> RideGame.instance.showDialog && RideGame.instance.state == 0, 5000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> RideGame.instance.state == 1, 30000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> RideGame.instance.state == 2, 5000);
        int best = ((Integer) Emulator.field(RideGame.instance, "bestAttempt")).intValue();
        assertTrue(best == 0 || best == 1);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(35, 5000);
    }

    @Test
    public void campaignStageMovesOnIsSavedAndContinuesAfterARestart() {
        Emulator.toMainMenu();
        Emulator.choose(1);
        Emulator.waitState(12, 5000);
        // Choice 1 at state 12 leads to state 35 with gameMode 6. Two FIREs then start the stage.
        Emulator.choose(1);
        Emulator.waitState(35, 5000);
        assertTrue(Emulator.engine.screen != null && RideGame.gameMode == 6);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(65537, 5000);
        Emulator.ride();
        Emulator.waitUntil(() -> RideGame.instance.state == 1, 30000);
        Emulator.toSummary(15);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(35, 10000);
        // The finished stage moves trackStage to 1. wheelieCount is kept so it can be compared
        // after the restart.
        assertEquals(1, RideGame.instance.trackStage);
        Object inARow = Emulator.field(RideGame.instance, "wheelieCount");

        Emulator.restart();
        // gameMode is cleared after the restart, so the 6 seen after choice 0 has to come back
        // from the save, along with the stage and the wheelie count.
        RideGame.gameMode = 0;
        Emulator.toMainMenu();
        Emulator.choose(1);
        Emulator.waitState(12, 5000);
        Emulator.choose(0);
        Emulator.waitState(35, 5000);
        assertEquals(6, RideGame.gameMode);
        assertEquals(1, RideGame.instance.trackStage);
        assertEquals(inARow, Emulator.field(RideGame.instance, "wheelieCount"));
        Emulator.keys(Emulator.FIRE, Emulator.SOFT_RIGHT);
        Emulator.waitState(12, 5000);
    }

    @Test
    public void pauseMenuContinuesRestartsSetsSoundAndQuits() {
        // Four seconds into the ride, SOFT_LEFT pauses at state 9 with raceTime held. Choice 0
        // resumes at state 30, and the time grows again.
        Emulator.toBikeChoice(2);
        Emulator.ride();
        Emulator.sleep(4000);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(9, 5000);
        long paused = RideGame.raceTime;
        assertTrue(paused > 0);
        Emulator.choose(0);
        Emulator.waitState(30, 5000);
        Emulator.sleep(500);
        assertTrue(RideGame.raceTime > paused);

        // hideNotify followed by showNotify brings up the pause at state 9 again. Choice 2
        // switches the sound level between 0 and 3.
        Emulator.engine.hideNotify();
        Emulator.engine.showNotify();
        Emulator.waitState(9, 5000);
        int sound = Platform.getSoundLevel();
        Emulator.choose(2);
        assertEquals(sound == 0 ? 3 : 0, Platform.getSoundLevel());
        // Choice 1 restarts the ride at state 30, with raceTime back to 0 and a dialog showing.
        Emulator.choose(1);
        Emulator.waitState(30, 5000);
        assertEquals(0, RideGame.raceTime);
        assertTrue(RideGame.instance.showDialog);

        // FIRE closes the dialog and SOFT_RIGHT pauses again. Choice 5 then quits to state 0.
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(9, 5000);
        Emulator.choose(5);
        Emulator.waitState(0, 5000);
    }
}
