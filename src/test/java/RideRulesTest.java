import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the rounds rest on, ridden on real track pieces: surfaces, items, checkpoints, landings. */
public class RideRulesTest {
    private static final int STEP = 3276;

    private TrackView scene;
    private RiderPhysics ride;
    private final boolean[] surfaces = new boolean[5];
    private long landing = Long.MAX_VALUE;
    private int landingAirTime;

    /** Builds a track of the pieces, puts a street bike at its start, as RideGame's loading does. */
    private void track(int... pieces) {
        Emulator.start();
        short[] record = new short[pieces.length + 1];
        record[0] = (short) pieces.length;
        for (int i = 0; i < pieces.length; i++) {
            record[i + 1] = (short) pieces[i];
        }
        scene = new TrackView(record, 0);
        scene.prepare();
        ride = new RiderPhysics(1);
        scene.setRider(ride);
    }

    /** Rides with the throttle open (lean -1 back, 0 none, 1 forward in the air) for at most frames. */
    private void ride(int frames, int lean) {
        for (int i = 0; i < frames && scene.contains(ride.frontWheel.position) && ride.health > 0; i++) {
            if (ride.isAirborne()) {
                ride.lean(STEP, lean);
            }
            if (!ride.isAirborne()) {
                ride.accelerate(STEP);
            }
            long angle = ride.step(scene, STEP);
            if (angle != Long.MAX_VALUE && landing == Long.MAX_VALUE) {
                landing = angle;
                landingAirTime = ride.airTime;
            }
            surfaces[ride.frontWheel.surface] = true;
            surfaces[ride.backWheel.surface] = true;
        }
    }

    @Test
    public void eachSurfaceIsFeltByTheWheels() {
        track(9, 10, 7);
        ride(600, 0);
        assertTrue(surfaces[2] && surfaces[3] && surfaces[4]);
        assertFalse(surfaces[1]);
        assertFalse(scene.contains(ride.frontWheel.position));

        // the boost pit: without a boost the ride ends in it, before the finish
        track(11);
        ride(600, 0);
        assertTrue(scene.contains(ride.frontWheel.position));
        assertTrue(surfaces[1] || ride.health <= 0);
    }

    @Test
    public void itemsPayInARaceButNotInATrial() {
        track(13);
        RideGame.gameMode = 0;
        int before = ((Integer) Emulator.field(RideGame.instance, "trickScore")).intValue();
        ride(600, 0);
        assertEquals(before + 200 + 500 + 1000, ((Integer) Emulator.field(RideGame.instance, "trickScore")).intValue());

        track(13);
        RideGame.gameMode = 1;
        ride(600, 0);
        assertEquals(before + 1700, ((Integer) Emulator.field(RideGame.instance, "trickScore")).intValue());
        RideGame.gameMode = 0;
    }

    @Test
    public void checkpointsCountToThreeAndTheFinishEndsTheTrack() {
        track(14, 14, 14, 14, 14);
        ride(40, 0);
        assertTrue(scene.contains(ride.frontWheel.position));
        ride(2000, 0);
        assertEquals(3, scene.checkpoint);
        assertFalse(scene.contains(ride.frontWheel.position));
    }

    @Test
    public void aLevelLandingIsCleanAndARotatedOneIsNot() {
        // RideGame's quality: 10 - (|angle| * 14 >> 16); above 8 is a clean landing
        track(3, 0);
        ride(600, 0);
        long level = Math.abs(landing);
        assertTrue(landingAirTime > 0);
        assertTrue("quality " + (10 - (level * 14 >> 16)), 10 - (level * 14 >> 16) > 8);

        landing = Long.MAX_VALUE;
        track(4, 0);
        ride(600, -1);
        assertTrue("angle " + landing, 10 - (Math.abs(landing) * 14 >> 16) <= 8);
    }
}
