/*
 * Drives the menus, splash, link, options, award and route-map screens of a ride game around a
 * RideGame instance, for an outside engine that calls in by integer state codes. The engine calls
 * setState on each transition, update every frame for a return code, paintState or paintMenu to
 * draw, handleKey for input and onCommand for menu commands. initGroup and release build and drop
 * resource groups in as many steps as getStepCount reports. A single Dialog and its dialogOpen and
 * dialogPending flags are shared by onCommand, handleKey, update and paintMenu, and the static
 * LinkBanner fields are shared by prepareState, update, handleKey and paintState. prepareState(25
 * or 26, 1) must run before the link states, and a dialog must exist, from initGroup(0) or (6),
 * before states 15 and 22 are updated.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * All drawing assumes a fixed 176 by 205 pixel screen, centred at 88, 102. The only static fields
 * are the screen metrics, the sound flag and the helper methods.
 */
public final class MainScreen
{
    /**
     * Platform options menu. Its active flag seeds paused, and states 27 to 29, 32 and 33 hand
     * their update, paint and keys to it.
     */
    private SubMenu options;

    /**
     * Set on entering state 30 and cleared on entering state 0. update reads it to decide which
     * states keep forcing GameEngine.dirty.
     */
    private boolean rideStarted;

    /**
     * Music id last passed through updateMusic. -1 means nothing is playing, so the next
     * non-negative id always starts. An equal id is not restarted.
     */
    private int lastMusic = -1;

    /**
     * Previous state as given to setState. updateMusic tests it against 26, and state 35 copies it
     * into level.previousState.
     */
    private int lastState = -1;

    /**
     * Set by update when a link screen ends with status 1, and cleared when it ends with status 2.
     * While set, music changes around state 26 are suppressed.
     */
    private boolean linkOpened;

    /// reset timer for the current state
    private int timeout = 3000;
    /**
     * Indicates if the award dialog is being painted.
     */
    private boolean painting;

    /**
     * Set by onCommand when it opens a notice. While true, handleKey gives every key to the
     * dialog, and update in states 13 and 65537 falls through to dialog.update.
     */
    private boolean dialogOpen;

    /**
     * Raised together with dialogOpen in onCommand. Only a confirm that closes the dialog in
     * handleKey lowers it again.
     */
    public boolean isDialogPending() {
        return dialogPending;
    }

    private boolean dialogPending;

    //// STATES

    /// if true, the next key update is skipped
    private boolean skipNext;

    /**
     * Menu handed over by the last setState. handleKey and onCommand read its selected index, and
     * onCommand also reads its values.
     */
    private Menu menu;

    /**
     * Receives applySelection whenever the entry selection changes or is restored from the
     * settings record.
     */
    private DCRide midlet;

    private RideGame game;

    /**
     * Shared dialog, possibly null. It is created on demand by initGroup 0 and 6, onCommand and
     * updateMenuAction, and dropped by release 0 and 6. The update paths for states 15 and 22 and
     * showAward dereference it without a check.
     */
    private Dialog dialog;

    /**
     * Route map for state 35. It is built at initGroup(5) step 0 and dropped by release(5), and
     * update and paintState for state 35 dereference it without a check.
     */
    private Level level;

    /**
     * Loaded at initGroup(4) step 8 and drawn centred on white in state 23.
     */
    private Image splash;

    /**
     * Its height plus 2 becomes topOffset at initGroup(4) step 7.
     */
    private BitmapFont fontBig;

    /**
     * Small proportional system font built by the constructor. updateMenuAction applies it in
     * states 6 and 7, and it stays null if that build failed.
     */
    private BitmapFont fontMedium;

    /**
     * Loaded once at initGroup(4) step 9 and drawn in state 24.
     */
    private Image secondImage;

    /**
     * Award page arrows loaded at initGroup(6) and drawn by paintMenu in state 15. The left one
     * also sets itemHeight.
     */
    private Image leftArrow;

    private Image rightArrow;

    /**
     * Index into Platform.getEntries(), or -1 while nothing is chosen. It is persisted as the
     * first byte of the "settings" record.
     */
    int selected = -1;

    /**
     * Current award entry for state 15, kept between 0 and 20 by handleKey.
     */
    int awardIndex;

    /**
     * Copy of menu.selected taken when states 12 and 14 handle a key.
     */
    private int menuIndex;

    /**
     * Raised by reset() and consumed by the next update that is not skipped.
     */
    private boolean resetMusic;

    /**
     * Drives getStepCount(0). initGroup(0) raises it and release(0) lowers it.
     */
    boolean menuReady;

    /**
     * Read by getLabel in state 2. Besides the constructor, it is rewritten when the options
     * states end, true only for an options result of 4.
     */
    private boolean paused = false;

    /**
     * Set to the left arrow height by initGroup(6) when that image loads, otherwise 4.
     */
    public static int itemHeight = 4;
    /**
     * Space kept above content: fontBig height plus 2 once initGroup(4) step 7 has run, 0 before.
     * It shifts map texts, award dialogs and centred dialogs.
     */
    public static int topOffset = 0;

    /**
     * Result of options.prepare(2) at initGroup(3) step 0. isEnabled(37) reports it, and it
     * decides whether step 1 closes the options.
     */
    private boolean optionsPrepared;

    /// sound flag
    public static boolean soundOn = true;

    /**
     * True when platform property 5 exists. It shows item 5 of the state 0 menu.
     */
    private boolean hasLinks;

    // -----------------------------------------------------------------------------------------------------
    // Instance Event Handling Methods
    // -----------------------------------------------------------------------------------------------------
    /**
     * Makes RideGame, loads the saved game and applies the saved language.
     */
    public MainScreen ( DCRide midlet, BitmapFont fontBig, BitmapFont fontMedium, BitmapFont fontSmall )
    {
        this.midlet = midlet;
        game = new RideGame( fontBig, fontMedium );
        this.fontBig = fontBig;
        // Only the presence of property 5 counts here, not its value.
        hasLinks = Platform.property( 5 ) != null;
        options = Platform.getOptionsMenu( );
        // Copies the options menu's active flag once. Later only an options result in update
        // rewrites it.
        paused = options.active;

        try
        {
            // On IOException this field stays null. The fontMedium argument itself only goes to
            // RideGame.
            this.fontMedium = new BitmapFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ), 0, -1 );
        }
        catch ( IOException ex )
        {
        }

        // Saved progress loads before the language selection is resolved, so a failing record read
        // below cannot undo it.
        game.loadGame( );

        // reset track
        lastMusic = -1;

        // set saved track
        if ( Platform.property( 7 ) != null )
        {
            // Precedence for the selection: property 7 takes the platform's index, or a single
            // entry gives 0, and a stored "settings" record then overrides either. With one entry
            // and a stored byte of 2, selected ends as 2.
            selected = Platform.getSelectedIndex( );
        }
        else if ( Platform.getEntries( ).length == 1 )
        {
            selected = 0;
        }

        // Without a record, loadRecord gives null, and applySelection is not called from here.
        byte[] data = Platform.loadRecord( "settings" );

        if ( data != null )
        {
            // The record must hold at least one byte. The value is a signed byte, so a stored -1
            // comes back as -1 and is applied as such.
            selected = data[0];
            midlet.applySelection( selected );
        }
    }

    /**
     * Reset the screen.
     */
    public final void reset ( )
    {
        // Together these make the next update call pick the music for its state anew. lastMusic
        // = -1 forces a restart even if the mode is unchanged.
        resetMusic = true;
        lastMusic = -1;
    }

    /**
     * Updates the given state.
     */
    public final int update ( final int state, final int timeDelta )
    {
        // handleKey in state 22 only sets game.dirty. The save itself runs here, at the start of
        // the next update.
        if ( game.dirty )
        {
            // The save runs before the flag is cleared, so the flag stays set for the next frame
            // if saveGame throws.
            game.saveGame( );
            game.dirty = false;
        }

        // Until a ride starts, every update marks the frame dirty. From then until the main menu
        // only states 9, 10 and 20 do.
        if ( rideStarted )
        {
            if ( state == 9 || state == 10 || state == 20 )
            {
                GameEngine.dirty = true;
            }
        }
        else
        {
            GameEngine.dirty = true;
        }

        // This is checked before resetMusic, so a pending reset survives a skipped frame and runs
        // on the next one.
        if ( skipNext )
        {
            skipNext = false;

            // Returns 0, not the -1 that the states return when they have nothing to report. The
            // state is not advanced on this frame.
            return 0;
        }

        // A pending reset in gameplay (30) returns 4 at once and does not touch the music.
        // resetMusic is cleared either way.
        if ( resetMusic )
        {
            resetMusic = false;

            if ( state == 30 )
            {
                return 4;
            }

            // Music is chosen here only after reset(). Otherwise setState does it on each
            // transition.
            updateMusic( state );
        }

        // Each case returns its own code. Only states 13 and 65537 with an open dialog, and state
        // 22, break out and reach the dialog.update after the switch.
        switch ( state )
        {
            case 13:
            case 65537:
                if ( dialogOpen )
                {
                    break;
                }
                // With no notice open, states 13 and 65537 do nothing per frame.
                return -1;

            case 15:
                // The award dialog must exist here. initGroup(6) creates it before state 15 is
                // used.
                dialog.update( timeDelta );
                return -1;

            case 22:
                // Breaks so that the reset dialog below advances every frame.
                break;

            // splash
            case 23:
                // The timeout must drop strictly below zero. From 3000 with 100 ms frames, frame
                // 30 reaches 0 and stays, and frame 31 reaches -100 and returns -2. Only
                // setState(24) reloads it, so state 23 counts from the initial 3000.
                timeout -= timeDelta;

                if ( timeout < 0 )
                {
                    return -2;
                }
                return -1;

            // load resources
            case 24:
                // setState(24) reloads 5000 before this state runs, so with 100 ms frames it
                // returns -2 on frame 51.
                timeout -= timeDelta;

                if ( timeout < 0 )
                {
                    return -2;
                }
                return -1;

            case 25:
            case 26:
            case 31:
            case 34:
            {
                // The link screens redraw every frame because the arrows animate from
                // LinkBanner.time.
                GameEngine.dirty = true;
                int result = 0;
                LinkBanner.time += timeDelta;
                int status;

                if ( LinkBanner.links.length == 0 )
                {
                    // With no links at all, the screen ends at once with status 2, so linkOpened
                    // becomes false and no LinkBanner fields are released.
                    status = 2;
                }
                else
                {
                    Menu current = null;

                    // selectedIndex picks the page to show: 0 or more for a link page, -1 for the
                    // failed-open notice and -2 for the no-link notice.
                    if ( LinkBanner.selectedIndex >= 0 )
                    {
                        current = LinkBanner.menus[LinkBanner.selectedIndex];
                    }
                    else if ( LinkBanner.selectedIndex == -1 )
                    {
                        current = LinkBanner.failedMenu;
                    }
                    else if ( LinkBanner.selectedIndex == -2 )
                    {
                        current = LinkBanner.noLinkMenu;
                    }

                    // After a page change in handleKey only selectedIndex moves. The else
                    // branch then switches LinkBanner.menu and resets it, and the new page takes
                    // commands from the next frame on.
                    if ( LinkBanner.menu != null && LinkBanner.menu == current )
                    {
                        // The page menu returns null while no command is chosen. Element 1 of the
                        // array carries the command compared with selectCommand.
                        final int[] command = LinkBanner.menu.update( timeDelta );

                        if ( command != null )
                        {
                            // A negative activeIndex means a notice page. The no-link notice (-2)
                            // returns to the page it came from, and any command on the failed-open
                            // notice (-1) ends with result 2.
                            if ( LinkBanner.activeIndex < 0 )
                            {
                                if ( LinkBanner.activeIndex == -2 )
                                {
                                    LinkBanner.selectedIndex = LinkBanner.savedIndex;
                                }
                                else
                                {
                                    result = 2;
                                }
                            }
                            else if ( command[1] == LinkBanner.selectCommand )
                            {
                                // An entry equal to "nolink" shows the no-link notice and
                                // remembers the page. A URL that opens ends the screen with result
                                // 1, and one that fails shows the failed-open notice.
                                if ( ( LinkBanner.linkText = LinkBanner.links[LinkBanner.activeIndex] ).equals( "nolink" ) )
                                {
                                    LinkBanner.savedIndex = LinkBanner.activeIndex;
                                    LinkBanner.selectedIndex = -2;
                                }
                                else if ( GameEngine.openUrl( LinkBanner.linkText ) )
                                {
                                    result = 1;
                                }
                                else
                                {
                                    LinkBanner.selectedIndex = -1;
                                }
                            }
                            else
                            {
                                result = 2;
                            }
                        }
                    }
                    else
                    {
                        // activeIndex follows selectedIndex only here, so paintState keeps showing
                        // the old page until this frame has run.
                        LinkBanner.activeIndex = LinkBanner.selectedIndex;
                        LinkBanner.menu = current;
                        current.reset( );
                    }

                    // The link menus and arrows are static and are dropped here.
                    // prepareState(25/26, 1) must build them again before this screen is shown
                    // again.
                    if ( result != 0 )
                    {
                        // leaving the link screen: release its resources
                        LinkBanner.activeIndex = 0;
                        LinkBanner.selectedIndex = 0;
                        Platform.clearSoftkeys( );
                        LinkBanner.menu = null;
                        LinkBanner.menus = null;
                        LinkBanner.failedMenu = null;
                        LinkBanner.noLinkMenu = null;
                        LinkBanner.leftArrow = null;
                        LinkBanner.rightArrow = null;
                    }

                    status = result;
                }

                if ( status != 0 )
                {
                    // linkOpened is true only after a URL was opened. While it is set, setState
                    // and updateMusic leave the music alone around state 26.
                    linkOpened = status == 1;
                    // Each way out of the link screen returns -3, whether a URL opened or not.
                    return -3;
                }

                return -1;
            }

            case 27:
            case 28:
            case 29:
            case 32:
            case 33:
            {
                // options.update returns 0 while the options screen stays. Any other value ends
                // it, with state 29 returning -3 and the rest -2.
                final int result = options.update( timeDelta );

                if ( result != 0 )
                {
                    paused = result == 4;

                    if ( state == 29 )
                    {
                        return -3;
                    }

                    return -2;
                }

                return -1;
            }

            // gameplay
            case 30:
            {
                // The mapping below turns game results into the codes the engine acts on.
                final int result = game.update( timeDelta );

                switch ( result )
                {
                    case 1:
                        // pause menu
                        return 4;

                    case 2:
                        return -2;

                    case 3:
                        // failed
                        return 6;

                    case 4:
                        // success
                        return 7;

                    case 5:
                        // game completed
                        return 8;

                    case 6:
                        // train game completed
                        return 9;
                }

                // Result 0 and any value not listed keep the ride running.
                return -1;
            }

            case 35:
            {
                // Records the state this map was entered from, which the softkey choice below
                // tests.
                level.previousState = lastState;
                int ret;

                // A labelled block: each "break update" skips the per-frame scroll, blink and
                // softkey work and jumps straight to the ret mapping below. Only the normal path
                // and the loaded path reach ret = -1.
                update:
                {
                    if ( level.loaded )
                    {
                        // The frame after a load only clears pending input, so a key held during
                        // the load is not acted on.
                        level.clearState( );
                        level.loaded = false;
                    }
                    else
                    {
                        if ( level.menu != null )
                        {
                            // The optional overlay menu animates before any key is read.
                            level.menu.update( timeDelta );
                        }

                        // Keys are consumed once per frame: both a recorded key code and the
                        // pressed flag lead here.
                        if ( level.lastKey != -1 || level.keyPressed )
                        {
                            // The command is read before level.clearState() runs, so the branches
                            // below test the value as it was when the frame began.
                            final int command = level.lastKey;
                            level.clearState( );

                            // Key 5 resets the lane to the first route and leaves with 16 in mode
                            // 6, or -3 elsewhere.
                            if ( command == 5 )
                            {
                                level.game.laneIndex = 0;
                                ret = 1;
                                break update;
                            }

                            // Key 13 leaves with return code 6.
                            if ( command == 13 )
                            {
                                ret = 3;
                                break update;
                            }

                            // Softkey 1 only closes the map dialog and stays on the map. Softkeys
                            // 15 and 0 return 15. The pressed softkey is read afresh on each test.
                            if ( Platform.getPressedSoftkey( ) == 1 )
                            {
                                level.dialogOpen = false;
                                level.dialog.clearAll( );
                            }
                            else if ( Platform.getPressedSoftkey( ) == 15 || Platform.getPressedSoftkey( ) == 0 )
                            {
                                ret = 2;
                                break update;
                            }
                        }

                        if ( level.dialogOpen )
                        {
                            level.dialog.update( timeDelta );
                        }

                        // scroll towards the target position
                        level.viewX += Draw.ease( timeDelta, 500, level.scrollTime, level.scrollX - level.viewX );
                        level.viewY += Draw.ease( timeDelta, 500, level.scrollTime, level.scrollY - level.viewY );
                        level.scrollTime += timeDelta;

                        level.blinkTime += timeDelta;

                        // One period is subtracted, not the whole count, so at most one toggle
                        // happens per frame. A period of 400 and a blinkTime of 450 leave 50 and
                        // flip blinkOn.
                        if ( level.blinkTime > level.blinkPeriod )
                        {
                            level.blinkTime -= level.blinkPeriod;
                            level.blinkOn = !level.blinkOn;
                        }

                        // The softkeys are rebuilt every frame. An open dialog offers only 1, mode
                        // 6 past the first stage after gameplay offers 15 and 13, mode 2 offers 5,
                        // and every other case offers 0 and 5.
                        Platform.clearSoftkeys( );

                        if ( level.dialogOpen )
                        {
                            Platform.setSoftkey( 1, 1 );
                        }
                        else if ( RideGame.gameMode == 6 && !level.isFirstStage( ) && level.previousState == 30 )
                        {
                            Platform.setSoftkey( 15, 1 );
                            Platform.setSoftkey( 13, 3 );
                        }
                        else if ( RideGame.gameMode == 2 )
                        {
                            Platform.setSoftkey( 5, 3 );
                        }
                        else
                        {
                            Platform.setSoftkey( 0, 1 );
                            Platform.setSoftkey( 5, 3 );
                        }
                    }

                    ret = -1;
                }

                // ret -1, the normal and loaded paths, keeps the map.
                if ( ret == 1 )
                {
                    if ( RideGame.gameMode == 6 )
                    {
                        return 16;
                    }

                    return -3;
                }
                else if ( ret == 2 )
                {
                    return 15;
                }
                else if ( ret == 3 )
                {
                    return 6;
                }

                return -1;
            }

            default:
                return -1;
        }

        dialog.update( timeDelta );
        return -1;
    }

    /**
     * Paints the state.
     */
    public final void paintState ( final int state, final Graphics g )
    {
        // States not listed draw nothing, so the engine paints menus for them through paintMenu.
        switch ( state )
        {
            case 23:
                g.setColor( 0xffffff );
                // Full-screen white background, with the image centred at half the screen size.
                g.fillRect( 0, 0, 176, 205 );

                g.drawImage( splash, 88, 102, Graphics.HCENTER | Graphics.VCENTER );
                break;

            case 24:
                g.setColor( 0xffffff );
                g.fillRect( 0, 0, 176, 205 );
                g.drawImage( secondImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER );
                break;

            case 25:
            case 26:
            case 31:
            case 34:
            {
                clearScreen( g );

                // The notice pages are drawn at the origin without the page arrows and without the
                // page offset.
                if ( LinkBanner.activeIndex < 0 )
                {
                    if ( LinkBanner.activeIndex == -1 )
                    {
                        LinkBanner.failedMenu.paint( g, 0, 0 );
                    }

                    if ( LinkBanner.activeIndex == -2 )
                    {
                        LinkBanner.noLinkMenu.paint( g, 0, 0 );
                    }

                    break;
                }

                if ( LinkBanner.menu != null )
                {
                    int x = 0;

                    // With more than one page, the menu shifts right by the arrow width plus 5 to
                    // leave room for the left arrow.
                    if ( LinkBanner.visibleCount > 1 )
                    {
                        x = LinkBanner.rightArrow.getWidth( ) + 5;
                    }

                    LinkBanner.menu.paint( g, x, 0 );

                    if ( LinkBanner.activeIndex > -1 && LinkBanner.visibleCount > 1 )
                    {
                        // animated page arrows
                        final int offset = LinkBanner.time / 120 % 5;
                        g.drawImage( LinkBanner.leftArrow, 5 - offset, 102, Graphics.LEFT | Graphics.VCENTER );
                        g.drawImage( LinkBanner.rightArrow, offset + 171, 102, Graphics.RIGHT | Graphics.VCENTER );
                    }
                }
                break;
            }

            case 27:
            case 28:
            case 29:
            case 33:
            case 32:
                clearScreen( g );

                // The options menu is drawn under the same condition that handleKey uses for its
                // keys.
                if ( options.active && !options.busy )
                {
                    if ( options.menu != null )
                    {
                        options.menu.paint( g, 0, 0 );
                    }
                }
                break;

            case 30:
                // Gameplay draws itself completely, with no background here.
                game.paint( g );
                break;

            case 35:
            {
                g.setClip( 0, 0, 176, 205 );
                g.setColor( 0x739693 );
                g.fillRect( 0, 0, 176, 205 );

                // Node n lies at points[2n], points[2n+1], edge e joins nodes edges[2e] and
                // edges[2e+1], and a route lists edge indices. Route entry 3 reads edges[6]; if
                // that holds 4, the edge starts at points[8], points[9].
                final short[] points = level.points[level.levelIndex];
                final short[] edges = level.edges[level.levelIndex];

                // all routes of the track
                if ( level.routes[level.levelIndex].length != 0 )
                {
                    final int count = level.routes[level.levelIndex].length;
                    g.setColor( 0x4F4134 );

                    // Level index 2 draws its routes in grey instead of brown.
                    if ( level.levelIndex == 2 )
                    {
                        g.setColor( 0x444444 );
                    }

                    for ( int i = 0; i < count; i++ )
                    {
                        final short[] route = level.getRoute( level.levelIndex, i );

                        for ( int k = 0; k < route.length; k++ )
                        {
                            final int x1 = points[edges[route[k] << 1] << 1] - level.viewX;
                            final int y1 = points[( edges[route[k] << 1] << 1 ) + 1] - level.viewY;
                            final int x2 = points[edges[( route[k] << 1 ) + 1] << 1] - level.viewX;
                            final int y2 = points[( edges[( route[k] << 1 ) + 1] << 1 ) + 1] - level.viewY;

                            // A disabled edge is dashed four times at one-pixel offsets, giving a
                            // two-pixel width like drawThickLine. The pattern is reset per edge,
                            // so each dash starts in the same phase.
                            if ( level.isEnabled( level.levelIndex, i, k ) )
                            {
                                Level.drawThickLine( g, x1, y1, x2, y2 );
                            }
                            else
                            {
                                Draw.resetPattern( );
                                Draw.setDashed( );
                                Draw.drawDashedLine( g, x1, y1, x2, y2 );
                                Draw.drawDashedLine( g, x1 + 1, y1, x2 + 1, y2 );
                                Draw.drawDashedLine( g, x1 + 1, y1 + 1, x2 + 1, y2 + 1 );
                                Draw.drawDashedLine( g, x1, y1 + 1, x2, y2 + 1 );
                            }
                        }
                    }
                }

                // selected route
                if ( level.routes[level.levelIndex].length != 0 )
                {
                    // The selected lane's route is drawn over all the routes.
                    final short[] route = level.getRoute( level.levelIndex, level.game.laneIndex );
                    g.setColor( 0xAE3B04 );

                    for ( int i = 0; i < route.length; i++ )
                    {
                        // In mode 6, edges before trackStage are drawn green as done and the rest
                        // red.
                        if ( RideGame.gameMode == 6 && i < level.game.trackStage )
                        {
                            g.setColor( 0x057705 );
                        }
                        else
                        {
                            g.setColor( 0xAE3B04 );
                        }

                        Level.drawThickLine( g, points[edges[route[i] << 1] << 1] - level.viewX,
                                points[( edges[route[i] << 1] << 1 ) + 1] - level.viewY,
                                points[edges[( route[i] << 1 ) + 1] << 1] - level.viewX,
                                points[( edges[( route[i] << 1 ) + 1] << 1 ) + 1] - level.viewY );
                    }
                }

                // current segment
                if ( RideGame.gameMode == 6 )
                {
                    // trackStage must be inside the route here. In the other modes -1 means no
                    // current edge.
                    final short edge = level.getRoute( level.levelIndex, level.game.laneIndex )[level.game.trackStage];

                    // In mode 6 the current edge alternates green and red with blinkOn.
                    if ( level.blinkOn )
                    {
                        g.setColor( 0x057705 );
                    }
                    else
                    {
                        g.setColor( 0xAE3B04 );
                    }

                    Level.drawThickLine( g, points[edges[edge << 1] << 1] - level.viewX,
                            points[( edges[edge << 1] << 1 ) + 1] - level.viewY,
                            points[edges[( edge << 1 ) + 1] << 1] - level.viewX,
                            points[( edges[( edge << 1 ) + 1] << 1 ) + 1] - level.viewY );
                }
                else if ( level.game.trackStage != -1 )
                {
                    // Outside mode 6, the current edge is plain green, and trackStage -1 draws
                    // none.
                    final short edge = level.getRoute( level.levelIndex, level.game.laneIndex )[level.game.trackStage];
                    g.setColor( 0x057705 );
                    Level.drawThickLine( g, points[edges[edge << 1] << 1] - level.viewX,
                            points[( edges[edge << 1] << 1 ) + 1] - level.viewY,
                            points[edges[( edge << 1 ) + 1] << 1] - level.viewX,
                            points[( edges[( edge << 1 ) + 1] << 1 ) + 1] - level.viewY );
                }

                // Every node is drawn in style 2 first. The nodes of the selected route are then
                // drawn over them in style 0 or 1.
                for ( int i = 0; i < points.length; i += 2 )
                {
                    level.drawNode( g, points[i] - level.viewX, points[i + 1] - level.viewY, 2 );
                }

                // nodes of the selected route
                if ( level.routes[level.levelIndex].length != 0 )
                {
                    final short[] route = level.getRoute( level.levelIndex, level.game.laneIndex );
                    final int startX = points[edges[route[0] << 1] << 1] - level.viewX;
                    final int startY = points[( edges[route[0] << 1] << 1 ) + 1] - level.viewY;

                    // In mode 6 the start node is style 1 once stage 0 is passed, and blinks while
                    // at stage 0. Other modes always draw it in style 0.
                    if ( RideGame.gameMode == 6 && ( level.blinkOn || level.game.trackStage != 0 ) )
                    {
                        level.drawNode( g, startX, startY, 1 );
                    }
                    else
                    {
                        level.drawNode( g, startX, startY, 0 );
                    }

                    g.setColor( 0xAE3B04 );

                    // Each edge's end node is drawn. In mode 6 at trackStage 2, edge 0's end is
                    // style 1, while edge 1's end (the last done) and edge 2's end (the current
                    // one) both blink in the same phase.
                    for ( int i = 0; i < route.length; i++ )
                    {
                        final int x = points[edges[( route[i] << 1 ) + 1] << 1] - level.viewX;
                        final int y = points[( edges[( route[i] << 1 ) + 1] << 1 ) + 1] - level.viewY;

                        if ( RideGame.gameMode == 6 && i < level.game.trackStage )
                        {
                            if ( level.blinkOn || i != level.game.trackStage - 1 )
                            {
                                level.drawNode( g, x, y, 1 );
                            }
                            else
                            {
                                level.drawNode( g, x, y, 0 );
                            }
                        }
                        else if ( level.blinkOn && i == level.game.trackStage )
                        {
                            level.drawNode( g, x, y, 1 );
                        }
                        else
                        {
                            level.drawNode( g, x, y, 0 );
                        }

                        // The flag marks the final node in mode 6. Its bottom-left anchor places
                        // it above and to the right of the node.
                        if ( RideGame.gameMode == 6 && i == route.length - 1 )
                        {
                            g.drawImage( level.flagImage, points[edges[( route[i] << 1 ) + 1] << 1] - level.viewX,
                                    points[( edges[( route[i] << 1 ) + 1] << 1 ) + 1] - level.viewY,
                                    Graphics.BOTTOM | Graphics.LEFT );
                        }
                    }
                }

                // Outside mode 6, both ends of the current edge are highlighted in style 1.
                if ( RideGame.gameMode != 6 && level.game.trackStage != -1 )
                {
                    final short edge = level.getRoute( level.levelIndex, level.game.laneIndex )[level.game.trackStage];
                    level.drawNode( g, points[edges[edge << 1] << 1] - level.viewX,
                            points[( edges[edge << 1] << 1 ) + 1] - level.viewY, 1 );
                    level.drawNode( g, points[edges[( edge << 1 ) + 1] << 1] - level.viewX,
                            points[( edges[( edge << 1 ) + 1] << 1 ) + 1] - level.viewY, 1 );
                }

                // texts
                int textY = topOffset + ( RideGame.font.getHeight( ) >> 2 );

                if ( RideGame.gameMode != 2 )
                {
                    if ( RideGame.gameMode == 6 )
                    {
                        // Labels hold six slots per level, indexed by lane plus six times the
                        // level, so level 1 lane 2 reads labels[8].
                        if ( !level.labels[level.game.laneIndex + level.levelIndex * 6].equals( "" ) )
                        {
                            RideGame.font.drawString( g, level.labels[level.game.laneIndex + level.levelIndex * 6],
                                    4, textY, Graphics.TOP | Graphics.LEFT );
                            textY += RideGame.font.getHeight( );
                        }
                    }
                }
                else
                {
                    // Mode 2 shows the best score and lane label before any stage (trackStage -1),
                    // and once a stage is under way shows the right-aligned level.score. Nothing
                    // is drawn while the score is 0.
                    if ( level.game.trackStage == -1 )
                    {
                        if ( level.game.getBestScore( ) > 0 )
                        {
                            final String total = "" + level.game.getBestScore( );
                            final String name = level.labels[level.game.laneIndex + level.levelIndex * 6];

                            if ( name.length( ) != 0 )
                            {
                                RideGame.font.drawString( g, name, 0, textY, Graphics.TOP | Graphics.LEFT );
                                textY += RideGame.font.getHeight( );
                            }

                            RideGame.font.drawString( g, total, 0, textY, Graphics.TOP | Graphics.LEFT );
                        }
                    }
                    else if ( level.score > 0 )
                    {
                        RideGame.font.drawString( g, Integer.toString( level.score ), 176, textY,
                                Graphics.TOP | Graphics.RIGHT );
                    }
                }

                // arrows
                if ( level.canSelect( ) )
                {
                    // The up arrow sits under the texts, and the down arrow sits just above the
                    // softkey bar.
                    Draw.drawArrow( g, 91, textY, 1, level.upArrow, Graphics.HCENTER | Graphics.TOP );
                    Draw.drawArrow( g, 88, 205 - Platform.getSoftkeyHeight( ), 2, level.downArrow, Graphics.HCENTER | Graphics.BOTTOM );
                }

                if ( RideGame.gameMode != 6 )
                {
                    // The next stage wraps past the route end. With a route of 4 edges and
                    // trackStage 3, next becomes 0, and the right arrow shows only if that edge is
                    // enabled.
                    int next = level.game.trackStage + 1;

                    if ( next > level.getRoute( level.levelIndex, level.game.laneIndex ).length - 1 )
                    {
                        next = 0;
                    }

                    if ( level.isEnabled( level.levelIndex, level.game.laneIndex, next ) )
                    {
                        Draw.drawArrow( g, 173, 102, 3, level.rightArrow, Graphics.RIGHT | Graphics.VCENTER );
                    }

                    // The left arrow shows in mode 2 from stage 0 on, in other modes from stage 1
                    // on, and at stage -1 or (outside mode 2) stage 0 when route index 5 is
                    // enabled.
                    if ( level.game.trackStage > -1 && RideGame.gameMode == 2
                            || level.game.trackStage > 0 && RideGame.gameMode != 2
                            || level.game.trackStage == -1 && level.isEnabled( level.levelIndex, level.game.laneIndex, 5 )
                            || level.game.trackStage == 0 && RideGame.gameMode != 2
                                    && level.isEnabled( level.levelIndex, level.game.laneIndex, 5 ) )
                    {
                        Draw.drawArrow( g, 0, 102, 4, level.leftArrow, Graphics.LEFT | Graphics.VCENTER );
                    }
                }

                // The overlay menu and then the dialog are drawn last, over the map.
                if ( level.menu != null )
                {
                    level.menu.paint( g );
                }

                if ( level.dialogOpen )
                {
                    level.dialog.paint( g, 88, 102, Graphics.HCENTER | Graphics.VCENTER );
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Sets the state.
     */
    public final void setState ( final int previousState, final int state,
            final Menu nextMenu )
    {
        // Recorded before updateMusic runs, so its test on lastState sees the state being left.
        lastState = previousState;

        switch ( state )
        {
            // menu
            case 0:
                // Returning to the main menu from state 3 writes the settings record.
                if ( previousState == 3 )
                {
                    saveSettings( );
                }

                rideStarted = false;

                break;

            case 30:
                rideStarted = true;
                break;

            case 24:
                // Only state 24 reloads the shared countdown. State 23 uses the initial 3000.
                timeout = 5000;
                break;

            default:
                break;
        }

        // Leaving state 26 after an opened link keeps the music as it is. updateMusic itself also
        // skips entry into 26 while linkOpened holds.
        if ( !linkOpened || previousState != 26 )
        {
            updateMusic( state );
        }

        // The new menu is taken last, after any settings save has read the old selection.
        menu = nextMenu;
    }

    /**
     * Handles a key event in the given state.
     */
    public final void handleKey ( final int state, final int action,
            final int actionType )
    {
        // gameKey is the platform mapping of the raw action. States 15 and 25, 26, 31 and 34 map
        // the key again themselves.
        final int gameKey = Platform.mapKey( action );

        // confirm is true for a mapped 5 key on a key press (type 0) or for a softkey whose command
        // is 0 (type 3).
        final boolean confirm = actionType == 0
                && gameKey == Canvas.KEY_NUM5
                || actionType == 3
                && Platform.getSoftkeyCommand( action ) == 0;

        // While a dialog is open it takes every key. confirm closes it and restores the default
        // softkeys 0 and 5.
        if ( dialogOpen )
        {
            // Only confirm closes the dialog. Softkeys 0 and 5 are restored, replacing the single
            // softkey 1 set when it opened.
            if ( confirm )
            {
                dialogOpen = false;
                dialog.clearAll( );
                dialogPending = false;

                Platform.clearSoftkeys( );
                Platform.setSoftkey( 0, 1 );
                Platform.setSoftkey( 5, 3 );
            }
            else
            {
                // Any other key is passed to the dialog, and the state's own handling is skipped.
                dialog.moveCursor( action, actionType );
            }

            return;
        }

        // Progress is saved before the state switch, on any confirm in state 10.
        if ( state == 10 && confirm )
        {
            game.saveProgress( );
        }

        switch ( state )
        {
            case 0:
            {
                break;
            }
            case 6:
            {
                break;
            }

            case 7:
            {
                // Keys 2 and 8 load the language of the highlighted entry, using field 1 of the
                // entry. fillMenu shows field 0 as the item text.
                if ( actionType == 0 && ( gameKey == Canvas.KEY_NUM2 || gameKey == Canvas.KEY_NUM8 ) )
                {
                    Platform.loadLanguage( Platform.getEntries( )[menu.selected][1] );
                }

                break;
            }
            case 12:
            {
                menuIndex = menu.selected;

                // Choice 0 restores the saved ride, choice 1 starts mode 6 at world 0 stage 0, and
                // choices 2, 3 and 4 select modes 0, 1 and 3. Any other index changes nothing.
                switch ( menuIndex )
                {
                    case 0:
                        game.restoreSaved( );
                        break;

                    case 1:
                        RideGame.gameMode = 6;
                        game.campaignWorld = 0;
                        game.trackStage = 0;
                        break;

                    case 2:
                        RideGame.gameMode = 0;
                        break;

                    case 3:
                        RideGame.gameMode = 1;
                        break;

                    case 4:
                        RideGame.gameMode = 3;
                        break;
                }

                break;
            }
            // CHOOSE STATE
            case 13:
            {
                // The highlighted world index becomes the campaign world directly.
                game.campaignWorld = menu.selected;

                break;
            }
            case 65537:
            {
                // The order is reversed: item 0 selects bike 1 and item 1 selects bike 0.
                switch ( menu.selected )
                {
                    case 0:
                        RideGame.bike = 1;
                        break;

                    case 1:
                        RideGame.bike = 0;
                        break;

                }

                break;
            }

            case 14:
            {
                menuIndex = menu.selected;

                switch ( menuIndex )
                {
                    case 0:
                    case 1:
                    case 2:
                        // The three choices give attemptLimit 2, 3 or 4.
                        RideGame.attemptLimit = 2 + menuIndex;
                        break;
                }

                break;
            }

            case 27:
            case 28:
            case 29:
            case 33:
            case 32:
                // Keys reach the options menu only when it is active and not busy, the same test
                // that paintState uses.
                if ( options.active && !options.busy )
                {
                    if ( options.menu != null )
                    {
                        options.menu.handleKey( action, actionType );
                    }
                }
                break;
            case 30:
            {
                game.onKeyEvent( action, actionType );

                break;
            }
            case 35:
            {
                level.onKey( action, actionType );

                break;
            }

            case 15:
            {
                // While paintMenu is drawing the award dialog, the key is dropped.
                if ( !painting )
                {
                    if ( actionType == 0 )
                    {
                        ///
                        /// Checks if action is direction (left or right) and increments or decrements the award index
                        final int key = Platform.mapKey( action );

                        // Both the raw and the mapped key are accepted. The index wraps over
                        // 0..20, 21 entries, and each step shows the entry through
                        // showAward(int).
                        if ( key == Canvas.KEY_NUM6 || action == Canvas.KEY_NUM6 )
                        {
                            ++awardIndex;

                            if ( awardIndex > 20 )
                            {
                                awardIndex = 0;
                            }
                            showAward( awardIndex );
                        }
                        else if ( key == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM4 )
                        {
                            --awardIndex;
                            if ( awardIndex < 0 )
                            {
                                awardIndex = 20;
                            }
                            showAward( awardIndex );
                        }
                    }
                    // The dialog also receives the key, for every action type, after any award
                    // change.
                    dialog.moveCursor( action, actionType );
                }
                break;
            }

            case 22:
            {
                // A confirm wipes all progress. The save follows on the next update through
                // game.dirty.
                if ( confirm )
                {
                    game.resetAll( );
                    game.dirty = true;
                }
                else if ( actionType == 3 && action == 7 )
                {
                    // Softkey action 7 is ignored and does not reach the dialog.
                    break;
                }
                else
                {
                    dialog.moveCursor( action, actionType );
                }

                break;
            }

            case 21:
            {
                // The world is one less than the highlighted item, so item 0 gives -1.
                game.campaignWorld = menu.selected - 1;
                break;
            }

            case 25:
            case 26:
            case 31:
            case 34:
            {
                // Keys are handled only while a page menu is shown, and page switching needs the
                // page array and a real page, not a notice.
                if ( LinkBanner.menu != null )
                {
                    if ( LinkBanner.menus != null )
                    {
                        int key = 0;

                        // Non-press events keep key at 0, so they never switch pages.
                        if ( actionType == 0 )
                        {
                            key = Platform.mapKey( action );
                        }

                        // switch between the link pages
                        if ( LinkBanner.activeIndex >= 0 )
                        {
                            // Pages wrap at both ends. Only selectedIndex changes here; update
                            // switches the visible page on the next frame.
                            if ( key == Canvas.KEY_NUM4 )
                            {
                                if ( --LinkBanner.selectedIndex < 0 )
                                {
                                    LinkBanner.selectedIndex = LinkBanner.menus.length - 1;
                                }
                            }
                            else if ( key == Canvas.KEY_NUM6 && ++LinkBanner.selectedIndex > LinkBanner.menus.length - 1 )
                            {
                                LinkBanner.selectedIndex = 0;
                            }
                        }
                    }

                    // The visible menu receives every key, including one that just changed the
                    // page.
                    LinkBanner.menu.handleKey( action, actionType );
                }
                break;
            }
            case 24:
                if ( confirm )
                {
                    // A zeroed countdown ends the splash on the next update with a positive
                    // timeDelta.
                    timeout = 0;
                }
                break;
            case 23:
            {
                if ( confirm )
                {
                    timeout = 0;
                }
                break;
            }
            case 65536:
                break;
        }
    }

    /**
     * Determines if the specified condition holds.
     */
    public final boolean isEnabled(int condition)
    {
        // Condition codes from the engine. Codes 40 and 41 run options.prepare each time they are
        // asked, and codes not listed are false.
        switch (condition)
        {
            case 36:
                return selected == -1;
            case 42:
                return true;
            case 38:
                return true;
            case 39:
                return false;
            case 37:
                return optionsPrepared;
            case 41:
                return options.prepare(5);
            case 40:
                return options.prepare(3);
            case 43:
                return game.campaignActive;
            case 44:
                return RideGame.gameMode == 1;
        }

        return false;
    }

    /**
     * Fills the menu.
     */
    public final void fillMenu ( final int state, final Menu menu,
            final int type, final int count, final int layoutType )
    {
        // The language lists (states 7 and 8) ignore count and build one item per platform entry.
        // Their commands, 30 and 26, are the cases onCommand uses to apply a selection.
        if ( state == 7 || state == 8 )
        {
            final String[][] entries = Platform.getEntries( );

            menu.init( type, entries.length, layoutType );

            final int command = state == 7 ? 30 : 26;

            for ( int i = 0; i < entries.length; ++i )
            {
                menu.setItem( i, 0, entries[i][0], null, command );
            }
        }
        else
        {
            menu.init( type, count, layoutType );
        }
    }

    /**
     * Paints the menu.
     */
    public final void paintMenu ( final int state, final Graphics g,
            final Menu menu )
    {
        // fill menu background

        if ( isBox( menu ) )
        {
            g.setColor( 0xffffff );
            g.fillRect( 0, 0, 176, 205 );
        }
        else
        {

            if ( state != 65536 )
            {
                if ( state == 15 )
                {
                    clearScreen(g);

                    // painting stays true across the dialog paint, and handleKey ignores keys
                    // in state 15 meanwhile.
                    painting = true;
                    // + binds tighter than >>, so the centre is (topOffset + 205) / 2. A topOffset
                    // of 14 gives 109.
                    dialog.paint( g, 88,
                            topOffset + 205 >> 1, Graphics.VCENTER | Graphics.HCENTER );
                    g.setClip( 0, 0, 176, 205 );
                    g.setColor( 0x391205 );

                    Draw.drawArrow( g, 2, 102, 4, leftArrow, Graphics.LEFT | Graphics.VCENTER );

                    Draw.drawArrow( g, 174, 102, 3, rightArrow, Graphics.RIGHT | Graphics.VCENTER );

                    painting = false;
                }
                else if ( state == 22 )
                {
                    clearScreen( g );

                    dialog.paint( g, 88, 102, Graphics.VCENTER | Graphics.HCENTER );
                }
                else
                {
                    clearScreen(g);
                }
            }
        }

        // The menu is drawn over whatever background was chosen, and in states 13 and 65537 an
        // open notice is drawn over the menu.
        menu.paint( g );

        if ( state == 13 || state == 65537 )
        {
            if ( dialogOpen )
            {
                dialog.paint( g, 88, 102, Graphics.VCENTER | Graphics.HCENTER );
            }
        }
    }

    ///
    /// Clear the screen with a solid color
    private static void clearScreen( final Graphics g )
    {
        // The clip is reset first, so earlier clipping cannot leave parts of the screen uncleared.
        g.setClip( 0, 0, 176, 205 );
        g.setColor( 0xDEB856 );
        g.fillRect( 0, 0, 176, 205 );
    }

    /**
     * Handles the command.
     */
    public final void onCommand ( final int command )
    {
        switch ( command )
        {
            case -257:
            {
                // When the current bike is locked, a notice with text 49 and no title opens, and
                // handleKey then routes keys to it.
                if ( !isAvailable() )
                {
                    // open information
                    if ( dialog != null )
                    {
                        dialog.clearAll( );
                        dialog.init( null, Platform.getText( 49 ), null, 176, 205 );
                    }
                    else
                    {
                        dialog = new Dialog( );
                        dialog.init( null, Platform.getText( 49 ), null, 176, 205 );
                    }

                    Platform.clearSoftkeys( );
                    // Only softkey 1 is offered while the notice is open. Closing it in handleKey
                    // restores 0 and 5.
                    Platform.setSoftkey( 1, 1 );

                    dialogOpen = true;
                    dialogPending = true;
                }

                break;
            }

            case 1:
                break;

            case 2:
                RideGame.gameMode = 2;
                break;

            case 3:
                // Sets a flag on the engine instance. Nothing here waits for the exit.
                GameEngine.instance.exitRequested = true;
                break;

            case 10:
            case 12:
            case 13:
            case 24:
            case 25:
                // Commands 10, 12, 13, 24 and 25 all restart the current ride.
                game.restart( );
                break;

            case 11:
            case 23:
            {
                // Command 23 reads menu value 0 and command 11 reads value 2, the slots
                // updateMenuAction fills for states 3 and 9. A non-zero value turns sound on at
                // level 3, and then track 65584 plays with count 1.
                final int index = command == 23 ? 0 : 2;

                setSound( menu.values[index] != 0 );
                Platform.playMusic( 65584, 1 );
                break;
            }

            case 14:
                // Pauses the ride. The engine decides the next state.
                game.pause( );
                break;

            case 19:
            case 20:
            case 21:
            {
                // Worlds beyond maxWorld are refused with a locked notice. The open dialog then
                // takes all keys in handleKey.
                if ( game.maxWorld < menu.selected )
                {
                    if ( dialog != null )
                    {
                        dialog.clearAll( );
                        dialog.init( Platform.getText( 49 ), Platform.getText( 67 ), null, 176, 205 );
                    }
                    else
                    {
                        dialog = new Dialog( );
                        dialog.init( Platform.getText( 49 ), Platform.getText( 67 ), null, 176, 205 - topOffset );
                    }

                    Platform.clearSoftkeys( );
                    Platform.setSoftkey( 1, 1 );

                    dialogOpen = true;
                    dialogPending = true;
                }

                break;
            }

            case 22:
                // Mode -1 is set here and read by no branch of this class.
                RideGame.gameMode = -1;
                break;

            case 26:
            {
                // Command 26 applies and saves only when the choice differs from the platform's
                // current index. Command 30 below always does both.
                selected = menu.selected;

                if ( selected != Platform.getSelectedIndex( ) )
                {
                    // save selection to profile settings
                    midlet.applySelection( selected );
                    saveSettings( );
                }
                break;
            }

            case 27:
                // Statistics are reset and saved at once, and campaignActive false then hides item
                // 0 of state 12 and makes isEnabled(43) false.
                game.resetStats( );
                game.saveGame( );
                game.campaignActive = false;
                break;

            case 28:
                setSound( true );
                break;

            case 29:
                setSound( false );
                break;

            case 30:
            {
                selected = menu.selected;
                midlet.applySelection( selected );
                saveSettings( );

                break;
            }

            default:
                break;
        }
    }

    /**
     * Gets the label.
     */
    public final String getLabel ( final int state, int text, final int index )
    {
        // Only the text id changes here. The string is still fetched at the end, so state 2 item 0
        // reads text 18 while paused.
        if ( state == 2 )
        {
            // show continue option if game has been saved
            if ( index == 0 && paused )
            {
                text = 18;
            }
        }
        else if ( state == 0 )
        {
            // In the main menu, item 0 takes the options title, item 9 gives null and item 2 reads
            // text 39. Other items read their given text.
            if ( index == 0 )
            {
                return options.getTitle( );
            }
            else if ( index == 9 )
            {
                return null;
            }
            else if ( index == 2 )
            {
                return Platform.getText( 39 );
            }
        }

        return Platform.getText( text );
    }

    /**
     * Updates the menu action.
     */
    public final void updateMenuAction ( final int state, final Menu menu,
            final int actionType )
    {
        // Action type 1 applies the medium font and sets soundOn for states 6 and 7. Type 2 syncs
        // the sound values, builds the reset dialog for state 22 and selects bike 1 for states
        // 65536 and 65537.
        switch ( actionType )
        {
            case 1:
            {
                switch ( state )
                {
                    case 6:
                        menu.setFonts( null, fontMedium, fontMedium );
                        soundOn = true;
                        break;

                    case 7:
                        menu.setFonts( null, fontMedium, fontMedium );
                        soundOn = false;
                        break;
                }

                break;
            }
            case 2:
            {
                // Any non-zero sound level counts as on, so the level 3 from setSound reads back
                // as 1.
                final int value = Platform.getSoundLevel( ) == 0 ? 0 : 1;

                switch ( state )
                {
                    case 3:
                        menu.values[0] = value;
                        break;

                    case 9:
                        menu.values[2] = value;
                        break;

                    case 22:
                    {
                        if ( dialog != null )
                        {
                            dialog.clearAll( );
                            // The reset confirmation dialog has title 19 and body 66. The update
                            // and handleKey code for state 22 relies on it existing.
                            dialog.init( Platform.getText( 19 ),
                                    Platform.getText( 66 ), null,
                                    176, 205 );
                        }
                        else
                        {
                            dialog = new Dialog( );
                            dialog.init( Platform.getText( 19 ),
                                    Platform.getText( 66 ), null,
                                    176, 205 );
                        }

                        break;
                    }

                    case 65536:
                    case 65537:
                        RideGame.bike = 1;
                        break;
                }

                break;
            }
        }
    }

    /**
     * Determines if the specified state is allowed.
     */
    public final boolean isAllowed ( final int state )
    {
        if ( state == 7 || state == 8 )
        {
            // State 7 is refused once a selection exists. Both 7 and 8 are refused with a single
            // entry, which the constructor selects itself.
            if ( state == 7 && selected != -1 )
            {
                return false;
            }

            if ( Platform.getEntries( ).length == 1 )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True for a key release (type 1) in state 0.
     */
    public static boolean isConfirmPressed ( final int state,
            final int actionType )
    {
        // Only state 0 reacts, and only to action type 1.
        if ( state == 0 )
        {
            if ( actionType == 1 )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the number of init steps of a resource group.
     */
    public final int getStepCount ( final int group )
    {
        // Step counts per group. Group 4 runs 10 steps but acts only on 7 to 9, group 3 acts on
        // steps 0 and 1 of 4, and group 5 on steps 0 and 1 of 3. Groups not listed, such as 1,
        // have 0 steps.
        switch ( group )
        {
            case 3:
                return 4;

            case 0:

                // Once the menu group is initialised it reports no steps, until release(0) lowers
                // menuReady.
                return menuReady ? 0 : 1;

            case 2:
                return 100;

            case 5:
                return 3;

            case 6:
                return 1;

            case 4:
                return 10;

            default:
                break;
        }

        return 0;
    }

    /**
     * Runs one init step of a resource group.
     */
    public final void initGroup ( final int group, final int step )
    {
        switch ( group )
        {
            case 0:
            {
                // menuReady also drives getStepCount(0): 1 before this group has been initialised,
                // 0 after.
                if ( !menuReady )
                {
                    menuReady = true;
                }

                // The shared dialog is created only when absent, so an existing one keeps its
                // content.
                if ( dialog == null )
                {
                    dialog = new Dialog( );
                }

                break;
            }

            case 2:
                // Group 2 spreads the game's screen setup over 100 steps, passing each step index
                // on.
                game.enterScreen( step );
                break;

            case 3:
            {
                if ( step == 0 )
                {
                    // Step 0 prepares the options, and step 1 closes them again only if that
                    // prepare succeeded.
                    optionsPrepared = options.prepare( 2 );
                }
                else if ( step == 1 )
                {
                    if ( optionsPrepared )
                    {
                        options.close( );
                    }
                }

                break;
            }

            case 4:
            {
                switch ( step )
                {
                    case 7:
                        // Runs before the images load, and later texts and dialogs are placed
                        // below this offset.
                        topOffset = fontBig.getHeight( ) + 2;
                        break;

                    case 8:
                        // The splash reloads on every pass of step 8, unlike the second image,
                        // which loads only when absent.
                        splash = Platform.loadImage( 65537 );
                        break;

                    case 9:

                        if ( secondImage == null )
                        {
                            secondImage = Platform.loadImage( 65536 );
                        }

                        break;
                }

                break;
            }

            case 5:
            {
                if ( step == 0 )
                {
                    // The map is built only once; release(5) drops it so the next init builds a
                    // fresh one.
                    if ( level == null )
                    {
                        level = new Level( game );
                        level.load( game.campaignWorld );
                    }
                }
                else if ( step == 1 )
                {
                    // Step 1 of the map group selects bike 1.
                    RideGame.bike = 1;
                }

                break;
            }

            case 6:
            {
                // settings
                if ( step == 0 )
                {
                    if ( dialog == null )
                    {
                        dialog = new Dialog( );
                    }

                    // Each init starts the award pages at entry 0 and fills the dialog with it at
                    // once.
                    awardIndex = 0;
                    showAward(awardIndex);

                    // The default of 4 holds unless leftArrow is loaded now. release(6) clears
                    // leftArrow, so a new init loads it again.
                    itemHeight = 4;

                    if (leftArrow == null)
                    {
                        leftArrow = Platform.loadImage( 65542 );

                        if (leftArrow != null)
                        {
                            itemHeight = leftArrow.getHeight();
                        }
                    }

                    if ( rightArrow == null )
                    {
                        rightArrow = Platform.loadImage( 65541 );
                    }

                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Shows the record information of the given entry in the dialog.
     */
    private void showAward( int index )
    {
        // The caller must have created the dialog beforehand, since init below has no null
        // check; initGroup(6) does this before its first call here.
        if ( dialog != null )
        {
            // clearAll runs only when a dialog exists, but the init call at the end does not
            // check.
            dialog.clearAll( );
        }

        // The index packs an award category and a tier, three per category. For example, 7 gives
        // category 2 and tier 1, which reads tierNames[2]. The range 0..20 covers categories 0..6,
        // and game.unlocked needs at least 21 entries.
        final int category = index / 3;
        final int tier = index % 3;
        // The title joins the award name and the tier name with a space. Tiers 0 to 2 read
        // tierNames 1 to 3.
        String title = Platform.getText( LevelData.awardNames[category][0] ) + ' '
                + Platform.getText( LevelData.tierNames[tier + 1] );
        // game.unlocked is indexed by the packed award index.
        final boolean unlocked = game.unlocked[index];
        String body;

        if ( unlocked )
        {
            // Unlocked categories 0 to 2 format their record with text 115 and later ones with 116.
            // A locked entry shows its target under title 49 instead.
            if ( category != 0 && category != 1 && category != 2 )
            {
                body = Platform.format( Platform.getText( 116 ),
                        new String[] { Integer.toString( RideGame.rewards[category][tier] ) } );
            }
            else
            {
                body = Platform.format( Platform.getText( 115 ),
                        new String[] { Integer.toString( RideGame.rewards[category][tier] ) } );
            }
        }
        else
        {
            body = Platform.format( Platform.getText( LevelData.awardNames[category][1] ),
                    new String[] { Integer.toString( RideGame.thresholds[category][tier] ) } );
        }

        // A locked entry replaces the title built above with text 49.
        if ( !unlocked )
        {
            title = Platform.getText( 49 );
        }

        // The dialog is 152 wide and fills the height between topOffset and the softkey bar.
        dialog.init( title, body, null, 152, 205 - Platform.getSoftkeyHeight( ) - topOffset );
    }

    /**
     * Releases a resource group.
     */
    public final void release ( final int group )
    {
        switch ( group )
        {
            case 0:
            {
                // getStepCount(0) reports 1 step again after this.
                menuReady = false;

                if ( dialog != null )
                {
                    dialog.clearAll( );
                    dialog = null;
                }

                break;
            }

            case 2:
            {
                // Group 2 leaves freeing to the game.
                game.releaseResources( );
                break;
            }

            case 4:
                // Both images are dropped, so initGroup(4) reloads them next time.
                splash = null;
                secondImage = null;
                break;

            case 5:
            {
                // The map's fields are cleared before the map itself is dropped, so nothing else
                // holding the same Level keeps its arrays.
                if ( level != null )
                {
                        level.menu = null;
                    level.cornerTiles = null;
                    level.points = null;
                    level.edges = null;
                    level.routes = null;

                    if ( level.dialog != null )
                    {
                        level.dialog.clearAll( );
                        level.dialog = null;
                    }

                    level.downArrow = null;
                    level.leftArrow = null;
                    level.rightArrow = null;
                    level.upArrow = null;
                    level.labels = null;
                    level.title = null;
                    level = null;
                }

                break;
            }

            // settings
            case 6:
                // Unlike group 0, the dialog is dropped here without clearAll.
                dialog = null;
                leftArrow = null;
                rightArrow = null;
                // awardIndex starts at 0 again. initGroup(6) also sets it.
                awardIndex = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Gets the delay for the specified state.
     */
    public static int getDelayFor ( final int state )
    {
        // States 21, 25, 26 and 29 get a 100 delay, and every other state 0.
        switch ( state )
        {
            case 29:
            case 25:
            case 26:
            case 21:
                return 100;

            default:
                break;
        }

        return 0;
    }

    /**
     * Sets the paused state.
     */
    public final void setPaused ( final boolean paused )
    {
        if ( paused )
        {
            Platform.stopMusic( );

            // Clearing lastMusic makes the next music update restart the track after the pause.
            lastMusic = -1;
        }

        else
        {
            // Resuming asks the engine to refresh, and the music returns through the next music
            // update.
            GameEngine.instance.refresh( );
        }
    }

    /**
     * Only states 25, 26 and 29 react, and only for arg 1. For 25 and 26 it loads the link table
     * and builds the link pages. For 29 it prepares the options with 4 and closes them.
     */
    public final void prepareState( int state, int arg )
    {
        switch(state)
        {
            case 25:
            case 26:
                if(arg == 1){
                    byte[] data = Platform.loadResource( 131077 );
                    ByteArrayInputStream bytes = new ByteArrayInputStream( data );
                    DataInputStream in = new DataInputStream( bytes );

                    // On IOException the arrays keep whatever was read so far, with zeros for the
                    // rest. A failure on the count byte leaves the previous linkIds in place.
                    try
                    {
                        // Layout: one signed count byte, then four ints per entry, stored
                        // column-wise as linkIds[k][i]. The count is therefore at most 127.
                        int count = in.readByte();
                        // For a count of 2 the stream holds 8 ints: entry 0's four values, then
                        // entry 1's, stored at linkIds[0..3][0] and linkIds[0..3][1].
                        LinkBanner.linkIds = new int [4][count];

                        for(int i=0; i<count;i++)
                        {
                            for(int k=0; k<4;k++)
                            {
                                LinkBanner.linkIds[k][i]= in.readInt();
                            }
                        }

                        in.close();
                        bytes.close();
                    }
                    catch ( IOException ex )  {
                    }

                    // The platform state is set up before the link texts are parsed.
                    Platform.setupState( 34, 157, null, 0 );

                    String links[] = LinkBanner.parseLinks();

                    // The table columns go to build in the order 1, 3, 0, 2, together with the
                    // parsed links.
                    LinkBanner.build(
                            LinkBanner.linkIds[1], LinkBanner.linkIds[3], LinkBanner.linkIds[0], LinkBanner.linkIds[2], links, 34, 5);
                }
            break;

            case 29:

                if(arg == 1){
                    options.prepare( 4 );
                    options.close();
                }

            break;
        }
    }

    /**
     * On selects level 3 and off selects level 0. updateMenuAction reads any non-zero level back
     * as 1.
     */
    private static void setSound( final boolean add )
    {
        Platform.setSoundLevel( add ? 3 : 0 );
    }

    /**
     * Updates the music for the given state.
     */
    private void updateMusic ( final int state )
    {
        // While leaving through an opened link, the current music is kept: no stop, and lastMusic
        // is not touched.
        if ( linkOpened && ( state == 26 || lastState == 26 ) )
        {
            return;
        }

        int music = -1;

        // Three groups: the link, options and 36 to 41 states are silent, the menu states share
        // track 65583, and gameplay picks a per-world track.
        switch ( state )
        {
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
                music = -1;
                break;

            case 0:
            case 17:
            case 4:
            case 14:
            case 11:
            case 12:
            case 5:
            case 13:
            case 15:
            case 19:
            case 16:
            case 18:
            case 1:
            case 2:
            case 21:
            case 65536:
            case 65537:
                music = 65583;
                break;

            case 30:
                // Game states 1 and 2 of the ride play no music.
                if ( game.state == 1
                        || game.state == 2 )
                {
                    music = -1;
                }
                else
                {
                    // game.campaignWorld must be a valid index into LevelData.worldMusic.
                    music = LevelData.worldMusic[game.campaignWorld];
                }

                break;
        }

        // States not listed above also map to -1 and stop the music. Music equal to lastMusic
        // keeps playing instead of restarting.
        if ( music == -1 )
        {
            Platform.stopMusic( );
        }
        else if ( music != lastMusic )
        {
            Platform.playMusic( music , -1);
        }

        // lastMusic also records -1 after a stop, so the next valid track always starts.
        lastMusic = music;
    }

    /**
     * Saves the settings.
     */
    private void saveSettings( )
    {
        // The record is 3 bytes long, and only the first byte, the selection, is written. A
        // selection of -1 is stored as -1 and is applied again as -1 by the constructor.
        final byte data[] = new byte[3];

        data[0] = (byte) selected;

        Platform.saveRecord( "settings", data, 1 );
    }

    /**
     * Skips the next key.
     */
    public final void skipNextKey ( )
    {
        // The next update returns 0 at once. A pending music reset waits for the frame after.
        skipNext = true;
    }

    /**
     * Determines if the specified menu is a box.
     */
    private static boolean isBox ( final Menu menu )
    {
        // Box menus are the types 4 and 5. They get a white background and a centred, fitted
        // layout.
        return menu.type == 4 || menu.type == 5;
    }

    /**
     * Decides which items the add methods place. In states 3, 9 and 12, items not listed break out
     * and end as true, as do states not listed.
     */
    private boolean isItemEnabled(int state , int item)
    {
        switch (state)
        {
            case 0:
                switch(item)
                {
                    case 6:
                        return false;
                    case 5:
                        return hasLinks;
                    case 0:
                        // Item 0 of the main menu appears only when the options menu supplies a
                        // title.
                        if ( options.getTitle() != null)
                        {
                            return true;
                        }
                        return false;
                    case 9:
                        return false;
                    default:
                        return true;
                }

            case 3:
                switch(item)
                {
                    case 0:
                        return true;
                    case 1:
                        return false;
                    case 2:
                        return false;

                    case 3:
                        // The language item appears only when there is more than one entry to
                        // choose from.
                        return (Platform.getEntries().length > 1);
                }

            break;

            case 9:
                switch(item)
                {
                    case 2:
                        return true;
                    case 3:
                        return false;
                    case 4:
                        return false;
                    case 1:
                        // Item 1 of state 9 is hidden in mode 1.
                        return (RideGame.gameMode == 1)?false:true;
                }
            break;

            case 12:
                switch(item)
                {
                    case 0:
                        // The continue item follows campaignActive, which command 27 clears.
                        return game.campaignActive ;
                    case 3:
                        return true;
                    case 4:
                        return false;
                }
            break;
        }

       return true;
    }

    /**
     * Disabled items are not added at all. With either sprite, the preview images are dropped and
     * the item is widened to fit the off sprite.
     */
    public final void addChoiceItem ( final int state, final Menu menu,
            final int item, final String desc, final Sprite icon, final Image[] preview,
            final String[] values, final Sprite offIcon, final Image[] previewOff,
            final int command )
    {
        if (isItemEnabled(state, item))
        {
            if ( icon != null || offIcon != null )
            {
                menu.setChoiceItem( item, desc, null, values, null, command );

                menu.itemWidths[item] = Math.max( menu.itemWidths[item],
                        offIcon != null ? offIcon.getWidth( ) : 0 );
                menu.itemSprites[item] = icon;
                menu.itemOffSprites[item] = offIcon;
            }
            else
            {
                menu.setChoiceItem( item, desc, preview, values, previewOff,
                        command );
            }
        }
    }

    /**
     * A sprite replaces the preview images, otherwise the previews are passed on.
     */
    public final void addLabelRow ( final int state, final Menu menu,
            final int item, final int icon, final String desc, final Sprite image,
            final Image[] preview, final int command )
    {
        if (isItemEnabled(state,item))
        {
            if ( image != null )
            {
                menu.setItem( item, icon, desc, null, command );
                menu.itemSprites[item] = image;
            }
            else
            {
                menu.setItem( item, icon, desc, preview, command );
            }
        }
    }

    public final void setPage( Menu menu , int value, int page )
    {
         // The value is written into itemStates at the index given as page.
         menu.itemStates[page] = value;
    }

    public static void addImageItem ( final Menu menu, final String text, final Image image, final int flags )
    {
        // The text is used only when there is no image, and an image replaces the text.
        if ( image == null )
        {
            menu.setTitle( text, image, flags );
        }
        else
        {
            menu.setTitle( null, image, flags );
        }
    }

    public static void addTextItem ( final Menu menu, final String text,
            final Sprite sprite, final int flags )
    {
        // Same choice as addImageItem, for a sprite.
        if ( sprite == null )
        {
            menu.setTitle( text, sprite, flags );
        }
        else
        {
            menu.setTitle( null, sprite, flags );
        }
    }

    public static void setItem(final Menu menu , final int key)
    {
        // Moves the focus to the item index given as key.
        menu.setFocus( key );
    }

    public final void checkItem( final int state , final int item )
    {
        isItemEnabled(state,item);
    }

    /// re-layout menu
    public final void layoutMenu( Menu menu)
    {
        // Menus that are not boxes fill the whole screen at 0,0.
        int x = 0;
        int y = 0;
        int height = 205;
        int width  = 176;

        // A box is measured, fitted to its content and centred. Other menus keep the full screen.
        if ( isBox( menu ) )
        {
            final int bottom = 205 - Platform.getSoftkeyHeight( );

            // The first pass lays out with unlimited height to measure the widths.
            menu.layout( 176, Integer.MAX_VALUE, true );
            int menuTextWidth = 0;

            if ( !menu.hideTitle )
            {
                menuTextWidth = Math.max(0, menu.titleWidth + menu.titlePadding);
            }

            int maxLeft = 0;

            for ( int i = 0; i < menu.itemCount; ++i )
            {
                // Takes the largest left edge, the third value of each item's bounds entry.
                maxLeft = Math.max(maxLeft, menu.itemBounds[(i << 2 )+ 2]);
            }

            // The content width drops the gap between contentX and the widest left edge.
            // contentWidth 120, contentX 10 and maxLeft 4 give 114.
            menuTextWidth = Math.max(menuTextWidth, menu.contentWidth - (menu.contentX - maxLeft));

            if ( menu.bordered )
            {
                // Bordered boxes add 8 to both the width and the height.
                menuTextWidth += 8;
            }

            width = menuTextWidth;
            // The second pass uses the fitted width and the height above the softkeys.
            menu.layout( width, bottom, true );

            int visible = Math.min(menu.contentHeight, menu.visibleHeight);

            if (menu.layoutType == 1)
            {
                final int rowHeight = menu.lineHeight + 4;
                // The visible height is cut to whole rows. A height of 100 with lineHeight 12 uses
                // rows of 16 and keeps 96.
                visible = visible / rowHeight * rowHeight;
            }
            else if (menu.layoutType == 0)
            {
                final int rowHeight = menu.rowHeight;
                visible = visible / rowHeight * rowHeight;
            }

            // The box height is the total height less the content rows that do not fit.
            height = menu.totalHeight - (menu.contentHeight - visible);

            if ( menu.bordered )
            {
                height += 8;
            }

            // Centred horizontally on the screen and vertically in the area above the softkeys.
            x = (176 - width) >> 1;
            y = (bottom - height) >> 1;
        }

        // The final pass uses the chosen size with the last flag false, and only then are the
        // coordinates set.
        menu.layout( width, height, false );
        menu.x = x;
        menu.y = y;
    }

    /**
     * Determines whether the specified state is navigable.
     */
    public static boolean isNavigable( final int state )
    {
        switch ( state )
        {
            // The splash and the states 6 and 7 are not navigable, and every other state is.
            case 6:
            case 7:
            case 23:
            case 24:
                return false;

            default:
                break;
        }

        return true;
    }

    public final void paintProgress(final Graphics g, final int percent)
    {
        final int BAR_LEFT = 0;
        final int BAR_BOTTOM = 187;
        final int BAR_WIDTH = 164;
        final int BAR_HEIGHT = 5;

        g.setColor( 0xffffff );
        g.fillRect( 0, 0, 176, 205 );
        g.setClip( 0, 0, 176, 205 );
        // The fill spans 156 pixels at 100 percent, so 50 percent gives 78. It is drawn 2 pixels
        // inside the 164 wide border at y 187.
        final int barWidth = (percent * 156) / 100;

        // progress bar border
        g.setColor( 0x000000 );
        g.drawRect( BAR_LEFT + 6, BAR_BOTTOM, BAR_WIDTH, BAR_HEIGHT + 3 );

        // progress bar
        g.setColor( 0xFF0000);
        g.fillRect( BAR_LEFT + 6 + 2, BAR_BOTTOM + 2, barWidth, BAR_HEIGHT );
    }

    public final byte getMaxReached ( )
    {
        // The highest world reached. onCommand refuses worlds above it.
        return game.maxWorld;
    }

    public final boolean isAvailable ( )
    {
        // Checks the current bike. onCommand(-257) opens a notice when it is not unlocked.
        return game.isBikeUnlocked( RideGame.bike );
    }
}
