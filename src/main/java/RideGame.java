/*
 * Runs a two-wheeled riding game round after round. enterScreen builds a round in four loading
 * steps (0, 25, 50, 75), then update advances input, the RiderPhysics and TrackView step, scoring
 * and the result pages once per frame, and paint draws the track with a sprite-digit HUD.
 * onKeyEvent only records key state in static flags, which update reads during the frame and
 * clears for released keys afterwards. Round results flow through showScreen(1) into awardBonus,
 * which pushes earned category and tier pairs onto two parallel stacks that showNextAward pops
 * page by page. Campaign progress is copied into the saved* fields, and saveGame and loadGame
 * write and read them with the per-level records in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game controller for "Ride".
 *
 * <p>Runs the race (0), trial (1), challenge (3) and campaign (6) modes: input,
 * the per-frame simulation step, HUD painting, scoring, awards and the save record.</p>
 */
public final class RideGame
{
    /**
     * Record name shared by saveGame and loadGame, so both address the same stored record.
     */
    private static String saveName = "ridesave";

    public RideGame(BitmapFont mainFont, BitmapFont secondFont)
    {
        new SplashScreen();
        // awardBonus keeps the highest tier reached per award category here, one entry for each of
        // the seven rows in thresholds and rewards; enterScreen and resetAll fill it with -1 for
        // none.
        awardLevels = new int[7];
        // Three tier flags for each of the seven award categories, indexed category * 3 + tier by
        // awardBonus; index 18 is the one read by isBikeUnlocked.
        unlocked = new boolean[21];
        font = mainFont;
        smallFont = secondFont;
        instance = this;
        // Allocates levelScores and clears unlocked; levelDone and bestScores come from their
        // field initialisers.
        initLevelArrays();
    }

    /**
     * Stores the current campaign position and marks the save data as changed.
     */
    public final void saveProgress()
    {
        snapshotStats();
        dirty = true;
    }

    /**
     * Copies the current campaign values into the saved* fields.
     */
    private void snapshotStats()
    {
        // restoreSaved copies these six values back the other way, and saveGame and loadGame carry
        // them through the stored record.
        savedStage = trackStage;
        savedWorld = campaignWorld;
        savedLane = laneIndex;
        savedWheelies = wheelieCount;
        savedRunScore = runScore;
        savedTotal = totalScore;
    }

    /**
     * Clears the stored campaign position.
     */
    public final void resetStats()
    {
        // Only the stored copies and campaignActive change; live campaign fields such as
        // totalScore and runScore keep their values until the next campaign start in enterScreen.
        savedStage = 0;
        savedWorld = 0;
        savedLane = 0;
        savedWheelies = 0;
        savedRunScore = 0;
        savedTotal = 0;
        campaignActive = false;
    }

    /**
     * Runs one loading step of the game screen.
     *
     * <ul>
     *   <li>0: resets the round and reads the track table.</li>
     *   <li>25: creates the rider and the track scene.</li>
     *   <li>50: sets the world colours and lays out the HUD.</li>
     *   <li>75: prepares the dialog and shows the start screen.</li>
     * </ul>
     */
    public final void enterScreen(int screen)
    {
        // Read before the mode checks; only the step-25 branch uses it, where it tells TrackView
        // which world to build.
        int world = campaignWorld;
        if (screen == 0)
        {
            scene = null;
            Platform.stopMusic();
            Platform.stopSound();
            messageShown = false;
            messageText = null;
            // attempts must be 0 before resetRound runs, so that the best trial time and best
            // attempt are cleared for this new entry.
            attempts = 0;
            resetRound();
            // Challenge mode always plays world 0 with bike 1, whatever was selected before.
            if (gameMode == 3)
            {
                campaignWorld = 0;
                bike = 1;
            }
            // Totals and award levels reset only on the first entry of a campaign, and resetStats
            // clears campaignActive when a campaign ends.
            if (gameMode == 6 && !campaignActive)
            {
                campaignActive = true;
                totalScore = 0;
                runScore = 0;
                campaignWorld = 0;
                wheelieCount = 0;
                distanceBonus = 0;
                speedStep = 0;
                spinBonus = 0;
                // -1 means no tier yet, so in awardBonus a tier of 0 already counts as higher and
                // pays a campaign award.
                for (int index = 0; index < awardLevels.length; index++)
                {
                    awardLevels[index] = -1;
                }
                dirty = true;
            }
            // Each of the 99 entries is one length-prefixed record: a short count followed by that
            // many shorts, kept with the count at index 0. For example, a count of 4 gives a
            // 5-element array, the same layout the challenge track uses at step 25.
            trackData = new short[99][];
            DataInputStream stream = null;
            try
            {
                stream = Platform.openResource(327690);
                for (int track = 0; track < 99; track++)
                {
                    short count = stream.readShort();
                    short[] points;
                    (points = new short[count + 1])[0] = count;
                    for (int index = 1; index < points.length; index++)
                    {
                        points[index] = stream.readShort();
                    }
                    trackData[track] = points;
                }
            }
            catch (Exception ex) {}
            finally
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex) {}
            }
        }
        else if (screen == 25)
        {
            // A fresh rider is built on each load, using the selected bike number.
            ride = new RiderPhysics(bike);
            ride.setBoosting(false);
            // Outside trial mode a round allows one attempt; in trial mode attemptLimit keeps the
            // value set beforehand and sizes the per-attempt arrays below.
            if (gameMode != 1)
            {
                attemptLimit = 1;
            }
            if (gameMode == 1)
            {
                attemptTimes = new long[attemptLimit];
                lapGap = 0L;
                // For each attempt, the time of each checkpoint leg, indexed by checkpoint number;
                // update fills it and compares it against the fastest earlier attempt.
                splitTimes = new long[attemptLimit][4];
            }
            if (gameMode == 3)
            {
                challenge = 0;
                // A three-entry track in the trackData layout: the count 3 followed by challenge
                // entries 0, 1 and 0.
                scene = new TrackView(new short[]{3,
                    LevelData.challengeTrack[0], LevelData.challengeTrack[1],
                    LevelData.challengeTrack[0]}, world);
            }
            else if (gameMode == 0 || gameMode == 1 || gameMode == 6)
            {
                // Race, trial and campaign use the track record chosen by levelIndex.
                scene = new TrackView(trackData[levelIndex], world);
            }
        }
        else if (screen == 50)
        {
            // Scroller.reset comes first so each world's shift starts from the reset position.
            // Worlds 0 to 2 each set a background colour and one shift; any other world keeps both
            // as they were.
            Scroller.reset();
            switch (campaignWorld)
            {
                case 0:
                    TrackView.backgroundColor = 14933260;
                    Scroller.shiftY(-Scroller.height / 6);
                    break;
                case 1:
                    TrackView.backgroundColor = 16762912;
                    Scroller.shiftX(Scroller.width / 10);
                    break;
                case 2:
                    TrackView.backgroundColor = 5685175;
                    Scroller.shiftX(-Scroller.width >> 3);
                    break;
                default:
                    break;
            }
            scene.prepare();
            height = Platform.getHeight();
            rowHeight = scene.spriteImage.getHeight();
            scene.placeMarker(scene.startMarker);
            scene.setViewport(Platform.getWidth(), Platform.getHeight());
            // The rider built at step 25 is attached here, so step 25 has to run before step 50.
            scene.setRider(ride);
            // Fourteen digit places, more than any int magnitude needs; paintNumber refills it on
            // every call.
            digitBuffer = new byte[14];
            digitImage = Platform.loadImage(262226);
            // The digit sheet is 13 equal cells side by side: digits 0 to 9, cell 10 drawn as the
            // separator by paintTime, and cells 11 and 12 chosen by the sign of the lap gap in
            // paintGame. A 130-pixel-wide sheet gives 10-pixel cells.
            digitWidth = (byte)(digitImage.getWidth() / 13);
            digitHeight = (byte)digitImage.getHeight();
            digitPadding = rowHeight >> 2;
            timerTop = height + digitPadding;
            timerBottom = timerTop + 3;
            timerBottom += rowHeight >> 2;
            frameDelta = 0;
            // Two parallel award stacks of 8 slots each: stack 0 holds categories and stack 1 the
            // matching tiers. awardBonus pushes to both together and showNextAward pops both
            // together.
            stack = new int[2][];
            stackTop = new int[2];
            resetStack(0);
            resetStack(1);
        }
        else if (screen == 75)
        {
            Platform.stopMusic();
            Platform.stopSound();
            // The dialog is made once and kept across later loads; releaseResources drops it.
            if (dialog == null)
            {
                dialog = new Dialog();
            }
            // skipFirstRender makes showScreen(0) skip starting the world music this one time, and
            // then it clears itself.
            skipFirstRender = true;
            showScreen(0);
        }
        // These run after every step: the end-of-round flag, the blink clock and the HUD message
        // are cleared whatever screen number was passed.
        transitions++;
        crashed = false;
        lastMarkTime = 0L;
        setMessage(null, true);
    }

    /**
     * Switches to a logical screen (0 = riding, 1 = round result, 2 = trial summary)
     * and prepares its dialog.
     */
    private void showScreen(int screenIndex)
    {
        // screenId stays set until the next update, which copies it to state, clears key input and
        // refreshes the soft keys without running a frame. state is also set at the end here, so
        // paint sees the new screen at once.
        screenId = screenIndex;
        switch (screenId)
        {
            case 0:
            {
                if (!skipFirstRender)
                {
                    Platform.playMusic(LevelData.worldMusic[campaignWorld], -1);
                }
                else
                {
                    skipFirstRender = false;
                }
                // The countdown starts at 3 and drops once per second of countdownTimer. Controls
                // and the race clock start when it reaches 0, after about 3 s, and countingDown
                // ends when it goes below 0, about a second later.
                countingDown = true;
                if (gameMode != 0 && gameMode != 6)
                {
                    if (gameMode == 1)
                    {
                        // The attempt number shown is one-based: attempts 0 prints as 1.
                        String[] args = {Integer.toString(attempts + 1)};
                        String text = Platform.format(Platform.getText(81), args);
                        dialog.showDialog(Platform.getText(76), text, null);
                    }
                    else
                    {
                        showLevelMessage(scene.hintIndex);
                    }
                }
                else
                {
                    // Race and campaign show the best score of this level and its star rank; a
                    // level with no score above 0 gets the plain start text instead.
                    stars = rankForScore(levelScores[levelIndex]);
                    if (levelScores[levelIndex] > 0)
                    {
                        dialog.showDialog(
                            Platform.getText(76),
                            new StringBuffer().append(Platform.getText(78)).append(' ').append(stars).append("\\n").append(Platform.getText(79)).append(' ').append(levelScores[levelIndex]).append("\\n").append(Platform.getText(173)).toString(),
                            null
                        );
                    }
                    else
                    {
                        dialog.showDialog(
                            Platform.getText(76),
                            new StringBuffer().append(Platform.getText(80)).append("\\n").append(Platform.getText(173)).toString(),
                            null
                        );
                    }
                }
                showDialog = true;
                countdownTicks = 3;
                countdownTimer = 0L;
                raceTime = 0L;
                break;
            }
            case 1:
            {
                // Clearing held input keeps the key that ended the round from acting on the first
                // result page.
                clearHeld();
                Platform.stopMusic();
                Platform.stopSound();
                if (gameMode != 1 && outcome != 0)
                {
                    // Categories 0 to 2 take this round's bestTrick, bestCombo and airCount. Their
                    // points go into comboBonus, which is part of roundScore below. Trial rounds
                    // and rounds with outcome 0 earn none of these.
                    comboBonus += awardBonus(0, bestTrick);
                    comboBonus += awardBonus(1, bestCombo);
                    comboBonus += awardBonus(2, airCount);
                }
                if (gameMode == 6 && outcome == 0)
                {
                    // wheelieCount counts finished campaign rounds in a row: a round with outcome
                    // 0 sets it back to 0, and any other outcome adds 1 below.
                    wheelieCount = 0;
                }
                if (gameMode == 6 && outcome != 0)
                {
                    // unlocked[18] is category 6 tier 0 (6 * 3 + 0). bikeJustUnlocked records whether
                    // this round's awards changed it, so the award page can add the extra line.
                    boolean wasLocked = !isBikeUnlocked(0);
                    // These campaign totals build up across rounds and feed categories 3 to 6.
                    // Campaign awards pay only on a new tier, so for example wheelieCount reaching
                    // 5 gives 5000 once (category 6, tier 0).
                    wheelieCount++;
                    speedStep += speedRun;
                    distanceBonus += lastBonus;
                    spinBonus += airCount;
                    extraPoints += awardBonus(6, wheelieCount);
                    extraPoints += awardBonus(3, speedStep);
                    extraPoints += awardBonus(4, distanceBonus);
                    extraPoints += awardBonus(5, spinBonus);
                    bikeJustUnlocked = !isBikeUnlocked(0) != wasLocked;
                }
                if (outcome != 0)
                {
                    // For example, trickScore 3200, timeBonus 2800, comboBonus 1000 and airBonus
                    // 300 give a roundScore of 7300.
                    roundScore = trickScore + timeBonus + comboBonus + airBonus;
                    roundTotal += roundScore;
                }
                if (outcome != 0)
                {
                    // extraPoints holds the campaign award points; they count toward runScore but
                    // not toward roundScore or the per-level best.
                    runScore += roundScore + extraPoints;
                }
                // totalScore only grows when a world or the campaign ends; setSubState then clears
                // runScore for the next world.
                if (outcome == 3 || outcome == 4)
                {
                    totalScore += runScore;
                }
                // Trial rounds never set a level best. A new best sends the player to the new-best
                // page first.
                if (gameMode != 1 && outcome != 0 && roundScore > levelScores[levelIndex])
                {
                    newBest = true;
                    levelScores[levelIndex] = roundScore;
                }
                // bestScores is keyed by trackIndex and compared with roundTotal, which
                // accumulates roundScore over the rounds played.
                if ((outcome == 3 || outcome == 4) && roundTotal > bestScores[trackIndex])
                {
                    bestScores[trackIndex] = roundTotal;
                    dirty = true;
                }
                if (gameMode == 6 && outcome != 0)
                {
                    if (!levelDone[levelIndex])
                    {
                        levelDone[levelIndex] = true;
                    }
                    dirty = true;
                }
                // Page order: a new best shows page 2, which then moves on to the award pages if
                // any are queued; otherwise queued awards show page 0, and page 1 is the plain
                // result.
                if (newBest)
                {
                    setSubState(2);
                    newBest = false;
                    break;
                }
                if (!isStackEmpty())
                {
                    dirty = true;
                    setSubState(0);
                    break;
                }
                setSubState(1);
                break;
            }
            case 2:
            {
                // Trial summary: the fastest attempt, shown one-based, with its time, or a
                // no-record text when no attempt finished.
                String noRecord = Platform.getText(134);
                if (bestAttempt != -1)
                {
                    String text = new StringBuffer()
                        .append(Platform.format(new StringBuffer().append(Platform.getText(99)).append(' ').toString(),
                            new String[]{Integer.toString(bestAttempt + 1)}))
                        .append(formatTime(bestTime, true)).toString();
                    dialog.showDialog(Platform.getText(98), text, Platform.loadImage(-1));
                }
                else
                {
                    dialog.showDialog(Platform.getText(98), noRecord, null);
                }
                showDialog = true;
                break;
            }
            default:
                break;
        }
        state = screenId;
    }

    /**
     * Advances the game by one frame.
     *
     * <p>Returns 0 to keep running, or a code for the engine when a soft key leaves
     * the screen (1, 3, 4, 5, 6).</p>
     */
    public final int update(int delta)
    {
        // A screen switched by showScreen takes effect on the next frame, which does nothing else.
        // Clearing the pending key here stops the press that caused the switch from reaching the
        // new screen.
        if (screenId != -1)
        {
            state = screenId;
            screenId = -1;
            clearPendingKey();
            setSoftKeys();
            return 0;
        }
        if (pendingKey != -1 || keyPressed)
        {
            int key = pendingKey;
            clearPendingKey();
            // Commands 9 and 13 leave the screen at once with codes 1 and 3; these are the command
            // numbers setSoftKeys assigns.
            if (key == 9)
            {
                clearHeld();
                return 1;
            }
            if (key == 13)
            {
                clearHeld();
                return 3;
            }
            // Command 15 leaves with code 4 unless the outcome is 4. In that case it instead sets
            // totalRequested, which changes the soft keys (setSoftKeys) and lets the final total
            // page show.
            if (gameMode != 1 && Platform.getPressedSoftkey() == 15)
            {
                if (outcome != 4)
                {
                    clearHeld();
                    return 4;
                }
                totalRequested = true;
            }
            // awaitRelease5 and awaitRelease6 are armed by setSoftKeys on pages that show command
            // 1. The next command-1 press returns 5 or 6 once and disarms the flag.
            if (awaitRelease5 && Platform.getPressedSoftkey() == 1)
            {
                clearHeld();
                awaitRelease5 = false;
                return 5;
            }
            if (awaitRelease6 && Platform.getPressedSoftkey() == 1)
            {
                clearHeld();
                awaitRelease6 = false;
                return 6;
            }
        }
        elapsed += delta;
        frameDelta = delta;
        // A zero delta counts as a 50 ms frame, and longer frames are cut to 100 ms, so one step
        // never covers more than 100 ms. For 50 ms, scaledStep is (50 << 16) / 1000 = 3276.
        if (delta == 0)
        {
            frameDelta = 50;
        }
        else if (frameDelta >= 100)
        {
            frameDelta = 100;
        }
        // 16.16 fixed-point frame step in seconds
        scaledStep = (frameDelta << 16) / 1000;
        if (state != 1 && countdownTicks <= 0)
        {
            // The clock stops at 5999999 ms, which paintTime shows as 99:59:99, the largest time
            // its two-digit minute field holds.
            if ((raceTime += frameDelta) > 5999999L)
            {
                raceTime = 5999999L;
            }
            if (gameMode == 1)
            {
                trialTime += frameDelta;
            }
        }
        if (showDialog)
        {
            dialog.update(frameDelta);
        }
        // A held key and the last key action both count, so either holding or a single press of 4,
        // 5, 6 or 8 drives the rider. accelerating is set to the opposite of braking, so the rider
        // accelerates whenever 8 is not down, unless a brake timer runs.
        fireActive = fireKey || actionCode == Canvas.KEY_NUM5;
        accelerating = !(braking = downPressed || actionCode == Canvas.KEY_NUM8);
        rightActive = rightPressed || actionCode == Canvas.KEY_NUM6;
        leftActive = leftPressed || actionCode == Canvas.KEY_NUM4;
        // leftHeld matches leftActive but is also used on the ground, where only left leans the
        // rider.
        leftHeld = leftPressed || actionCode == Canvas.KEY_NUM4;
        if (actionCode != 0)
        {
            switch (state)
            {
                case 0:
                {
                    if (showDialog)
                    {
                        if (actionPressed || actionReleased)
                        {
                            showDialog = false;
                            dialog.clearAll();
                        }
                    }
                    else
                    {
                        // A boost needs more than 200 in the meter and is refused during the
                        // countdown and while a hint dialog is up. The meter then drains 1 per
                        // millisecond while boosting, so a 50 ms frame costs 50.
                        if (fireActive && boostMeter > 200 && !ride.boosting && !messageShown && !countingDown)
                        {
                            Platform.playSound(-1);
                            ride.setBoosting(true);
                            updateBoost();
                            boostStart = raceTime;
                        }
                        if (fireActive && ride.boosting)
                        {
                            boostStart = raceTime;
                        }
                    }
                    // actionCode is consumed here, so one press is seen by the boost check in only
                    // one frame.
                    actionCode = 0;
                }
                break;
                case 1:
                {
                    switch (subState)
                    {
                        // Award pages: each action press pops one award; with none left the result
                        // page follows.
                        case 0:
                        {
                            if (actionPressed)
                            {
                                if (!showNextAward())
                                {
                                    setSubState(1);
                                }
                                clearHeld();
                            }
                        }
                        break;
                        case 1:
                        {
                            // Result page: race restarts the level; trial starts the next attempt
                            // until attemptLimit is used up and then shows the summary; the
                            // campaign restarts only after outcome 0, and for outcome 4 it reopens
                            // page 1 once to show the total after it was requested.
                            if (actionPressed)
                            {
                                if (gameMode == 0)
                                {
                                    restartLevel();
                                }
                                else if (gameMode == 6)
                                {
                                    if (outcome == 3)
                                    {
                                        dirty = true;
                                    }
                                    else if (outcome == 4)
                                    {
                                        if (totalRequested && !totalShown)
                                        {
                                            setSubState(1);
                                            dirty = true;
                                        }
                                    }
                                    else if (outcome == 0)
                                    {
                                        restartLevel();
                                    }
                                    else
                                    {
                                        dirty = true;
                                    }
                                }
                                else if (gameMode == 1)
                                {
                                    if (attempts < attemptLimit)
                                    {
                                        restartLevel();
                                    }
                                    else
                                    {
                                        showScreen(2);
                                    }
                                }
                                clearHeld();
                                break;
                            }
                            // The right soft key, outside challenge mode, drops a pending total
                            // request, so setSoftKeys offers command 15 again.
                            if (actionCode == GameEngine.RIGHT_SOFTKEY && gameMode != 3)
                            {
                                dirty = true;
                                actionCode = 0;
                                totalRequested = false;
                                totalShown = false;
                            }
                        }
                        break;
                        case 2:
                        {
                            if (actionPressed)
                            {
                                if (!isStackEmpty())
                                {
                                    setSubState(0);
                                }
                                else
                                {
                                    setSubState(1);
                                }
                                clearHeld();
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }
        // The released key code is kept for this frame only.
        if (releasedAction != 0)
        {
            releasedAction = 0;
        }
        switch (state)
        {
            case 0:
            {
                if (!showDialog)
                {
                    // Controls run once the countdown reaches 0 and no dialog is open. Braking
                    // cancels a boost first; a running brake timer applies its amount every frame
                    // and blocks acceleration until it runs out.
                    if (!countingDown || countdownTicks <= 0)
                    {
                        if (braking)
                        {
                            if (ride.boosting)
                            {
                                ride.setBoosting(false);
                            }
                            ride.brake(scaledStep);
                        }
                        if (timerActive)
                        {
                            timerRemaining -= frameDelta;
                            ride.brake(timerDuration);
                            if (timerRemaining <= 0L)
                            {
                                timerActive = false;
                            }
                        }
                        // In the air, left or right turns the rider and no direction passes 0; on
                        // the ground only left acts.
                        if (leftActive && ride.isAirborne())
                        {
                            ride.lean(scaledStep, -1);
                        }
                        else if (rightActive && ride.isAirborne())
                        {
                            ride.lean(scaledStep, 1);
                        }
                        if (leftHeld && !ride.isAirborne())
                        {
                            ride.lean(scaledStep, -1);
                        }
                        if (!leftActive && !rightActive && ride.isAirborne())
                        {
                            ride.lean(scaledStep, 0);
                        }
                        if (accelerating && !timerActive)
                        {
                            ride.accelerate(scaledStep);
                        }
                    }
                    // The labeled block lets the round-end branches skip the rest of the
                    // simulation with break race, while the flash timer after it still runs.
                    race:
                    {
                        if (showDialog)
                        {
                            if ((raceTime -= frameDelta) < 0L)
                            {
                                raceTime = 0L;
                            }
                        }
                        else
                        {
                            // Trial splits: each change of scene.checkpoint stores the leg time
                            // since the previous checkpoint. For example, checkpoint 1 at 20000 ms
                            // stores 20000, and checkpoint 2 at 45000 ms stores 45000 - 20000 =
                            // 25000.
                            if (gameMode == 1 && lastCheckpoint != scene.checkpoint)
                            {
                                setMessage(Platform.getText(135), false);
                                lastCheckpoint = scene.checkpoint;
                                long split = raceTime;
                                for (int pos = lastCheckpoint; pos > 0; pos--)
                                {
                                    split -= splitTimes[attempts][pos];
                                }
                                splitTimes[attempts][lastCheckpoint] = split;
                                // The fastest earlier attempt is searched from attempts - 1 down
                                // to 1, starting from attempt 0, and lapGap becomes the current
                                // time minus that attempt's summed legs. For example, legs of
                                // 19000 and 24000 sum to 43000 at checkpoint 2, so 45000 ms gives
                                // a gap of 2000; a positive gap means slower.
                                int best = 0;
                                int prior = attempts - 1;
                                int bestSum = 0;
                                lapGap = 0L;
                                for (; prior > 0; prior--)
                                {
                                    if (attemptTimes[prior] < attemptTimes[best])
                                    {
                                        best = prior;
                                    }
                                }
                                if (attempts > 0)
                                {
                                    for (int pos = 1; pos < lastCheckpoint + 1; pos++)
                                    {
                                        bestSum = (int)(bestSum + splitTimes[best][pos]);
                                    }
                                    lapGap = raceTime - bestSum;
                                }
                            }
                            // Messages expire 2000 ms of race time after they were set; a queued
                            // message then takes over, otherwise the text clears.
                            if (messageText != null && raceTime > messageTime + 2000L)
                            {
                                if (pendingMessage != null)
                                {
                                    messageSticky = false;
                                    setMessage(pendingMessage, false);
                                    pendingMessage = null;
                                }
                                else
                                {
                                    messageText = null;
                                    messageSticky = false;
                                }
                            }
                            // After the round ends, text 57 blinks on and off every 400 ms of
                            // frameTime until crashed clears.
                            if (crashed && frameTime - lastMarkTime > 400L)
                            {
                                lastMarkTime = frameTime;
                                blinkOn = !blinkOn;
                                if (blinkOn)
                                {
                                    setMessage(Platform.getText(57), true);
                                }
                                else
                                {
                                    setMessage(null, false);
                                }
                            }
                            // The boost-ready blink toggles blinkOn every 400 ms of race time; it
                            // shares lastMarkTime with the end-of-round blink above.
                            if (boostMeter > 200 && !ride.boosting && raceTime - lastMarkTime > 400L)
                            {
                                lastMarkTime = raceTime;
                                blinkOn = !blinkOn;
                            }
                            // && binds tighter than ||, so the 10-second limit since boostStart
                            // applies whether or not a boost is running. A fire press while
                            // boosting moves boostStart (in the key handling above) and so
                            // restarts that window.
                            if (ride.boosting && boostMeter < 0 || raceTime - boostStart > 10000L)
                            {
                                if (boostMeter < 0)
                                {
                                    boostMeter = 0;
                                }
                                ride.setBoosting(false);
                            }
                            // The meter drains only while boosting with the hint closed and before
                            // the round ends; updateBoost then sets the boost level from what is
                            // left.
                            if (ride.boosting && boostMeter >= 0 && !messageShown && !crashing)
                            {
                                boostMeter -= frameDelta;
                                updateBoost();
                            }
                            if (countingDown)
                            {
                                countdownTimer += frameDelta;
                                ride.hold(raceTime, 0);
                                if (countdownTicks > 0 && raceTime > 0L)
                                {
                                    // With ticks still above 0 the clock was not advanced above,
                                    // so this only keeps an already positive time from growing. It
                                    // floors at about 0.
                                    raceTime -= frameDelta;
                                }
                                // countdownTimer must pass 1000 ms strictly, so each tick lasts
                                // just over a second: 21 frames at 50 ms.
                                if (countdownTimer > 1000L)
                                {
                                    countdownTicks--;
                                    countdownTimer = 0L;
                                    if (countdownTicks < 0)
                                    {
                                        countingDown = false;
                                        setMessage(null, true);
                                    }
                                }
                            }
                            // In challenge mode an open hint (messageShown) pauses the simulation
                            // until the action key is pressed or released.
                            if (gameMode == 3 && messageShown)
                            {
                                if (countdownTicks > 0 && raceTime > 0L)
                                {
                                    raceTime -= frameDelta;
                                }
                                if (actionPressed || actionReleased)
                                {
                                    messageShown = false;
                                    showDialog = false;
                                    fireKey = false;
                                    clearHeld();
                                }
                            }
                            else
                            {
                                if (!scene.finished)
                                {
                                    // ride.step returns Long.MAX_VALUE when nothing landed in this
                                    // step, and otherwise a signed landing value whose magnitude
                                    // grades the landing below.
                                    long landing = ride.step(scene, scaledStep);
                                    // A tracked wheelie measures the back wheel's travel in whole
                                    // track units from markStart. Every full 6 units since
                                    // lastMark adds 40 to the meter: 20 units gives 3 marks and
                                    // +120, and lastMark moves to the current x, so the 2 leftover
                                    // units are not carried over.
                                    if (wheelieTracked)
                                    {
                                        int travelled = ride.backWheel.position.getX() - lastMark;
                                        int marks;
                                        if ((marks = travelled / 6) > 0)
                                        {
                                            lastMark = ride.backWheel.position.getX();
                                            boostMeter += marks * 40;
                                        }
                                        int span;
                                        // A negative span means the track wrapped past its end, so
                                        // the distance is taken through trackLength.
                                        if ((span = ride.backWheel.position.getX() - startMark) < 0)
                                        {
                                            span = TrackView.trackLength - startMark + ride.backWheel.position.getX();
                                        }
                                        // The wheelie ends when neither wheel has flight time and
                                        // span / 6 is under 200; a result above 3 scores 5 points
                                        // per unit. For example, a 90-unit span gives 15, for +75
                                        // trickScore and +15 speedRun.
                                        int wheelie = span / 6;
                                        if (ride.frontWheel.flightTime == 0L && ride.backWheel.flightTime == 0L && wheelie < 200)
                                        {
                                            wheelieTracked = false;
                                            if (wheelie > 3)
                                            {
                                                trickScore += wheelie * 5;
                                                speedRun += wheelie;
                                                if (wheelie > bestTrick)
                                                {
                                                    bestTrick = wheelie;
                                                    setMessage(
                                                        new StringBuffer().append(Platform.getText(59)).append(' ').append(wheelie).append(Platform.getText(56)).append("\\n").append("+").append(wheelie * 5).toString(),
                                                        false
                                                    );
                                                    Platform.playSound(-1);
                                                }
                                            }
                                        }
                                    }
                                    int rotations;
                                    int gained;
                                    // Each new rotation counted since lastRotations adds 25 to the
                                    // meter, plus 40 more while boosting. lastRotations is cleared on
                                    // a landing with air time, so each jump counts from zero.
                                    if (ride.isAirborne() && (gained = (rotations = ride.getRotations()) - lastRotations) > 0)
                                    {
                                        lastRotations = rotations;
                                        boostMeter += gained * 25;
                                        if (ride.boosting)
                                        {
                                            boostMeter += gained * 40;
                                        }
                                    }
                                    if (landing != Long.MAX_VALUE && !crashed)
                                    {
                                        // Air time scores 10 per unit, adds the same to the meter
                                        // and builds lastBonus, which the campaign sums across
                                        // rounds as distanceBonus for category 4.
                                        if (ride.airTime > 0)
                                        {
                                            trickScore += ride.airTime * 10;
                                            boostMeter += ride.airTime * 10;
                                            lastBonus += ride.airTime;
                                            if (ride.airTime > bestCombo)
                                            {
                                                bestCombo = ride.airTime;
                                                setMessage(new StringBuffer().append(Platform.getText(58)).append(' ').append(ride.airTime).append(Platform.getText(56)).append("\\n").append("+").append(ride.airTime * 10).toString(), false);
                                                Platform.playSound(-1);
                                            }
                                            jumpCount++;
                                            lastRotations = 0;
                                        }
                                        long angle = landing > 0L ? landing : -landing;
                                        int quality;
                                        // Quality above 8 means |landing| is at most 9362. Such a
                                        // landing adds 3.0 (196608 in 16.16) of acceleration, adds
                                        // airTime * 20 to the boost meter and counts in
                                        // cleanLandings, which later becomes airBonus at 100 points
                                        // each.
                                        if ((quality = 10 - (int)(angle * 14L >> 16)) > 8)
                                        {
                                            setMessage(new StringBuffer().append(Platform.getText(60)).append(' ').append(ride.airTime).append(Platform.getText(56)).append("\\n").append("+").append(ride.airTime * 10).toString(), true);
                                            ride.accelerate(196608L);
                                            boostMeter += ride.airTime * 20;
                                            cleanLandings++;
                                        }
                                        else if (ride.airTime > 4)
                                        {
                                            // A rough landing after more than 4 units of air time
                                            // starts a brake timer and costs health by quality.
                                            // For example, |landing| 20000 gives 20000 * 14 >> 16
                                            // = 4 and quality 6, so a 120 ms timer at rate 1700
                                            // and a loss of 20000 >> 2 = 5000 health.
                                            if (quality > 7)
                                            {
                                                startTimer(80L, 800L);
                                                ride.health = (int)(ride.health - (angle >> 6));
                                            }
                                            else if (quality > 6)
                                            {
                                                startTimer(80L, 1200L);
                                                ride.health = (int)(ride.health - (angle >> 3));
                                            }
                                            else if (quality > 2)
                                            {
                                                startTimer(120L, 1700L);
                                                ride.health = (int)(ride.health - (angle >> 2));
                                            }
                                            else if (quality > 0)
                                            {
                                                startTimer(190L, 2000L);
                                                ride.health = (int)(ride.health - (angle >> 1));
                                            }
                                            else
                                            {
                                                startTimer(330L, 2000L);
                                                ride.health = (int)(ride.health - angle);
                                            }
                                            // flashing makes the health bar blink at a 250 ms
                                            // period for about 1000 ms; the flash timer runs at
                                            // the end of the riding step.
                                            flashing = true;
                                            flashTime = 0;
                                            flashAccum = 0;
                                            flashPeriod = 250;
                                            flashOn = false;
                                        }
                                        // Touching surface 4 on landing pays 1500 and places a
                                        // marker under the wheel that is down. Setting
                                        // bonusTriggered stops the general surface-4 check below
                                        // from paying again for the same contact.
                                        if (!bonusTriggered && (ride.frontWheel.surface == 4 || ride.backWheel.surface == 4))
                                        {
                                            bonusTriggered = true;
                                            trickScore += 1500;
                                            airCount++;
                                            int spot = ride.frontWheel.isLifted() ? ride.backWheel.position.getX() : ride.frontWheel.position.getX();
                                            scene.placeMarker(spot);
                                            Platform.playSound(-1);
                                        }
                                    }
                                    // Touching surface 4 pays 1000 only while a wheelie is being
                                    // tracked. Otherwise it starts a 250 ms brake. bonusTriggered
                                    // holds until both wheels leave surface 4 (below), so one
                                    // contact pays once.
                                    if ((ride.frontWheel.surface == 4 || ride.backWheel.surface == 4) && !bonusTriggered)
                                    {
                                        bonusTriggered = true;
                                        if (wheelieTracked)
                                        {
                                            trickScore += 1000;
                                            airCount++;
                                            scene.placeMarker(ride.frontWheel.position.getX());
                                            Platform.playSound(-1);
                                        }
                                        else
                                        {
                                            startTimer(250L, 2200L);
                                        }
                                    }
                                    if (bonusTriggered && ride.frontWheel.surface != 4 && ride.backWheel.surface != 4)
                                    {
                                        bonusTriggered = false;
                                    }
                                    // 15000 is also the full scale of the HUD boost bar in
                                    // paintGame.
                                    if (boostMeter > 15000)
                                    {
                                        boostMeter = 15000;
                                    }
                                    // Surface 1 empties health at once, which starts the crash
                                    // handling below in the same step.
                                    if (ride.frontWheel.surface == 1 || ride.backWheel.surface == 1)
                                    {
                                        ride.health = 0;
                                    }
                                    // Surface 3 slows the rider by speed: above a third of
                                    // maxSpeed it starts a 20 ms timer at rate 20, above a quarter
                                    // a 50 ms timer at rate 100, and at a quarter or below
                                    // nothing.
                                    if (ride.frontWheel.surface == 3 || ride.backWheel.surface == 3)
                                    {
                                        if (ride.getSpeed() > RiderPhysics.maxSpeed / 3)
                                        {
                                            startTimer(20L, 20L);
                                        }
                                        else if (ride.getSpeed() > RiderPhysics.maxSpeed >> 2)
                                        {
                                            startTimer(50L, 100L);
                                        }
                                    }
                                    // Surface 2 drains health in proportion to speed above a third
                                    // of maxSpeed. For example, a 50 ms frame at half of maxSpeed
                                    // costs 50 * 50 / 2 = 1250.
                                    if ((ride.frontWheel.surface == 2 || ride.backWheel.surface == 2) && ride.getSpeed() > RiderPhysics.maxSpeed / 3)
                                    {
                                        long drain = frameDelta * 50 * ride.getSpeed() / RiderPhysics.maxSpeed;
                                        ride.health = (int)(ride.health - drain);
                                        flashing = true;
                                    }
                                    // Health at zero hands over to the scene's crash sequence;
                                    // later frames call advanceFinish while the scene reports
                                    // finished and its stage is below 8.
                                    if (ride.health <= 0)
                                    {
                                        ride.health = 0;
                                        Platform.playSound(-1);
                                        ride.setBoosting(false);
                                        lastMarkTime = 0L;
                                        scene.crash(raceTime);
                                    }
                                }
                                else if (scene.finishStage < 8)
                                {
                                    scene.advanceFinish(raceTime);
                                }
                                else if (scene.finishStage == 8 && raceTime > scene.finishTime + 1500L)
                                {
                                    // 1500 ms after the scene reaches finish stage 8 the round
                                    // ends with outcome 0. Trial rounds go through finishLevel,
                                    // which records the attempt before showing the result.
                                    outcome = 0;
                                    if (gameMode == 1)
                                    {
                                        finishLevel();
                                        break race;
                                    }
                                    savedTime = raceTime;
                                    showScreen(1);
                                    break race;
                                }
                                // The round ends when the front wheel leaves the scene area. The
                                // first such frame freezes the time, cuts a tie (trimTime) and
                                // computes the bonuses. For example, 62000 ms gives timeBonus
                                // (90000 - 62000) / 10 = 2800. At 90 s or more it gives 0.
                                crashing = !scene.contains(ride.frontWheel.position);
                                if (crashing)
                                {
                                    if (!crashed)
                                    {
                                        crashTime = frameTime;
                                        trimTime();
                                        savedTime = raceTime;
                                        crashed = true;
                                        wheelieTracked = false;
                                        setMessage(null, false);
                                        ride.setBoosting(false);
                                        timeBonus = (int)(90000L - savedTime);
                                        timeBonus = timeBonus < 0 ? 0 : timeBonus;
                                        timeBonus /= 10;
                                        airBonus = cleanLandings * 100;
                                    }
                                    else
                                    {
                                        // While the end is shown, subtracting frameDelta cancels
                                        // the increment at the top of update, so the time stays
                                        // frozen unless it is already at the cap.
                                        if (raceTime < 5999999L)
                                        {
                                            raceTime -= frameDelta;
                                        }
                                        // 2000 ms of frameTime after the round ended the outcome
                                        // is chosen. Trial and challenge get 2 through
                                        // finishLevel. In the campaign, outcome is still -1 from
                                        // resetRound unless the round ended with 0, and stage 5
                                        // then ends the world (3), or in world 2 the campaign (4).
                                        // Every other case gets 2.
                                        if (frameTime > crashTime + 2000L)
                                        {
                                            crashed = false;
                                            if (gameMode != 0 && gameMode != 6)
                                            {
                                                outcome = 2;
                                                finishLevel();
                                            }
                                            else
                                            {
                                                if (gameMode == 6 && outcome != 0)
                                                {
                                                    if (trackStage == 5)
                                                    {
                                                        if (campaignWorld < 2)
                                                        {
                                                            outcome = 3;
                                                        }
                                                        else
                                                        {
                                                            outcome = 4;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        outcome = 2;
                                                    }
                                                }
                                                else
                                                {
                                                    outcome = 2;
                                                }
                                                showScreen(1);
                                            }
                                        }
                                    }
                                    if (firstRun)
                                    {
                                        trialTime = raceTime;
                                        firstRun = false;
                                    }
                                }
                            }
                        }
                    }
                    // The flash phase flips each time flashAccum passes flashPeriod, keeping the
                    // overshoot, and flashing stops once flashTime passes 1000 ms. At 50 ms frames
                    // and a 250 ms period it flips every 5 or 6 frames.
                    if (flashing)
                    {
                        flashTime += frameDelta;
                        flashAccum += frameDelta;
                        if (flashAccum > flashPeriod)
                        {
                            flashAccum -= flashPeriod;
                            flashOn = !flashOn;
                        }
                        if (flashTime > 1000)
                        {
                            flashing = false;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        if (clearPressed)
        {
            clearPressed = false;
        }
        if (backReleased)
        {
            downPressed = false;
            backReleased = false;
        }
        if (leftReleased)
        {
            leftPressed = false;
            leftReleased = false;
        }
        if (rightReleased)
        {
            rightPressed = false;
            rightReleased = false;
        }
        if (fireReleased)
        {
            fireKey = false;
            fireReleased = false;
        }
        if (keyReleased)
        {
            actionReleased = false;
            keyReleased = false;
        }
        setSoftKeys();
        // Frame pacing: when less than 50 ms has passed since frameTime the thread sleeps the
        // rest; for example, 18 ms of work sleeps 32 ms.
        long spent;
        if ((spent = System.currentTimeMillis() - frameTime) < 50L)
        {
            try
            {
                Thread.sleep(50L - spent);
            }
            catch (InterruptedException ex) {}
        }
        return 0;
    }

    /**
     * Called whenever a page or screen consumes the action key, so the same press is not seen
     * again by the next page.
     */
    private static void clearHeld()
    {
        actionPressed = false;
        actionReleased = false;
    }

    /**
     * Main rendering entry point.
     */
    public final void paint(Graphics g)
    {
        switch (state)
        {
            case 0:
            {
                paintGame(g);
                return;
            }
            case 1:
            {
                // The result page draws the frozen game frame under the centred dialog; the
                // summary screen draws only the background colour and the dialog.
                int screenWidth = Platform.getWidth();
                int screenHeight = Platform.getHeight();
                paintGame(g);
                dialog.paint(g, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            case 2:
            {
                g.setColor(TrackView.backgroundColor);
                g.fillRect(0, 0, TrackView.width, TrackView.height);
                dialog.paint(g, Platform.getWidth() >> 1, Platform.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Paints the track, the HUD bars, the timers and the current message.
     */
    private void paintGame(Graphics g)
    {
        g.setColor(TrackView.backgroundColor);
        g.setClip(0, 0, TrackView.width, TrackView.height);
        g.fillRect(0, 0, TrackView.width, TrackView.height);
        scene.paint(g);
        // The HUD is drawn only while riding with no dialog open; any open dialog is drawn last,
        // over everything.
        if (state == 0 && !showDialog)
        {
            int screenWidth = Platform.getWidth();
            int screenHeight = Platform.getHeight();
            int centerX = screenWidth >> 1;
            int centerY = screenHeight >> 1;
            g.setClip(0, 0, screenWidth, screenHeight);
            int messageY = digitHeight * 3;
            g.setClip(0, 0, screenWidth, screenHeight);
            // The boost bar is three quarters of the screen wide and centred; - binds tighter than
            // >>, so barX is (screenWidth - barWidth) / 2. On a 240-pixel screen the bar is 180
            // wide at x 30, and a meter of 7500 fills 90 pixels.
            int barWidth = screenWidth - (screenWidth >> 2);
            int barHeight = screenHeight >> 6;
            int barX = screenWidth - barWidth >> 1;
            int boostWidth = boostMeter * barWidth / 15000;
            g.setColor(0);
            g.drawRect(barX - 1, 1, barWidth + 1, barHeight + 1);
            g.setColor(0xFF0000);
            g.fillRect(barX, 2, boostWidth, barHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
            int rowY = 2 + (barHeight + 2);
            paintTime(g, raceTime, 2, rowY);
            // Six digit cells from the right edge leave room for a six-digit score; paintDigit
            // advances by less than a cell, so the number ends short of the edge.
            int rightX = screenWidth - 6 * digitWidth;
            if (gameMode != 1)
            {
                if (gameMode != 3)
                {
                    paintNumber(g, trickScore, rightX, rowY, 6);
                }
            }
            else
            {
                // Trial mode shows lapGap instead: the sign cell sits one cell to the left, 11
                // when behind the best attempt and 12 when ahead, and paintTime draws the
                // magnitude. For example, -2340 ms shows cell 12 and 00:02:34.
                if (lapGap != 0L)
                {
                    int sign = 12;
                    if (lapGap > 0L)
                    {
                        sign = 11;
                    }
                    paintDigit(g, (byte)sign, rightX - digitWidth, rowY, digitWidth, digitHeight);
                }
                paintTime(g, lapGap, rightX, rowY);
            }
            boolean showHealth = true;
            if (flashing)
            {
                showHealth = flashOn;
            }
            if (showHealth)
            {
                // The health bar is two thirds of the screen wide at the bottom, filled in
                // proportion to health / maxHealth; while flashing it is drawn only in the flashOn
                // phase.
                int healthWidth = screenWidth - screenWidth / 3;
                int healthHeight = screenHeight >> 6;
                int healthY = screenHeight - barHeight - 2;
                int filled = ride.health * healthWidth / ride.maxHealth;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawRect(1, healthY - 1, healthWidth + 1, healthHeight + 1);
                g.setColor(0xFF00);
                g.fillRect(2, healthY, filled, healthHeight);
            }
            if (countingDown)
            {
                paintNumber(g, countdownTicks, centerX, centerY >> 1, 1);
            }
            // Trial mode shows only the checkpoint text (135) and the end-of-round blink text
            // (57); other modes show every message.
            if (messageText != null && state == 0
                && (gameMode != 1 || gameMode == 1 && (messageText.equals(Platform.getText(135)) || messageText.equals(Platform.getText(57)))))
            {
                int textY = messageY;
                int textWidth = Platform.getWidth();
                g.setClip(0, 0, textWidth, Platform.getHeight());
                textY += 3;
                String[] lines;
                // Messages are wrapped to the screen width and stacked with 2 pixels between
                // lines.
                if ((lines = Menu.wrap(messageText, font, textWidth)).length == 1)
                {
                    font.drawString(g, lines[0], textWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
                }
                else
                {
                    for (int line = 0; line < lines.length; line++)
                    {
                        font.drawString(g, lines[line], textWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
                        textY += 2 + font.getHeight();
                    }
                }
            }
        }
        if (showDialog || messageShown)
        {
            int screenWidth = Platform.getWidth();
            int screenHeight = Platform.getHeight();
            g.setClip(0, 0, screenWidth, screenHeight);
            dialog.paint(g, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Maps raw key events (0 = press, 1 = release, 3 = soft key) to game input flags.
     */
    public final void onKeyEvent(int key, int state)
    {
        // Dialog cursor movement sees every event before the game flags are set.
        if (showDialog)
        {
            dialog.moveCursor(key, state);
        }
        int action = Platform.mapKey(key);
        // keyPressed is true for a press of key 5 or for a soft key whose command is 0; update
        // uses it with pendingKey to decide whether to check commands.
        keyPressed = state == 0 && action == Canvas.KEY_NUM5 || state == 3 && Platform.getSoftkeyCommand(key) == 0;
        if (state != 0 && state != 1)
        {
            if (state == 3)
            {
                // For a soft key, actionPressed and actionReleased both take keyPressed, so result
                // pages and hint dialogs react to it as they do to key 5.
                pendingKey = key;
                actionCode = key;
                actionReleased = keyPressed;
                actionPressed = keyPressed;
            }
        }
        else
        {
            if (state == 0)
            {
                // A new press clears both directions first, so only the latest of left and right
                // is held.
                rightPressed = false;
                leftPressed = false;
                actionCode = action;
                switch (action)
                {
                    // Key 2 only records actionCode on press; its release sets clearPressed.
                    case Canvas.KEY_NUM2:
                        return;
                    case Canvas.KEY_NUM4:
                        leftPressed = true;
                        return;
                    case Canvas.KEY_NUM5:
                        fireKey = true;
                        actionPressed = true;
                        break;
                    case Canvas.KEY_NUM6:
                        rightPressed = true;
                        return;
                    case Canvas.KEY_NUM8:
                        downPressed = true;
                        return;
                    default:
                        break;
                }
                return;
            }
            if (state == 1)
            {
                // Releases only set flags here. update clears the held state after the frame, so a
                // tap shorter than a frame still acts for one step. Keys with no game action keep
                // their raw code, which is what LEFT_SOFTKEY is compared against.
                releasedAction = action;
                switch (action)
                {
                    case Canvas.KEY_NUM2:
                        clearPressed = true;
                        break;
                    case Canvas.KEY_NUM4:
                        leftReleased = true;
                        break;
                    case Canvas.KEY_NUM5:
                        fireReleased = true;
                        break;
                    case Canvas.KEY_NUM6:
                        rightReleased = true;
                        break;
                    case Canvas.KEY_NUM8:
                        backReleased = true;
                        break;
                    default:
                        releasedAction = key;
                        break;
                }
                if (releasedAction == GameEngine.LEFT_SOFTKEY)
                {
                    keyReleased = true;
                }
            }
        }
    }

    /**
     * Drops any pending soft key before the engine pauses, so it is not acted on after resuming.
     */
    public final void pause()
    {
        clearPendingKey();
        GameEngine.instance.pause();
    }

    /**
     * skipFirstRender is set before restartLevel so that its showScreen(0) does not start the
     * world music.
     */
    public final void restart()
    {
        clearPendingKey();
        skipFirstRender = true;
        restartLevel();
    }

    /**
     * Resets per-round scoring. The meter starts at 3000, above the 200 a boost needs, and outcome
     * -1 marks a round in play. The best trial time is kept across attempts and cleared only while
     * attempts is 0.
     */
    private void resetRound()
    {
        raceTime = 0L;
        firstRun = true;
        trickScore = 0;
        airCount = 0;
        comboBonus = 0;
        extraPoints = 0;
        boostMeter = 3000;
        wheelieTracked = false;
        lastBonus = 0;
        bestCombo = 0;
        jumpCount = 0;
        cleanLandings = 0;
        speedRun = 0;
        bestTrick = 0;
        outcome = -1;
        if (attempts == 0)
        {
            bestTime = Integer.MAX_VALUE;
            bestAttempt = -1;
        }
        lastCheckpoint = 0;
    }

    /**
     * Replays the current track without reloading: scores reset, then the scene, its items and its
     * camera, then the start screen. Challenge mode also closes any open hint and starts again
     * from challenge 0.
     */
    private void restartLevel()
    {
        resetRound();
        if (gameMode == 3)
        {
            messageShown = false;
            showDialog = false;
            if (dialog != null)
            {
                dialog.clearAll();
            }
            challenge = 0;
        }
        setMessage(null, false);
        crashed = false;
        ride.setBoosting(false);
        lastMarkTime = 0L;
        scene.reset();
        scene.resetItems();
        scene.resetCamera();
        showScreen(0);
        setMessage(null, false);
    }

    /**
     * -1 means no pending soft key; update checks it together with keyPressed.
     */
    private void clearPendingKey()
    {
        pendingKey = -1;
        keyPressed = false;
    }

    /**
     * Sets the soft key commands for the current screen and result page.
     */
    private void setSoftKeys()
    {
        // Rebuilt from scratch every frame from state, subState, mode and outcome.
        Platform.clearSoftkeys();
        switch (state)
        {
            case 0:
            {
                if (showDialog)
                {
                    Platform.setSoftkey(1, 1);
                    return;
                }
                Platform.setSoftkey(9, 0);
                return;
            }
            case 1:
            {
                switch (subState)
                {
                    case 0:
                    {
                        Platform.setSoftkey(1, 1);
                        return;
                    }
                    case 1:
                    {
                        if (gameMode != 1)
                        {
                            // When the campaign has ended (outcome 4), command 15 is offered until
                            // the total is requested; after that only 13 remains.
                            if (outcome == 4 && !totalRequested)
                            {
                                Platform.setSoftkey(15, 1);
                                Platform.setSoftkey(13, 3);
                            }
                            else if (outcome == 4 && totalRequested)
                            {
                                Platform.setSoftkey(13, 3);
                            }
                        }
                        if (outcome != 4)
                        {
                            if (gameMode == 6 && outcome != 0)
                            {
                                Platform.setSoftkey(15, 1);
                                Platform.setSoftkey(13, 3);
                                return;
                            }
                            if (gameMode == 1)
                            {
                                Platform.setSoftkey(15, 1);
                                Platform.setSoftkey(13, 3);
                                return;
                            }
                            if (gameMode == 3)
                            {
                                // Challenge mode shows only command 1 on the result page and arms
                                // awaitRelease5, so update returns 5 on the next command-1 press.
                                Platform.setSoftkey(1, 1);
                                awaitRelease5 = true;
                                return;
                            }
                            // Race rounds and campaign rounds with outcome 0 offer command 36 with
                            // 13.
                            Platform.setSoftkey(36, 1);
                            Platform.setSoftkey(13, 3);
                            return;
                        }
                    }
                    break;
                    case 2:
                    {
                        Platform.setSoftkey(1, 1);
                        // Outside race and campaign, page 2 also arms awaitRelease5, so the first
                        // command-1 press leaves the screen instead of moving to the next page.
                        if (gameMode != 6 && gameMode != 0)
                        {
                            awaitRelease5 = true;
                        }
                    }
                    break;
                    default:
                        break;
                }
                return;
            }
            case 2:
            {
                // The trial summary arms awaitRelease6, so its command-1 press makes update return
                // 6.
                awaitRelease6 = true;
                Platform.setSoftkey(1, 1);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Star rank 0 to 5 from fixed score bands, each lower bound inclusive: 18000 gives 2, 22500
     * gives 4, and 25000 or more gives 5.
     */
    public static int rankForScore(int score)
    {
        if (score < 10000)
        {
            return 0;
        }
        if (score < 15000)
        {
            return 1;
        }
        if (score < 20000)
        {
            return 2;
        }
        if (score < 22500)
        {
            return 3;
        }
        if (score < 25000)
        {
            return 4;
        }
        return 5;
    }

    /**
     * levelScores is allocated only when missing, so a second call keeps the scores; unlocked is
     * cleared every time.
     */
    private void initLevelArrays()
    {
        if (levelScores == null)
        {
            levelScores = new int[99];
        }
        for (int index = 0; index < unlocked.length; index++)
        {
            unlocked[index] = false;
        }
    }

    /**
     * Records the wheelie start position (16.16 fixed point) unless the rider has crashed.
     */
    public final void markStart(long position)
    {
        // Ignored after the round has ended. The 16.16 position is cut to whole units, so
        // 0x00640000 becomes 100, and lastMark starts at the same place so that meter credit
        // counts from the start.
        if (!crashed)
        {
            wheelieTracked = true;
            startMark = (int)(position >> 16);
            lastMark = startMark;
        }
    }

    /**
     * Drops the per-round objects; enterScreen steps 0 to 75 must run again before update or paint
     * use them.
     */
    public final void releaseResources()
    {
        if (scene != null)
        {
            scene.release();
            scene = null;
        }
        trackData = null;
        ride = null;
        attemptTimes = null;
        splitTimes = null;
        if (dialog != null)
        {
            dialog.clearAll();
            dialog = null;
        }
        digitImage = null;
    }

    /**
     * Sets challenge to the hint index, shows its text and sets messageShown, which in challenge
     * mode pauses the simulation until the action key. setSubState later reads challenge to choose
     * the closing text.
     */
    public final void showLevelMessage(int hintIndex)
    {
        clearHeld();
        challenge = hintIndex;
        String text = Platform.getText(LevelData.hintText[challenge]);
        if (challenge == 2)
        {
            // The icon sets images 38 to 40 side by side with 3-pixel gaps below a 3-pixel top
            // margin.
            int iconWidth = scene.images[38].getWidth() + scene.images[39].getWidth() + scene.images[40].getWidth() + 6;
            int iconHeight = scene.images[38].getHeight() + 3;
            Image icon;
            Graphics graphics;
            (graphics = (icon = Image.createImage(iconWidth, iconHeight)).getGraphics()).setColor(3740165);
            graphics.fillRect(0, 0, iconWidth, iconHeight);
            graphics.drawImage(scene.images[38], 0, 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(scene.images[39], scene.images[38].getWidth() + 3, 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(scene.images[40], scene.images[38].getWidth() + scene.images[39].getWidth() + 6, 3, Graphics.TOP | Graphics.LEFT);
            dialog.showDialog(null, text, icon);
        }
        else
        {
            dialog.showDialog(null, text, null);
        }
        messageShown = true;
        showDialog = true;
    }

    /**
     * Maps sign codes to sticky HUD texts: 3 and 7 share one text, 4 and 6 share another, and
     * other codes do nothing. A sticky text is not replaced by non-sticky ones until it expires.
     */
    public final void showHint(int sign)
    {
        switch (sign)
        {
            case 2:
            {
                setMessage(Platform.getText(186), true);
            }
            return;
            case 3:
            case 7:
            {
                setMessage(Platform.getText(187), true);
            }
            return;
            case 4:
            case 6:
            {
                setMessage(Platform.getText(188), true);
            }
            break;
            case 5:
            {
                setMessage(Platform.getText(189), true);
            }
            return;
            default:
                break;
        }
    }

    /**
     * Pickup effects by item: 0 adds 1000 to the meter, 1 to 3 add 200, 500 or 1000 points with a
     * message, and 4 refills the rider. Negative items and item 5 are ignored, and in trial mode
     * the point items do nothing and play no sound.
     */
    public final void applyBonus(int item)
    {
        if (item > -1 && item != 5)
        {
            if (!(gameMode == 1 && (item == 1 || item == 2 || item == 3)))
            {
                Platform.playSound(-1);
            }
            switch (item)
            {
                case 0:
                {
                    boostMeter += 1000;
                }
                return;
                case 1:
                {
                    if (gameMode != 1)
                    {
                        trickScore += 200;
                        setMessage(Platform.getText(53), false);
                        return;
                    }
                }
                break;
                case 2:
                {
                    if (gameMode != 1)
                    {
                        trickScore += 500;
                        setMessage(Platform.getText(54), false);
                        return;
                    }
                }
                break;
                case 3:
                {
                    if (gameMode != 1)
                    {
                        trickScore += 1000;
                        setMessage(Platform.getText(55), false);
                    }
                }
                break;
                case 4:
                {
                    ride.refill();
                }
                return;
                default:
                    break;
            }
        }
    }

    /**
     * Paints a time as minutes:seconds:hundredths with the digit sprites.
     */
    private void paintTime(Graphics g, long time, int left, int top)
    {
        // Draws minutes, seconds and hundredths as two-digit fields joined by separator cell 10.
        // Each separator and each following field are pulled left by gap plus one pixel, so the
        // fields sit tight. For example, 83450 ms draws 01, 23 and 45.
        int gap = digitWidth >> 2;
        int colonX;
        int next = colonX = paintNumber(g, (int)(time / 60000L), left, top, 2) - gap;
        colonX--;
        int after = next + paintDigit(g, (byte)10, colonX, top, digitWidth, digitHeight) - gap;
        int secondColonX;
        int nextSeconds = secondColonX = paintNumber(g, (int)(time / 1000L % 60L), --after, top, 2) - gap;
        secondColonX--;
        int afterSeconds = nextSeconds + paintDigit(g, (byte)10, secondColonX, top, digitWidth, digitHeight) - gap;
        paintNumber(g, (int)(time / 10L % 100L), --afterSeconds, top, 2);
    }

    /**
     * Paints a number with the digit sprite sheet, reusing the digit buffer.
     */
    private int paintNumber(Graphics g, int value, int x, int y, int minDigits)
    {
        // Negative values are drawn as their magnitude. Callers draw any sign themselves
        // (paintGame).
        int absVal = value > 0 ? value : -value;
        // Fills all 14 places from the right, then draws from the first wanted place: minDigits
        // pads with zeros, so 7 with 2 gives 07, and 0 strips leading zeros but keeps the last
        // digit. Returns the x after the last digit.
        int divisor = 1;
        for (int idx = digitBuffer.length - 1; idx >= 0; idx--)
        {
            digitBuffer[idx] = (byte)(absVal / divisor % 10);
            divisor *= 10;
        }
        int startIdx = 0;
        if (minDigits != 0)
        {
            startIdx = digitBuffer.length - minDigits;
        }
        else
        {
            while (startIdx < digitBuffer.length - 1 && digitBuffer[startIdx] == 0)
            {
                startIdx++;
            }
        }
        for (int idx = startIdx; idx < digitBuffer.length; idx++)
        {
            x += paintDigit(g, digitBuffer[idx], x, y, digitWidth, digitHeight);
        }
        return x;
    }

    /**
     * Clips to one cell and draws the whole sheet shifted left by digit * width, so only that
     * digit's cell shows. Returns the advance, four fifths of the cell: a 10-pixel cell advances
     * 8, so digits overlap slightly.
     */
    private int paintDigit(Graphics g, byte digit, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
        g.drawImage(digitImage, x - digit * width, y, Graphics.TOP | Graphics.LEFT);
        return width - width / 5;
    }

    /**
     * Indexes the 18-entry bestScores as six lanes per world, so world 2 lane 5 is entry 17.
     */
    public final int getBestScore()
    {
        return bestScores[campaignWorld * 6 + laneIndex];
    }

    /**
     * null clears both the current and the queued text. A non-sticky message cannot replace a
     * sticky one; it waits in pendingMessage, only the latest kept, until update expires the
     * sticky text 2000 ms later. messageTime is taken from raceTime, so a frozen clock keeps a
     * message up.
     */
    private void setMessage(String text, boolean sticky)
    {
        if (text == null)
        {
            pendingMessage = null;
            messageText = null;
            messageSticky = false;
            return;
        }
        if (messageSticky && !sticky)
        {
            pendingMessage = text;
            return;
        }
        messageText = text;
        messageSticky = sticky;
        messageTime = raceTime;
    }

    /**
     * duration is the brake time in ms. rate is a per-second brake rate turned into 16.16. For
     * example, 800 gives (800 << 16) / 1000 = 52428, applied each frame while the timer runs.
     * Acceleration is skipped meanwhile (update). A new call replaces a running timer.
     */
    private void startTimer(long duration, long rate)
    {
        timerActive = true;
        timerRemaining = duration;
        timerDuration = (rate << 16) / 1000L;
    }

    /**
     * Picks the boost level from the meter in bands above 12000, 10000 and 7500, and 32 at 7500 or
     * below. It does nothing unless a boost is running; update calls it when a boost starts and on
     * each draining frame.
     */
    private void updateBoost()
    {
        if (ride.boosting)
        {
            if (boostMeter > 12000)
            {
                ride.setBoostLevel(0);
                return;
            }
            if (boostMeter > 10000)
            {
                ride.setBoostLevel(1);
                return;
            }
            if (boostMeter > 7500)
            {
                ride.setBoostLevel(2);
                return;
            }
            ride.setBoostLevel(32);
        }
    }

    private void trimTime()
    {
        // raceTime / 10 is the time in hundredths of a second. When a trial time ties the best
        // time to the hundredth, it is cut by one hundredth so it ranks strictly better. For
        // example, 45678 against a best of 45672 becomes 45660. After the cut the times no longer
        // match, so the second call from finishLevel changes nothing.
        if (gameMode == 1 && raceTime / 10L == bestTime / 10)
        {
            savedTime = raceTime = (raceTime / 10L - 1L) * 10L;
        }
    }

    /**
     * Sets the result page and builds its dialog: 0 shows the next queued award, 1 the mode's
     * result or the campaign total, and 2 the new level best.
     */
    private void setSubState(int page)
    {
        subState = page;
        switch (subState)
        {
            case 0:
            {
                showNextAward();
            }
            return;
            case 1:
            {
                if (gameMode == 1)
                {
                    if (outcome == 0)
                    {
                        // The trial text names the attempt count, which finishLevel has already
                        // raised to include this attempt.
                        String text = Platform.format(Platform.getText(133), new String[]{Integer.toString(attempts)});
                        Platform.playSound(327687);
                        showDialog(Platform.getText(131), text, null);
                    }
                    else
                    {
                        String prefix = Platform.getText(90) + ' ';
                        String text = Platform.format(prefix, new String[]{Integer.toString(attempts)}) + formatTime(savedTime, true);
                        showDialog(Platform.getText(83), text, null);
                        Platform.playSound(327685);
                    }
                }
                else if (gameMode == 3)
                {
                    // The closing challenge text depends on whether challenge reached 8; gaveUp is
                    // stored in the saved record.
                    gaveUp = true;
                    if (challenge < 8)
                    {
                        showDialog(null, Platform.getText(184), null);
                    }
                    else
                    {
                        showDialog(null, Platform.getText(183), null);
                    }
                }
                else if (outcome == 0)
                {
                    showDialog(Platform.getText(131), Platform.getText(132), null);
                    Platform.playSound(327687);
                }
                else if (outcome == 4 && totalRequested)
                {
                    // The total page needs the total to have been requested; totalShown then stops
                    // update from opening it again.
                    showDialog(
                        Platform.getText(96),
                        new StringBuffer().append(Platform.getText(97)).append(' ').append(totalScore).toString(),
                        Platform.loadImage(-1)
                    );
                    Platform.playSound(327686);
                    totalShown = true;
                }
                else
                {
                    showDialog(
                        Platform.getText(83),
                        new StringBuffer().append(Platform.getText(84)).append(' ').append(trickScore).append("\\n").append(Platform.getText(85)).append(' ').append(formatTime(savedTime, true)).append("\\n").append(Platform.getText(86)).append(' ').append(timeBonus).append("\\n").append(Platform.getText(87)).append(' ').append(airBonus).append("\\n").append(Platform.getText(88)).append(' ').append(comboBonus).append("\\n").append(Platform.getText(89)).append(' ').append(roundScore).toString(),
                        Platform.loadImage(-1)
                    );
                    Platform.playSound(327685);
                }
                // Clearing both key codes keeps the key that opened this page from acting on it in
                // the same frame.
                actionCode = 0;
                releasedAction = 0;
                // Campaign bookkeeping. Outcome 3 moves to the next world, clears the stage and
                // runScore, and raises maxWorld. Outcome 4 keeps the best total and clears the
                // stored position. Other non-zero outcomes advance the stage. Except after outcome
                // 4, the new position is snapshotted for saving.
                if (gameMode == 6)
                {
                    if (outcome == 3)
                    {
                        campaignWorld++;
                        trackStage = 0;
                        runScore = 0;
                        if (campaignWorld > maxWorld)
                        {
                            maxWorld = (byte)campaignWorld;
                        }
                        dirty = true;
                    }
                    else if (outcome == 4)
                    {
                        campaignActive = false;
                        if (bestTotal < totalScore)
                        {
                            bestTotal = totalScore;
                        }
                        dirty = true;
                        resetStats();
                    }
                    else if (outcome != 0)
                    {
                        trackStage++;
                        dirty = true;
                    }
                    if (outcome != 4)
                    {
                        snapshotStats();
                        dirty = true;
                        return;
                    }
                }
            }
            break;
            case 2:
            {
                // The new-best page shows the level's new score and its star rank.
                stars = rankForScore(levelScores[levelIndex]);
                showDialog(
                    Platform.getText(40),
                    new StringBuffer().append(Platform.getText(190)).append("\\n").append(Platform.getText(191)).append(' ').append(levelScores[levelIndex]).append("\\n").append(Platform.getText(78)).append(' ').append(stars).toString(),
                    null
                );
                dirty = true;
            }
            break;
            default:
                break;
        }
    }

    /**
     * Minutes are not padded once the time reaches a minute, and shorter times start with 00:;
     * seconds and hundredths always take two digits. For example, 83450 gives 1:23:45 and 5070
     * gives 00:05:07.
     */
    private static String formatTime(long time, boolean arg3)
    {
        StringBuffer buffer = new StringBuffer();
        if (time > 59999L)
        {
            buffer.append(time / 60000L);
            buffer.append(":");
            time %= 60000L;
        }
        else
        {
            buffer.append("00:");
        }
        long seconds;
        if ((seconds = time / 1000L) < 10L)
        {
            buffer.append("0");
        }
        buffer.append(seconds);
        long hundredths;
        if ((hundredths = time % 1000L / 10L) > 9L)
        {
            buffer.append(":");
        }
        else if (hundredths > -1L)
        {
            buffer.append(":0");
        }
        return buffer.append(hundredths).toString();
    }

    /**
     * Sizes the dialog to the screen and marks it open; update then advances it and paint draws
     * it.
     */
    private void showDialog(String title, String text, Image image)
    {
        dialog.init(title, text, image, Platform.getWidth(), Platform.getHeight());
        showDialog = true;
    }

    /**
     * Only bike 0 is gated, by the category 6 tier 0 flag; every other bike number reports
     * unlocked.
     */
    protected final boolean isBikeUnlocked(int bike)
    {
        if (bike == 0)
        {
            return unlocked[18];
        }
        return true;
    }

    /**
     * Ends one attempt: the tie cut, the best time if this attempt finished strictly faster, and
     * the attempt's time for later split comparisons. attempts is raised before the result shows,
     * so the result counts this attempt, while bestAttempt keeps the zero-based index that the
     * summary shows plus one.
     */
    private void finishLevel()
    {
        trimTime();
        if (outcome != 0 && savedTime < bestTime)
        {
            bestTime = (int)savedTime;
            bestAttempt = attempts;
        }
        if (gameMode == 1)
        {
            // A crashed attempt has no time, so it is never the fastest.
            attemptTimes[attempts] = outcome != 0 ? savedTime : Long.MAX_VALUE;
        }
        lapGap = 0L;
        attempts++;
        showScreen(1);
    }

    /**
     * Shows the next earned award from the stack; returns false when none is left.
     */
    private boolean showNextAward()
    {
        // Pops one category and its tier from the two stacks together, so the last award pushed is
        // shown first. Campaign categories 3 to 6 use their own title and reward text, and tier
        // names are looked up at tier + 1.
        boolean pending;
        if (pending = !isStackEmpty())
        {
            int award = popStack(0);
            int tier = popStack(1);
            String title;
            String rewardText;
            if (!isCampaignAward(award))
            {
                title = Platform.getText(105);
                rewardText = Platform.getText(122);
            }
            else
            {
                title = Platform.getText(106);
                rewardText = Platform.getText(123);
            }
            String text = new StringBuffer().append(Platform.getText(107)).append("\\n").append(Platform.getText(LevelData.awardNames[award][0])).append(' ')
                .append(Platform.getText(LevelData.tierNames[tier + 1])).append("\\n")
                .append(Platform.format(rewardText, new String[]{Integer.toString(rewards[award][tier])})).toString();
            if (award == 6 && bikeJustUnlocked)
            {
                text = new StringBuffer().append(text).append("\\n").append(Platform.getText(109)).toString();
                bikeJustUnlocked = false;
            }
            showDialog(title, text, null);
        }
        return pending;
    }

    /**
     * Unlocks the award tier reached by the value and returns the points it gives.
     */
    private int awardBonus(int category, int value)
    {
        // Only the highest tier reached is flagged and paid. Categories 0 to 2 pay every round
        // that reaches a tier; campaign categories pay only when the tier beats awardLevels. For
        // example, a bestTrick of 65 reaches tier 1 of category 0 and pays 1000 each time, while a
        // speedStep of 3200 pays 30000 once. One round calls this at most seven times, within the
        // eight stack slots.
        int reward = 0;
        if (findThreshold(category, value) != -1)
        {
            int tier = findThreshold(category, value);
            unlocked[category * 3 + tier] = true;
            int amount = 0;
            if (isCampaignAward(category) && tier > awardLevels[category])
            {
                amount = rewards[category][tier];
            }
            else if (!isCampaignAward(category) && tier != -1)
            {
                amount = rewards[category][tier];
            }
            reward = amount;
            if (amount > 0)
            {
                pushStack(0, category);
                pushStack(1, tier);
            }
            if (tier > awardLevels[category])
            {
                awardLevels[category] = tier;
            }
        }
        return reward;
    }

    /**
     * Limits rise within each row, so the last one met is the highest tier, and a value below the
     * first limit gives -1. For example, 65 against 40, 60 and 80 gives 1.
     */
    private static int findThreshold(int category, int value)
    {
        int[] limits = thresholds[category];
        int tier = -1;
        for (int index = 0; index < limits.length; index++)
        {
            if (value >= limits[index])
            {
                tier = index;
            }
        }
        return tier;
    }

    /**
     * Categories 3 to 6 are the campaign totals; 0 to 2 are per-round bests.
     */
    private static boolean isCampaignAward(int category)
    {
        if (category != 4 && category != 6 && category != 3 && category != 5)
        {
            return false;
        }
        return true;
    }

    private void resetStack(int index)
    {
        stack[index] = new int[8];
        stackTop[index] = 0;
    }

    /**
     * Both stacks are pushed together, category first, so showNextAward can pop matching pairs.
     */
    private void pushStack(int index, int value)
    {
        stack[index][stackTop[index]++] = value;
    }

    /**
     * Callers check isStackEmpty before popping.
     */
    private int popStack(int index)
    {
        int value = stack[index][stackTop[index] - 1];
        stackTop[index]--;
        return value;
    }

    /**
     * Only stack 0 is checked, since both stacks are pushed and popped in pairs.
     */
    private boolean isStackEmpty()
    {
        if (stackTop[0] == 0)
        {
            return true;
        }
        return false;
    }

    public final int getTotalScore()
    {
        return totalScore;
    }

    public final int getRunScore()
    {
        return runScore;
    }

    /**
     * Returns every saved value to a new game, including the stored campaign position through
     * resetStats; dirty is not set here.
     */
    public final void resetAll()
    {
        for (int index = 0; index < levelDone.length; index++)
        {
            levelDone[index] = false;
        }
        for (int index = 0; index < levelScores.length; index++)
        {
            levelScores[index] = 0;
        }
        for (int index = 0; index < bestScores.length; index++)
        {
            bestScores[index] = 0;
        }
        for (int index = 0; index < unlocked.length; index++)
        {
            unlocked[index] = false;
        }
        for (int index = 0; index < awardLevels.length; index++)
        {
            awardLevels[index] = -1;
        }
        resetStats();
        bestTotal = 0;
        gaveUp = false;
        maxWorld = 0;
    }

    public final void saveGame()
    {
        // The field order is the record format and must match loadGame exactly. With 99 levels, 18
        // best scores, 21 unlock flags and 7 award levels, the record is 99 + 396 + 72 + 21 + 3 +
        // 68 = 659 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for (int index = 0; index < levelDone.length; index++)
            {
                out.writeBoolean(levelDone[index]);
            }
            for (int index = 0; index < levelScores.length; index++)
            {
                out.writeInt(levelScores[index]);
            }
            for (int index = 0; index < bestScores.length; index++)
            {
                out.writeInt(bestScores[index]);
            }
            for (int index = 0; index < unlocked.length; index++)
            {
                out.writeBoolean(unlocked[index]);
            }
            out.writeBoolean(gaveUp);
            out.writeByte(maxWorld);
            out.writeBoolean(campaignActive);
            out.writeInt(savedWorld);
            out.writeInt(savedLane);
            out.writeInt(savedStage);
            out.writeInt(savedWheelies);
            out.writeInt(savedTotal);
            out.writeInt(savedRunScore);
            out.writeInt(distanceBonus);
            out.writeInt(speedStep);
            out.writeInt(spinBonus);
            out.writeInt(bestTotal);
            for (int index = 0; index < awardLevels.length; index++)
            {
                out.writeInt(awardLevels[index]);
            }
            out.close();
            Platform.saveRecord(saveName, bytes.toByteArray(), 0);
            return;
        }
        catch (IOException ex)
        {
            return;
        }
    }

    public final void loadGame()
    {
        // With no stored record nothing changes. A record read in saveGame order ends with
        // restoreSaved, which switches to campaign mode at the stored position; a read error stops
        // part way, leaving the fields read so far and skipping restoreSaved.
        byte[] data;
        if ((data = Platform.loadRecord(saveName)) != null)
        {
            try
            {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                for (int index = 0; index < levelDone.length; index++)
                {
                    levelDone[index] = in.readBoolean();
                }
                for (int index = 0; index < levelScores.length; index++)
                {
                    levelScores[index] = in.readInt();
                }
                for (int index = 0; index < bestScores.length; index++)
                {
                    bestScores[index] = in.readInt();
                }
                for (int index = 0; index < unlocked.length; index++)
                {
                    unlocked[index] = in.readBoolean();
                }
                gaveUp = in.readBoolean();
                maxWorld = in.readByte();
                campaignActive = in.readBoolean();
                savedWorld = in.readInt();
                savedLane = in.readInt();
                savedStage = in.readInt();
                savedWheelies = in.readInt();
                savedTotal = in.readInt();
                savedRunScore = in.readInt();
                distanceBonus = in.readInt();
                speedStep = in.readInt();
                spinBonus = in.readInt();
                bestTotal = in.readInt();
                for (int index = 0; index < awardLevels.length; index++)
                {
                    awardLevels[index] = in.readInt();
                }
                restoreSaved();
                in.close();
                return;
            }
            catch (IOException ex)
            {
                return;
            }
        }
    }

    /**
     * The reverse of snapshotStats, and it also forces campaign mode (6).
     */
    public final void restoreSaved()
    {
        gameMode = 6;
        campaignWorld = savedWorld;
        laneIndex = savedLane;
        trackStage = savedStage;
        wheelieCount = savedWheelies;
        runScore = savedRunScore;
        totalScore = savedTotal;
    }

    /**
     * Action key state: set by a key-5 press or a soft key with command 0, and cleared by
     * clearHeld once a page consumes it.
     */
    private static boolean actionPressed;
    private static boolean fireActive;
    private static boolean accelerating;
    public static boolean braking;
    private static boolean leftHeld;
    public static boolean rightActive;
    private static boolean leftActive;
    /**
     * Raw code of the last soft key, or -1 for none.
     */
    private int pendingKey = -1;
    /**
     * 0 riding, 1 result pages, 2 trial summary; paint and update dispatch on it.
     */
    public int state;
    /**
     * Screen waiting for the next update to apply it; -1 when none.
     */
    private int screenId;
    private int elapsed;
    private short[][] trackData;
    protected boolean[] levelDone = new boolean[99];
    /**
     * Race time frozen when the round ended, shown on the result page and compared in finishLevel.
     */
    private static long savedTime;
    public static int levelIndex;
    public static int trackIndex;
    public static byte gameMode;
    protected boolean campaignActive;
    private int savedWorld;
    private int savedLane;
    private int savedStage;
    private int savedWheelies;
    private int savedTotal;
    private int savedRunScore;
    /**
     * The wheelie tracking positions are whole track units from markStart.
     */
    private boolean wheelieTracked;
    private int startMark;
    private int lastMark;
    public int stars;
    public int[] levelScores;
    /**
     * Indexed by trackIndex when updated and by world * 6 + lane in getBestScore.
     */
    public int[] bestScores = new int[18];
    /**
     * Highest campaign total, kept when a campaign ends.
     */
    public static int bestTotal;
    private TrackView scene;
    private RiderPhysics ride;
    private int challenge;
    public boolean messageShown;
    protected boolean gaveUp;
    /**
     * Race time when messageText was set; update expires the text 2000 ms later.
     */
    private long messageTime;
    private String messageText;
    private String pendingMessage;
    private boolean messageSticky;
    public int campaignWorld;
    public static int bike = 1;
    private static int attempts;
    public static RideGame instance;
    private static boolean crashed;
    /**
     * Frame length in ms after clamping in update: 0 becomes 50, and anything from 100 up becomes
     * 100.
     */
    private static int frameDelta;
    public static long frameTime;
    /**
     * Milliseconds, capped at 5999999.
     */
    public static long raceTime;
    private static long trialTime;
    private boolean firstRun = true;
    private static int scaledStep;
    public static int rowHeight;
    /**
     * Current time minus the fastest earlier attempt at the same checkpoint; positive means
     * slower, and 0 hides the sign.
     */
    private long lapGap;
    private long[][] splitTimes;
    private static int height;
    private long boostStart;
    private int trickScore;
    private int roundScore;
    private int timeBonus;
    private int comboBonus;
    private int extraPoints;
    private int airBonus;
    protected int roundTotal;
    private boolean newBest;
    /**
     * Boost meter, capped at 15000 in the riding step; starting a boost needs more than 200.
     */
    private static int boostMeter;
    private static int jumpCount;
    /**
     * Landings with quality above 8; each is worth 100 in airBonus.
     */
    private static int cleanLandings;
    private boolean flashing;
    private int flashTime;
    public static BitmapFont font;
    public static BitmapFont smallFont;
    private boolean countingDown;
    /**
     * 3 at the start; riding begins at 0 and the countdown ends below 0.
     */
    private int countdownTicks;
    private long countdownTimer;
    private boolean bikeJustUnlocked;
    private int lastBonus;
    private int distanceBonus;
    private int lastRotations;
    private int bestCombo;
    private int speedRun;
    private int speedStep;
    private int bestTrick;
    private int airCount;
    private int spinBonus;
    private int wheelieCount;
    /**
     * -1 while riding, 0 after the scene's finish stages, 2 when the round ended by leaving the
     * scene area, 3 at the end of a campaign world and 4 at the end of the campaign.
     */
    private static byte outcome;
    /**
     * Best trial time in ms; Integer.MAX_VALUE until an attempt finishes.
     */
    private int bestTime;
    private int bestAttempt;
    public static int attemptLimit;
    private long[] attemptTimes;
    private int lastCheckpoint;
    /**
     * Set by command 15 once the campaign has ended; it lets page 1 show the total.
     */
    private boolean totalRequested;
    private boolean bonusTriggered;
    /**
     * Time of the last blink toggle, shared by the end-of-round and boost-ready blinks.
     */
    private long lastMarkTime;
    private boolean blinkOn;
    private boolean crashing;
    private static int releasedAction;
    /**
     * Game action of the last press, or the raw code of a soft key; update reads it as held input.
     */
    private static int actionCode;
    private static boolean downPressed;
    private static boolean rightPressed;
    private static boolean leftPressed;
    private static boolean fireKey;
    private static boolean clearPressed;
    private static boolean backReleased;
    private static boolean rightReleased;
    private static boolean leftReleased;
    private static boolean fireReleased;
    private static boolean keyReleased;
    private static boolean actionReleased;
    private static long crashTime;
    /**
     * Campaign stage within the world, where stage 5 is the last; -1 until a campaign position is
     * restored.
     */
    public int trackStage = -1;
    public int laneIndex;
    private int runScore;
    private int totalScore;
    /**
     * Result page: 0 awards, 1 result, 2 new level best.
     */
    private int subState;
    private Dialog dialog;
    protected byte maxWorld;
    private boolean totalShown;
    private boolean awaitRelease5;
    private boolean awaitRelease6;
    private boolean keyPressed;
    private boolean skipFirstRender;
    private int transitions;
    /**
     * Set whenever saved data changes.
     */
    protected boolean dirty;
    protected boolean showDialog;
    private int digitPadding;
    private int timerBottom;
    private int timerTop;
    private Image digitImage;
    private byte digitHeight;
    private byte digitWidth;
    private byte[] digitBuffer;
    private int flashPeriod;
    private int flashAccum;
    private boolean flashOn;
    private boolean timerActive;
    /**
     * Remaining time of the brake timer in ms, and its per-frame brake amount in 16.16 (see
     * startTimer).
     */
    private long timerRemaining;
    private long timerDuration;
    /**
     * Highest tier reached per category, -1 for none; campaign awards pay only above it.
     */
    private int[] awardLevels;
    protected boolean[] unlocked;

    /** Values needed for each award tier, per award category. */
    protected static final int[][] thresholds = new int[][]
        {
            {40, 60, 80}, {50, 60, 75}, {5, 10, 15}, {1500, 3000, 5000}, {1000, 2000, 3000},
            {25, 50, 100}, {5, 10, 15}};

    /** Points given for each award tier, per award category. */
    protected static final int[][] rewards = new int[][]
        {
            {500, 1000, 1500}, {1000, 1500, 2000}, {2000, 3500, 5000}, {15000, 30000, 50000},
            {20000, 40000, 70000}, {10000, 25000, 60000}, {5000, 20000, 30000}};

    /**
     * The two award stacks and their fill counts, allocated at enterScreen step 50.
     */
    private int[][] stack;
    private int[] stackTop;
}
