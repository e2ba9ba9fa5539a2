/*
 * Reads the map tables from a resource once and then drives a screen for choosing a round and a
 * lap. The round is the game's laneIndex and the lap is its trackStage, and the view is fitted
 * around the chosen round's points. A confirm key writes the choice into RideGame's static level
 * and track indices. load must run before onKey, because it fills the tables and creates the
 * dialog and menu, and it skips re-reading once cornerTiles exists. Behaviour branches on
 * RideGame.gameMode: mode 2 can select a whole round, mode 6 runs a campaign with start and
 * summary dialogs, and mode 0 retitles the menu per round.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Level {
    /**
     * Four values per level: entries 0 and 1 are the origin column and row of the level's area,
     * and entry 2 is its size in cells, used for both width and height in computeView.
     */
    short[] cornerTiles;
    /**
     * Per level, a flat list of x,y pairs, so point p sits at indices 2p and 2p+1.
     */
    short[][] points;
    /**
     * Per level, a flat list of point-index pairs: edge e runs from point edges[2e] to point
     * edges[2e+1].
     */
    short[][] edges;
    /**
     * Per level and round, the edge ids in order; the position in this list is the lap index
     * (trackStage).
     */
    short[][][] routes;
    private int columns;
    private int rows;
    private int mapWidth;
    private int mapHeight;
    private int cellWidth;
    private int cellHeight;
    int levelIndex;
    /**
     * Left, top, width and height of the box that computeView last built.
     */
    private int[] bounds;
    RideGame game;
    Image nodeImage;
    Image flagImage;
    Dialog dialog;
    /**
     * While true, onKey hands every key to the dialog and handles nothing else.
     */
    boolean dialogOpen;
    int lastKey;
    String[] labels;
    boolean loaded;
    int previousState = -1;
    Image upArrow;
    Image downArrow;
    Image rightArrow;
    Image leftArrow;
    int score;
    String title;
    boolean keyPressed;
    Menu menu;
    int viewX;
    int viewY;
    /**
     * Target scroll position that computeView sets; viewX and viewY take it directly only when
     * computeView snaps.
     */
    int scrollX;
    int scrollY;
    int scrollTime;
    int blinkPeriod;
    int blinkTime;
    private int screenWidth;
    private int screenHeight;
    /**
     * Stays -1 until drawNode first works out the frame width from nodeImage.
     */
    private int frameWidth;
    boolean blinkOn;

    public Level(RideGame game) {
        this.bounds = new int[4];
        this.frameWidth = -1;
        this.game = game;
    }

    public final void load(int level) {
        this.loaded = true;
        DataInputStream in = null;
        try {
            if (this.cornerTiles == null) {
                in = Platform.openResource(65544);
                this.columns = in.readByte();
                this.rows = in.readByte();
                this.mapWidth = in.readShort();
                this.mapHeight = in.readShort();
                // Cell size in map units, for example a 1760 wide map with 10 columns gives 176;
                // integer division drops any remainder.
                this.cellWidth = this.mapWidth / this.columns;
                this.cellHeight = this.mapHeight / this.rows;
                // Record count for the per-level tables; each record holds 4 corner values, then
                // the points as x,y pairs, then the edges as pairs of point indices, then the
                // rounds, each a list of edge ids.
                byte count = in.readByte();
                this.points = new short[count][];
                this.edges = new short[count][];
                this.routes = new short[count][][];
                // Four corner values per level, so 3 levels give 12 entries.
                this.cornerTiles = new short[count << 2];
                for (int i = 0; i < count; i++) {
                    this.cornerTiles[i << 2] = in.readByte();
                    this.cornerTiles[1 + (i << 2)] = in.readByte();
                    this.cornerTiles[2 + (i << 2)] = in.readByte();
                    this.cornerTiles[3 + (i << 2)] = in.readByte();
                    short length = in.readShort();
                    // Two shorts per point, so 5 points take 10 entries.
                    this.points[i] = new short[length << 1];
                    for (int j = 0; j < length; j++) {
                        this.points[i][j << 1] = in.readShort();
                        this.points[i][1 + (j << 1)] = in.readShort();
                    }

                    length = in.readShort();
                    this.edges[i] = new short[length << 1];
                    for (int k = 0; k < length; k++) {
                        this.edges[i][k << 1] = in.readShort();
                        this.edges[i][1 + (k << 1)] = in.readShort();
                    }

                    length = in.readShort();
                    this.routes[i] = new short[length][];
                    for (int l = 0; l < length; l++) {
                        short edgeCount = in.readShort();
                        this.routes[i][l] = new short[edgeCount];
                        for (int edge = 0; edge < edgeCount; edge++) {
                            this.routes[i][l][edge] = in.readShort();
                        }

                        // The first edge of every round is marked as cleared, so each round always
                        // has at least one enabled lap. levelDone has 33 slots per level: level
                        // 2, edge 5 gives 71.
                        int slot = getEdge(i, l, 0) + i * 33;
                        this.game.levelDone[slot] = true;
                    }
                }
            }
        } catch (Exception ex) {
            // a damaged map file is skipped; the rest of the setup still runs
        } finally {
            // The stream is closed whether reading finished or threw part way.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }

        // Images load only when still null, so later calls to load reuse them.
        if (this.nodeImage == null) {
            this.nodeImage = Platform.loadImage(65545);
        }
        if (this.flagImage == null) {
            this.flagImage = Platform.loadImage(65546);
        }

        if (this.upArrow == null) {
            this.upArrow = Platform.loadImage(65539);
        }
        if (this.downArrow == null) {
            this.downArrow = Platform.loadImage(65540);
        }

        // Mode 6 never loads the left and right arrows.
        if (RideGame.gameMode != 6) {
            if (this.leftArrow == null) {
                this.leftArrow = Platform.loadImage(65542);
            }
            if (this.rightArrow == null) {
                this.rightArrow = Platform.loadImage(65541);
            }
        }
        // Labels are looked up again on every load, one per round text id.
        this.labels = new String[LevelData.roundTextIds.length];
        for (int i = 0; i < LevelData.roundTextIds.length; i++) {
            this.labels[i] = Platform.getText(LevelData.roundTextIds[i]);
        }

        this.dialog = new Dialog();
        this.levelIndex = level;
        this.viewX = (this.getCell(level, 0) * this.cellWidth);
        this.viewY = (this.getCell(level, 1) * this.cellHeight);
        // computeView centres on these sizes, so they must be set before it is first called.
        this.screenWidth = 176;
        this.screenHeight = 205;
        // Snaps the view straight onto the round left in game.laneIndex.
        this.computeView(true);
        // Uses the laneIndex left in game, which must be a valid round for this level.
        RideGame.levelIndex = getEdge(this.levelIndex, this.game.laneIndex, 0) + 33 * this.levelIndex;
        // The star rank comes from the stored score of that round's first lap.
        this.game.stars = RideGame.rankForScore(this.game.levelScores[RideGame.levelIndex]);
        if (RideGame.gameMode != 0) {
            this.blinkTime = 0;
            this.blinkPeriod = 250;
            this.blinkOn = false;
            this.title = Platform.getText(LevelData.titleTextIds[this.levelIndex]);
        }
        // In mode 2 trackStage -1 means a whole round is selected instead of one lap.
        if (RideGame.gameMode == 2) {
            this.game.trackStage = -1;
            this.game.laneIndex = 0;
        } else if (RideGame.gameMode == 6) {
            // Before a campaign starts, the lap and round are reset and a start dialog opens; later
            // entries show a summary unless this is the first stage.
            if (!this.game.campaignActive) {
                this.game.trackStage = 0;
                this.game.laneIndex = 0;
                this.dialog.init(null, Platform.getText(147), null, 176, 205);
                this.dialogOpen = true;
            } else if (!this.isFirstStage()) {
                String text = null;
                if (this.game.trackStage == 0) {
                    // At lap 0 the stage shown is levelIndex * 6, so level 2 shows 12, followed by
                    // the sum of the total and run scores.
                    text = Platform.getText(87) + ' ' + (this.game.trackStage + this.levelIndex * 6) + "\\n" + Platform.getText(88) + ' ' + (this.game.getTotalScore() + this.game.getRunScore());
                } else {
                    // The format argument is the number of laps left: at trackStage 2 it is "4 ".
                    text = Platform.format(Platform.getText(89), new String[]{Integer.toString(6 - this.game.trackStage) + ' '});
                    text = Platform.getText(87) + ' ' + this.game.trackStage + "\\n" + text;
                }

                // Lap 0 of levels 1 and 2 adds an extra level text, and every other lap adds the
                // score line instead.
                if (this.game.trackStage == 0) {
                    if (this.levelIndex == 1) {
                        text = text + "\\n" + Platform.getText(145);
                    } else if (this.levelIndex == 2) {
                        text = text + "\\n" + Platform.getText(146);
                    }
                } else {
                    text = text + "\\n" + Platform.getText(88) + ' ' + (this.game.getTotalScore() + this.game.getRunScore());
                }

                this.dialog.init(Platform.getText(86), text, null, 176, 205);
                this.dialogOpen = true;
            }
        } else {
            this.game.trackStage = 0;
            this.game.laneIndex = 0;

            if (RideGame.gameMode == 0) {
                RideGame.levelIndex = getEdge(this.levelIndex, this.game.laneIndex, 0) + 33 * this.levelIndex;
                this.game.stars = RideGame.rankForScore(this.game.levelScores[RideGame.levelIndex]);
                this.title = this.labels[this.game.laneIndex + this.levelIndex * 6];
            }
        }

        // The menu is rebuilt each load, so it carries the title chosen above, which may be null.
        this.menu = new Menu();
        this.menu.init(1, 0, 3);
        this.menu.setTitle(this.title, (Sprite) null, Graphics.HCENTER | Graphics.VCENTER);
        this.menu.layout(176, 205, false);
        // The branches above may have reset laneIndex, so the scroll target is worked out again
        // for the new round without moving the view.
        this.computeView(false);
    }

    boolean isFirstStage() {
        // True only on lap 0 of level 0.
        if (levelIndex == 0 && game.trackStage == 0) {
            return true;
        }
        return false;
    }

    private short getCell(int level, int idx) {
        return cornerTiles[((level << 2) + idx)];
    }

    short[] getRoute(int level, int round) {
        return routes[level][round];
    }

    /**
     * Gives the edge id stored at a lap position of a round.
     */
    private int getEdge(int level, int round, int lap) {
        return getRoute(level, round)[lap];
    }

    /**
     * Fits the screen around the bounding box of the points that the current round's edges reach.
     * Needs at least one edge id, because the end point of the last edge is read after the loop.
     */
    private void computeView(boolean snap) {
        short[] route = this.getRoute(this.levelIndex, this.game.laneIndex);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        short[] edges = this.edges[this.levelIndex];
        short[] points = this.points[this.levelIndex];

        int i;
        // Only the start point of each edge goes into the box here.
        for (i = 0; i < route.length; i++) {
            // edges holds a pair of point indices per edge id. points holds an x,y pair per
            // point.
            short x = points[edges[(route[i] << 1)] << 1];
            short y = points[1 + (edges[(route[i] << 1)] << 1)];
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        short endX = points[edges[1 + (route[i - 1] << 1)] << 1];
        short endY = points[1 + (edges[1 + (route[i - 1] << 1)] << 1)];
        int left = Math.min(minX, endX);
        int right = Math.max(maxX, endX);
        int top = Math.min(minY, endY);
        int bottom = Math.max(maxY, endY);
        this.bounds[0] = left;
        this.bounds[1] = top;
        this.bounds[2] = right - left;
        this.bounds[3] = bottom - top;
        // Centres the box on screen; subtraction binds tighter than the shift. For left 40, width
        // 100 and screen 176: 40 - (76 >> 1) = 2.
        this.scrollX = this.bounds[0] - (this.screenWidth - this.bounds[2] >> 1);
        this.scrollY = this.bounds[1] - (this.screenHeight - this.bounds[3] >> 1);
        int areaWidth = this.getCell(this.levelIndex, 2) * this.cellWidth;
        int areaHeight = this.getCell(this.levelIndex, 2) * this.cellHeight;
        int originX = this.getCell(this.levelIndex, 0) * this.cellWidth;
        int originY = this.getCell(this.levelIndex, 1) * this.cellHeight;

        // The far edges are clamped first and the origin last, so when the area is smaller than
        // the screen the origin wins. For origin 0 and area 352, scrollX ends between 0 and 176.
        if (this.scrollX + this.screenWidth > originX + areaWidth) {
            this.scrollX = originX + areaWidth - this.screenWidth;
        }
        if (this.scrollY + this.screenHeight > originY + areaHeight) {
            this.scrollY = originY + areaHeight - this.screenHeight;
        }
        if (this.scrollX < originX) {
            this.scrollX = originX;
        }
        if (this.scrollY < originY) {
            this.scrollY = originY;
        }

        // Resets the scroll timer so movement toward the new target starts over.
        this.scrollTime = 0;
        if (snap) {
            this.viewX = this.scrollX;
            this.viewY = this.scrollY;
        }
    }

    /**
     * Codes 0 and 1 cycle the round forward and back with wrap-around, and 2 and 3 step the lap.
     * Code 4 commits the selection. When wrap is false, laps pass through -1 (no lap) instead of
     * wrapping.
     */
    private void moveSelection(int code, boolean wrap) {
        switch (code) {
            case 0:
                // The modulo wraps the round: with 5 rounds, 4 becomes 0.
                this.game.laneIndex++;
                this.game.laneIndex = this.game.laneIndex % this.routes[this.levelIndex].length;
                this.computeView(false);
                // Without wrapping, changing the round drops the lap choice to -1, the whole
                // round.
                if (!wrap) {
                    this.game.trackStage = -1;
                }
                break;

            case 1:
                this.game.laneIndex--;
                if (this.game.laneIndex < 0) {
                    this.game.laneIndex = this.routes[this.levelIndex].length - 1;
                }
                this.computeView(false);
                if (!wrap) {
                    this.game.trackStage = -1;
                }
                break;

            case 2:
                int next = this.game.trackStage;
                // With route length 3 and lap 2, a wrapping step gives 0 and a non-wrapping step
                // gives -1; from -1 a non-wrapping step starts at lap 0.
                if (wrap || next != -1) {
                    next++;
                    if (next >= this.getRoute(this.levelIndex, this.game.laneIndex).length) {
                        if (wrap) {
                            next %= this.getRoute(this.levelIndex, this.game.laneIndex).length;
                        } else {
                            next = -1;
                        }
                    }
                } else {
                    next = 0;
                }
                // A lap that is not enabled is refused, and trackStage keeps its old value.
                if (next != -1 && !this.isEnabled(this.levelIndex, this.game.laneIndex, next)) {
                    break;
                }
                this.game.trackStage = next;
                break;

            case 3:
                int previous = this.game.trackStage;
                if (wrap || previous != -1) {
                    previous--;
                    if (previous < 0) {
                        if (wrap) {
                            previous = this.getRoute(this.levelIndex, this.game.laneIndex).length - 1;
                        } else {
                            previous = -1;
                        }
                    }
                } else {
                    // From -1 a backward step lands on the last lap of the round.
                    previous = this.getRoute(this.levelIndex, this.game.laneIndex).length - 1;
                }
                if (previous != -1 && !this.isEnabled(this.levelIndex, this.game.laneIndex, previous)) {
                    break;
                }
                this.game.trackStage = previous;
                break;

            case 4:
                // A whole round (trackStage -1, mode 2) has no lap to commit. The slot gives each
                // level six rounds: level 1, round 2 is slot 8.
                if (this.game.trackStage == -1) {
                    break;
                }
                RideGame.levelIndex = getEdge(this.levelIndex, this.game.laneIndex, this.game.trackStage) + 33 * this.levelIndex;
                RideGame.trackIndex = (this.game.laneIndex + this.levelIndex * 6);
                break;

            default:
                break;
        }
    }

    boolean canSelect() {
        // In mode 6 selecting is allowed only on lap 0, and on level 0 only before the campaign
        // starts. Every other mode always allows it.
        boolean selectable = RideGame.gameMode == 6 && (!this.game.campaignActive && this.game.trackStage == 0 && this.levelIndex == 0 || this.game.trackStage == 0 && this.levelIndex != 0);
        if (RideGame.gameMode == 6 && !selectable) {
            return false;
        }
        return true;
    }

    boolean isEnabled(int level, int round, int lap) {
        // Reads the same levelDone slot that load sets for each round's first lap.
        int slot = getEdge(level, round, lap) + level * 33;
        return this.game.levelDone[slot];
    }

    void drawNode(Graphics graphics, int x, int y, int frame) {
        if (this.frameWidth <= 0) {
            // The node image holds three frames side by side. Their width is worked out once and
            // then cached.
            this.frameWidth = this.nodeImage.getWidth() / 3;
        }
        Draw.drawTiles(graphics, x, y, Graphics.HCENTER | Graphics.VCENTER, this.nodeImage, this.frameWidth, frame);
    }

    /**
     * Draws the line four times, shifted by one pixel right, down or both, to give a two-pixel
     * pen; the right-and-down copy is dashed.
     */
    static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        Draw.drawDashedLine(graphics, x1 + 1, y1 + 1, x2 + 1, y2 + 1);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
    }

    void clearState() {
        // -1 means no softkey has been recorded.
        lastKey = -1;
        keyPressed = false;
    }

    public final void onKey(int key, int type) {
        // Key checks test both the mapped action and the raw key code, except the lap steps below,
        // which test only the action.
        int action = Platform.mapKey(key);
        // Confirm is the 5 key when type is 0, or command 0 of the softkey when type is 3.
        this.keyPressed = ((type == 0 && action == Canvas.KEY_NUM5) || (type == 3 && Platform.getSoftkeyCommand(key) == 0));
        if (this.dialogOpen) {
            // A confirm closes and clears the dialog, and other keys move its cursor; either way
            // the key goes no further.
            if (keyPressed) {
                this.dialog.clearAll();
                this.dialogOpen = false;
            } else
                this.dialog.moveCursor(key, type);
            return;
        }
        if (type == 0) {
            if (RideGame.gameMode == 2) {
                // Mode 2 never wraps: 8 and 2 move the round forward and back, and 6 and 4 step
                // the lap, which can reach -1.
                if (action == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM8)
                    this.moveSelection(0, false);
                else if (action == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM2)
                    this.moveSelection(1, false);
                else if (action == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM6)
                    this.moveSelection(2, false);
                else if (action == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM4)
                    this.moveSelection(3, false);
                // With a lap selected the rank comes from that track's best score. With no lap it
                // comes from the round's best time.
                if (this.game.trackStage != -1) {
                    int slot = getEdge(this.levelIndex, this.game.laneIndex, this.game.trackStage) + this.levelIndex * 33;
                    this.score = this.game.levelScores[slot];
                } else {
                    this.score = this.game.bestScores[this.game.laneIndex + this.levelIndex * 6];
                }
                this.game.stars = RideGame.rankForScore(this.score);
            } else {
                // Outside mode 2 a round change needs canSelect, and it always resets the lap to
                // 0; mode 0 then rebuilds the menu under the new round's label.
                if ((action == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM2)) {
                    if (this.canSelect()) {
                        this.moveSelection(1, true);
                        this.game.trackStage = 0;
                        if (RideGame.gameMode == 0) {
                            this.title = this.labels[this.game.laneIndex + this.levelIndex * 6];
                            this.menu.init(1, 0, 3);
                            this.menu.setTitle(this.title, (Sprite) null, Graphics.HCENTER | Graphics.VCENTER);
                            this.menu.layout(176, 205, false);
                        }
                    }
                }
                if ((action == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM8)) {
                    if (this.canSelect()) {
                        this.moveSelection(0, true);
                        this.game.trackStage = 0;
                        if (RideGame.gameMode == 0) {
                            this.title = this.labels[this.game.laneIndex + this.levelIndex * 6];
                            this.menu.init(1, 0, 3);
                            this.menu.setTitle(this.title, (Sprite) null, Graphics.HCENTER | Graphics.VCENTER);
                            this.menu.layout(176, 205, false);
                        }
                    }
                }
                // Mode 6 cannot step laps; elsewhere laps wrap.
                if (action == Canvas.KEY_NUM4 && RideGame.gameMode != 6) {
                    this.moveSelection(3, true);
                }
                if (action == Canvas.KEY_NUM6 && RideGame.gameMode != 6) {
                    this.moveSelection(2, true);
                }
                // The score and stars only change while a lap is selected.
                if (this.game.trackStage != -1) {
                    int slot = getEdge(this.levelIndex, this.game.laneIndex, this.game.trackStage) + this.levelIndex * 33;
                    this.score = this.game.levelScores[slot];
                    this.game.stars = RideGame.rankForScore(this.score);
                }
            }
        }
        if (type == 3) {
            // Softkey events (type 3) are remembered in lastKey.
            this.lastKey = key;
        }

        if (this.keyPressed) {
            // In mode 6, confirming lap 0 resets the round total before the choice is committed.
            if (RideGame.gameMode == 6 && this.game.trackStage == 0) {
                this.game.roundTotal = 0;
            }
            this.moveSelection(4, true);
        }
    }
}
