import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Level {
    short[] cornerTiles;
    short[][] topLayers;
    short[][] bottomLayers;
    short[][][] tileData;
    private int tileWidth;
    private int tileHeight;
    private int mapWidth;
    private int mapHeight;
    private int cellWidth;
    private int cellHeight;
    int levelIndex;
    private int[] passable;
    RideGame state;
    Image cursorImage;
    Image cursorBorder;
    Dialog dialog;
    boolean dialogOpen;
    int lastKey;
    String[] labels;
    boolean loaded;
    int lastSelect = -1;
    Image markImage;
    Image leftArrow;
    Image rightArrow;
    Image upArrow;
    int tileId;
    String title;
    boolean keyPressed;
    Menu menu;
    int viewX;
    int viewY;
    int scrollX;
    int scrollY;
    int scrollDirty;
    int frameCounter;
    int selected;
    private int screenWidth;
    private int screenHeight;
    private int imageWidth;
    boolean animating;

    public Level(RideGame state1) {
        this.passable = new int[4];
        this.imageWidth = -1;
        this.state = state1;
    }

    /**
     * The map file is read only while cornerTiles is null, so later loads reuse the parsed tables
     * and only redo the view and dialog setup.
     */
    public final void load(int level) {
        this.loaded = true;
        DataInputStream dataInputStream1 = null;
        try {
            if (this.cornerTiles == null) {
                dataInputStream1 = Platform.openResource(65544);
                this.tileWidth = dataInputStream1.readByte();
                this.tileHeight = dataInputStream1.readByte();
                this.mapWidth = dataInputStream1.readShort();
                this.mapHeight = dataInputStream1.readShort();
                // Cell size in pixels, e.g. a 352 wide map read with 16 gives cells 22 wide.
                this.cellWidth = this.mapWidth / this.tileWidth;
                this.cellHeight = this.mapHeight / this.tileHeight;
                // Record count for the per-level tables; each record holds 4 corner values, then
                // pairs for topLayers, then pairs for bottomLayers, then the rounds, each a list
                // of tile ids.
                byte byte0 = dataInputStream1.readByte();
                this.topLayers = new short[byte0][];
                this.bottomLayers = new short[byte0][];
                this.tileData = new short[byte0][][];
                this.cornerTiles = new short[byte0 << 2];
                for (int i = 0; i < byte0; i++) {
                    this.cornerTiles[i << 2] = (short) dataInputStream1.readByte();
                    this.cornerTiles[1 + (i << 2)] = (short) dataInputStream1.readByte();
                    this.cornerTiles[2 + (i << 2)] = (short) dataInputStream1.readByte();
                    this.cornerTiles[3 + (i << 2)] = (short) dataInputStream1.readByte();
                    short word0 = dataInputStream1.readShort();
                    this.topLayers[i] = new short[word0 << 1];
                    for (int j = 0; j < word0; j++) {
                        this.topLayers[i][j << 1] = dataInputStream1.readShort();
                        this.topLayers[i][1 + (j << 1)] = dataInputStream1.readShort();
                    }

                    word0 = dataInputStream1.readShort();
                    this.bottomLayers[i] = new short[word0 << 1];
                    for (int k = 0; k < word0; k++) {
                        this.bottomLayers[i][k << 1] = dataInputStream1.readShort();
                        this.bottomLayers[i][1 + (k << 1)] = dataInputStream1.readShort();
                    }

                    word0 = dataInputStream1.readShort();
                    this.tileData[i] = new short[word0][];
                    for (int l = 0; l < word0; l++) {
                        short word1 = dataInputStream1.readShort();
                        this.tileData[i][l] = new short[word1];
                        for (int i1 = 0; i1 < word1; i1++) {
                            this.tileData[i][l][i1] = dataInputStream1.readShort();
                        }

                        // The first tile of every round is marked as cleared, so each round always
                        // has at least one enabled lap. levelCleared has 33 slots per level: level
                        // 2, tile 5 gives 71.
                        int j1 = getTile(i, l, 0) + i * 33;
                        this.state.levelDone[j1] = true;
                    }
                }
            }
        } catch (Exception _ex) {
            // a damaged map file is skipped; the rest of the setup still runs
        } finally {
            try {
                if (dataInputStream1 != null) {
                    dataInputStream1.close();
                }
            } catch (Exception _ex3) {
            }
        }

        // Each image is loaded only once and kept across reloads.
        if (this.cursorImage == null) {
            this.cursorImage = Platform.loadImage(65545);
        }
        if (this.cursorBorder == null) {
            this.cursorBorder = Platform.loadImage(65546);
        }

        if (this.markImage == null) {
            this.markImage = Platform.loadImage(65539);
        }
        if (this.leftArrow == null) {
            this.leftArrow = Platform.loadImage(65540);
        }

        // Mode 6 never loads the up and right arrows.
        if (RideGame.gameMode != 6) {
            if (this.upArrow == null) {
                this.upArrow = Platform.loadImage(65542);
            }
            if (this.rightArrow == null) {
                this.rightArrow = Platform.loadImage(65541);
            }
        }
        this.labels = new String[LevelData.roundTextIds.length];
        for (int k1 = 0; k1 < LevelData.roundTextIds.length; k1++) {
            this.labels[k1] = Platform.getText(LevelData.roundTextIds[k1]);
        }

        this.dialog = new Dialog();
        this.levelIndex = level;
        // The view starts at the level's corner cell, scaled to pixels, and computeView(true) then
        // snaps it onto the centred route box.
        this.viewX = (this.getCell(level, 0) * this.cellWidth);
        this.viewY = (this.getCell(level, 1) * this.cellHeight);
        this.screenWidth = 176;
        this.screenHeight = 205;
        this.computeView(true);
        // Uses the roundIndex left in state, which must be a valid round for this level.
        RideGame.levelIndex = getTile(this.levelIndex, this.state.laneIndex, 0) + 33 * this.levelIndex;
        this.state.stars = RideGame.rankForScore(this.state.levelScores[RideGame.levelIndex]);
        if (RideGame.gameMode != 0) {
            this.selected = 0;
            this.frameCounter = 250;
            this.animating = false;
            this.title = Platform.getText(LevelData.titleTextIds[this.levelIndex]);
        }
        // In mode 2 lapIndex -1 means a whole round is selected instead of one lap.
        if (RideGame.gameMode == 2) {
            this.state.trackStage = -1;
            this.state.laneIndex = 0;
        } else if (RideGame.gameMode == 6) {
            // Before a session starts, the lap and round are reset and a start dialog opens; later
            // entries show a summary unless this is the first stage.
            if (!this.state.resultsShown) {
                this.state.trackStage = 0;
                this.state.laneIndex = 0;
                this.dialog.init(null, Platform.getText(147), null, 176, 205);
                this.dialogOpen = true;
            } else if (!this.isFirstStage()) {
                String s = null;
                if (this.state.trackStage == 0) {
                    s = Platform.getText(87) + ' ' + (this.state.trackStage + this.levelIndex * 6) + "\\n" + Platform.getText(88) + ' ' + (this.state.getTotalScore() + this.state.getRunScore());
                } else {
                    s = Platform.format(Platform.getText(89), new String[]{Integer.toString(6 - this.state.trackStage) + ' '});
                    s = Platform.getText(87) + ' ' + this.state.trackStage + "\\n" + s;
                }

                if (this.state.trackStage == 0) {
                    if (this.levelIndex == 1) {
                        s = s + "\\n" + Platform.getText(145);
                    } else if (this.levelIndex == 2) {
                        s = s + "\\n" + Platform.getText(146);
                    }
                } else {
                    s = s + "\\n" + Platform.getText(88) + ' ' + (this.state.getTotalScore() + this.state.getRunScore());
                }

                this.dialog.init(Platform.getText(86), s, null, 176, 205);
                this.dialogOpen = true;
            }
        } else {
            this.state.trackStage = 0;
            this.state.laneIndex = 0;

            if (RideGame.gameMode == 0) {
                RideGame.levelIndex = getTile(this.levelIndex, this.state.laneIndex, 0) + 33 * this.levelIndex;
                this.state.stars = RideGame.rankForScore(this.state.levelScores[RideGame.levelIndex]);
                this.title = this.labels[this.state.laneIndex + this.levelIndex * 6];
            }
        }

        // The title is set only when mode is not 0 or when the mode 0 branch sets it.
        this.menu = new Menu();
        this.menu.init(1, 0, 3);
        this.menu.addItem(this.title, (Sprite) null, 3);
        this.menu.layout(176, 205, false);
        // Recomputes the scroll target for the round chosen above, without moving viewX and viewY.
        this.computeView(false);
    }

    boolean isFirstStage() {
        if (levelIndex == 0 && state.trackStage == 0) {
            return true;
        }
        return false;
    }

    /**
     * Corner values are stored four per level: 0 and 1 give the origin cell and 2 gives the
     * extent.
     */
    private short getCell(int level, int idx) {
        return cornerTiles[((level << 2) + idx)];
    }

    short[] getTiles(int level, int round) {
        return tileData[level][round];
    }

    private int getTile(int level, int round, int lap) {
        return getTiles(level, round)[lap];
    }

    /**
     * Fits the screen around the bounding box of the points that the current round's tiles reach.
     * Needs at least one tile id, because the end point of the last tile is read after the loop.
     */
    private void computeView(boolean snap) {
        short[] tileIds = this.getTiles(this.levelIndex, this.state.laneIndex);
        int j = Integer.MAX_VALUE;
        int k = Integer.MAX_VALUE;
        int l = 0;
        int i1 = 0;
        short[] aword0 = this.bottomLayers[this.levelIndex];
        short[] aword1 = this.topLayers[this.levelIndex];

        int i;
        for (i = 0; i < tileIds.length; i++) {
            // bottomLayers holds a pair of topLayers point indices per tile id. topLayers holds an
            // x,y pair per point.
            short word0 = aword1[aword0[(tileIds[i] << 1)] << 1];
            short word1 = aword1[1 + (aword0[(tileIds[i] << 1)] << 1)];
            j = Math.min(j, word0);
            l = Math.max(l, word0);
            k = Math.min(k, word1);
            i1 = Math.max(i1, word1);
        }

        short word2 = aword1[aword0[1 + (tileIds[i - 1] << 1)] << 1];
        short word3 = aword1[1 + (aword0[1 + (tileIds[i - 1] << 1)] << 1)];
        int j1 = Math.min(j, word2);
        int k1 = Math.max(l, word2);
        int l1 = Math.min(k, word3);
        int i2 = Math.max(i1, word3);
        // Box as x, y, width, height.
        this.passable[0] = j1;
        this.passable[1] = l1;
        this.passable[2] = k1 - j1;
        this.passable[3] = i2 - l1;
        // Shift binds looser than minus, so this is minX minus half the spare width. For minX 100,
        // width 60 and a 176 wide screen: 100 - 58 = 42.
        this.scrollX = this.passable[0] - (this.screenWidth - this.passable[2] >> 1);
        this.scrollY = this.passable[1] - (this.screenHeight - this.passable[3] >> 1);
        int j2 = this.getCell(this.levelIndex, 2) * this.cellWidth;
        int k2 = this.getCell(this.levelIndex, 2) * this.cellHeight;
        int l2 = this.getCell(this.levelIndex, 0) * this.cellWidth;
        int i3 = this.getCell(this.levelIndex, 1) * this.cellHeight;

        // The far edge is clamped first and the origin last, so the origin wins when the area is
        // smaller than the screen.
        if (this.scrollX + this.screenWidth > l2 + j2) {
            this.scrollX = l2 + j2 - this.screenWidth;
        }
        if (this.scrollY + this.screenHeight > i3 + k2) {
            this.scrollY = i3 + k2 - this.screenHeight;
        }
        if (this.scrollX < l2) {
            this.scrollX = l2;
        }
        if (this.scrollY < i3) {
            this.scrollY = i3;
        }

        this.scrollDirty = 0;
        if (snap) {
            this.viewX = this.scrollX;
            this.viewY = this.scrollY;
        }
    }

    /**
     * Codes 0 and 1 cycle the round forward and back with wrap-around, and 2 and 3 step the lap.
     * Code 4 commits the selection. When flag is false, laps pass through -1 (no lap) instead of
     * wrapping.
     */
    private void moveSelection(int i, boolean flag) {
        switch (i) {
            case 0:
                this.state.laneIndex++;
                this.state.laneIndex = this.state.laneIndex % this.tileData[this.levelIndex].length;
                this.computeView(false);
                if (!flag) {
                    this.state.trackStage = -1;
                }
                break;

            case 1:
                this.state.laneIndex--;
                if (this.state.laneIndex < 0) {
                    this.state.laneIndex = this.tileData[this.levelIndex].length - 1;
                }
                this.computeView(false);
                if (!flag) {
                    this.state.trackStage = -1;
                }
                break;

            case 2:
                int l = this.state.trackStage;
                if (flag || l != -1) {
                    l++;
                    if (l >= this.getTiles(this.levelIndex, this.state.laneIndex).length) {
                        if (flag) {
                            l %= this.getTiles(this.levelIndex, this.state.laneIndex).length;
                        } else {
                            l = -1;
                        }
                    }
                } else {
                    l = 0;
                }
                // A lap that is not cleared is skipped silently and the lap index stays as it was.
                if (l != -1 && !this.isEnabled(this.levelIndex, this.state.laneIndex, l)) {
                    break;
                }
                this.state.trackStage = l;
                break;

            case 3:
                int i1 = this.state.trackStage;
                if (flag || i1 != -1) {
                    i1--;
                    if (i1 < 0) {
                        if (flag) {
                            i1 = this.getTiles(this.levelIndex, this.state.laneIndex).length - 1;
                        } else {
                            i1 = -1;
                        }
                    }
                } else {
                    i1 = this.getTiles(this.levelIndex, this.state.laneIndex).length - 1;
                }
                if (i1 != -1 && !this.isEnabled(this.levelIndex, this.state.laneIndex, i1)) {
                    break;
                }
                this.state.trackStage = i1;
                break;

            case 4:
                // A whole round (lapIndex -1, mode 2) has no lap to commit. The slot gives each
                // level six rounds: level 1, round 2 is slot 8.
                if (this.state.trackStage == -1) {
                    break;
                }
                RideGame.levelIndex = getTile(this.levelIndex, this.state.laneIndex, this.state.trackStage) + 33 * this.levelIndex;
                RideGame.trackIndex = (this.state.laneIndex + this.levelIndex * 6);
                break;

            default:
                break;
        }
    }

    boolean canSelect() {
        // In mode 6 selecting is allowed only on lap 0, and on level 0 only before the session
        // starts. Every other mode always allows it.
        boolean flag = RideGame.gameMode == 6 && (!this.state.resultsShown && this.state.trackStage == 0 && this.levelIndex == 0 || this.state.trackStage == 0 && this.levelIndex != 0);
        if (RideGame.gameMode == 6 && flag == false) {
            return false;
        }
        return true;
    }

    boolean isEnabled(int j, int k, int l) {
        int i = getTile(j, k, l) + j * 33;
        return this.state.levelDone[i];
    }

    void drawFrame(Graphics graphics, int i, int j, int k) {
        if (this.imageWidth <= 0) {
            // The cursor image holds three frames side by side. Their width is worked out once and
            // then cached.
            this.imageWidth = this.cursorImage.getWidth() / 3;
        }
        Draw.drawTiles(graphics, i, j, 3, this.cursorImage, this.imageWidth, k);
    }

    /**
     * Draws one line four times at offsets of one pixel to make it two pixels thick.
     */
    static void drawMark(Graphics graphics, int i, int j, int k, int l) {
        graphics.drawLine(i, j, k, l);
        graphics.drawLine(i + 1, j, k + 1, l);
        Draw.drawDashedLine(graphics, i + 1, j + 1, k + 1, l + 1);
        graphics.drawLine(i, j + 1, k, l + 1);
    }

    void clearState() {
        lastKey = -1;
        keyPressed = false;
    }

    public final void onKey(int i, int j) {
        int k = Platform.mapKey(i);
        // Confirm is key 53 when j is 0, or action 0 of the key when j is 3.
        this.keyPressed = ((j == 0 && k == 53) || (j == 3 && Platform.getSoftkeyCommand(i) == 0));
        // An open dialog takes every key: confirm closes it and any other key moves its cursor.
        if (this.dialogOpen) {
            if (keyPressed) {
                this.dialog.clearAll();
                this.dialogOpen = false;
            } else
                this.dialog.moveCursor(i, j);
            return;
        }
        if (j == 0) {
            if (RideGame.gameMode == 2) {
                // Both the game key and the raw key code are checked.
                if (k == 56 || i == 56)
                    this.moveSelection(0, false);
                else if (k == 50 || i == 50)
                    this.moveSelection(1, false);
                else if (k == 54 || i == 54)
                    this.moveSelection(2, false);
                else if (k == 52 || i == 52)
                    this.moveSelection(3, false);
                // With a lap selected the rank comes from that tile's best score. With no lap it
                // comes from the round's best time.
                if (this.state.trackStage != -1) {
                    int l = getTile(this.levelIndex, this.state.laneIndex, this.state.trackStage) + this.levelIndex * 33;
                    this.tileId = this.state.levelScores[l];
                } else {
                    this.tileId = this.state.bestScores[this.state.laneIndex + this.levelIndex * 6];
                }
                this.state.stars = RideGame.rankForScore(this.tileId);
            } else {
                if ((k == 50 || i == 50)) {
                    // Changing the round resets the lap to 0. In mode 0 the title menu is rebuilt
                    // for the new round.
                    if (this.canSelect()) {
                        this.moveSelection(1, true);
                        this.state.trackStage = 0;
                        if (RideGame.gameMode == 0) {
                            this.title = this.labels[this.state.laneIndex + this.levelIndex * 6];
                            this.menu.init(1, 0, 3);
                            this.menu.addItem(this.title, (Sprite) null, 3);
                            this.menu.layout(176, 205, false);
                        }
                    }
                }
                if ((k == 56 || i == 56)) {
                    if (this.canSelect()) {
                        this.moveSelection(0, true);
                        this.state.trackStage = 0;
                        if (RideGame.gameMode == 0) {
                            this.title = this.labels[this.state.laneIndex + this.levelIndex * 6];
                            this.menu.init(1, 0, 3);
                            this.menu.addItem(this.title, (Sprite) null, 3);
                            this.menu.layout(176, 205, false);
                        }
                    }
                }
                // Laps cannot be changed by hand in mode 6.
                if (k == 52 && RideGame.gameMode != 6) {
                    this.moveSelection(3, true);
                }
                if (k == 54 && RideGame.gameMode != 6) {
                    this.moveSelection(2, true);
                }
                if (this.state.trackStage != -1) {
                    int i1 = getTile(this.levelIndex, this.state.laneIndex, this.state.trackStage) + this.levelIndex * 33;
                    this.tileId = this.state.levelScores[i1];
                    this.state.stars = RideGame.rankForScore(this.tileId);
                }
            }
        }
        if (j == 3) {
            this.lastKey = i;
        }

        // A confirm always commits the current round and lap.
        if (this.keyPressed) {
            if (RideGame.gameMode == 6 && this.state.trackStage == 0) {
                this.state.roundTotal = 0;
            }
            this.moveSelection(4, true);
        }
    }
}
