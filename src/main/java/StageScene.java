/*
 * Runs the board's entry and transition animations: setMode picks an animation and lays out each
 * MapPoint's start position, target, step and delay, then update advances one frame per call and
 * paint draws the matching view until update reports true. All modes share one countdown pattern:
 * each tile's delay is decremented every frame, and the tile moves only once the delay is zero or
 * below, so the delays set in setMode decide the order in which tiles start. stageDone, paused,
 * phase and tick carry progress between calls. setupActors must supply the two actors before
 * MODE_CHALLENGER_SELECT is updated or painted. The frame rate is set to 50 while a mode runs and
 * set back to 100 by finishIfDone when it ends.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds one scene at a time; calling setMode again clears the previous mode's flags and counters
 * but leaves firstActor, secondActor, savedPositions and the delta tables in place.
 */
public final class StageScene {
    /**
     * Mode numbers accepted by setMode. For 0 or any value outside 1 to 11, setMode returns
     * without touching tiles, update never sets stageDone, and paint draws nothing.
     */
    public static final int MODE_IDLE = 1;
    public static final int MODE_SETUP = 2;
    public static final int MODE_ZOOM_TRANSITION = 3;
    public static final int MODE_SLIDE_UP = 4;
    public static final int MODE_SLIDE_DOWN = 5;
    public static final int MODE_SLIDE_HORIZONTAL = 6;
    public static final int MODE_COLLAPSE_TO_CENTER = 7;
    public static final int MODE_RANDOM_ENTRY = 8;
    public static final int MODE_STAGGER_REVEAL = 9;
    public static final int MODE_DIAGONAL_PAN = 10;
    public static final int MODE_CHALLENGER_SELECT = 11;

    /**
     * Taken once from PlayScreen.instance in the constructor; map is that screen's board, and
     * neither is read again later.
     */
    private PlayScreen playScreen;
    private PointMap map;
    /**
     * Set by whichever mode finishes; update reports it only through finishIfDone, which also
     * requires paused to be false.
     */
    private boolean stageDone;
    private boolean paused;
    /**
     * Used only by MODE_IDLE to tell its first update, which pauses, apart from the next one after
     * resume, which finishes.
     */
    private boolean exitPending;
    private int mode;
    /**
     * Next board column that MODE_SETUP will reset; it walks from minColumn up to maxColumn, both
     * found by initLevel.
     */
    private int scrollColumn;
    private int minColumn;
    private int maxColumn;
    /**
     * Sub-step inside MODE_ZOOM_TRANSITION (0 to 4) and MODE_CHALLENGER_SELECT (0, 1 and 4);
     * setMode resets it to 0.
     */
    private byte phase;
    private MapPoint firstActor;
    private MapPoint secondActor;
    private Sprite overlay;
    /**
     * Frame counter: MODE_SETUP uses it to space column resets, and MODE_ZOOM_TRANSITION uses it
     * to time the shaking phase.
     */
    private int tick = 0;
    /**
     * Screen positions of the tiles as they left the screen in the zoom transition, indexed as
     * getTiles() was before map.rebuild(), so the rebuilt tiles fly back in from those spots.
     */
    private int[][] savedPositions;
    /**
     * Per-frame x and y steps for MODE_COLLAPSE_TO_CENTER, indexed by how many frames a tile has
     * been moving.
     */
    private int[] deltaX;
    private int[] deltaY;

    /**
     * Must run after PlayScreen.instance has been assigned, since the constructor reads board from
     * it.
     */
    public StageScene() {
        playScreen = PlayScreen.instance;
        map = playScreen.board;
    }

    /**
     * Initialize the scene for a specific animation mode.
     * This method sets up all necessary state based on the requested mode,
     * including positioning MapPoints, setting velocities, and configuring timers.
     */
    protected final void setMode(int nextMode) {
        // Every mode runs at 50 until finishIfDone switches back to 100. The shared flags and
        // counters are cleared first so a new mode never inherits progress from the previous one.
        Engine.setFrameRate(50);
        this.stageDone = false;
        this.paused = false;
        this.exitPending = false;
        this.phase = 0;
        this.mode = nextMode;
        this.tick = 0;
        switch (nextMode) {
            case 0:
            default:
                return;
            case MODE_IDLE:
                return;
            case MODE_SETUP:
                // initLevel re-deals the board; update then resets the tiles column by column.
                initLevel();
                return;
            case MODE_ZOOM_TRANSITION:
                // Tiles start at home and shake in place before flying out; the flight itself is
                // set up later in update.
                assignDirections();
                return;
            case MODE_SLIDE_UP:
            case MODE_SLIDE_DOWN:
                MapPoint actor;
                for (int actorIndex = this.map.getTiles().length - 1; actorIndex >= 0; actorIndex--) {
                    actor = this.map.getTiles()[actorIndex];
                    if (this.mode == MODE_SLIDE_UP) {
                        // Delay is depth*20 plus a position term, so each layer enters before the
                        // next and, within a layer, the order runs by column and row. For example,
                        // depth 1, rows 8, column 3 and row 2 give 20 + 5 + 2 = 27 frames.
                        actor.delay = (actor.depth << 1) * 10 + (this.playScreen.rows - actor.column) + actor.row;
                        // The start is offset by the same amount on both axes, so the tile travels
                        // diagonally. The target sits 12 pixels above home, and moveActors drops
                        // the tile the last 12 pixels after it arrives.
                        int bottomEdge = Engine.screenHeight - this.playScreen.offsetY;
                        actor.moveTo(bottomEdge + actor.homeX, bottomEdge + actor.homeY - 12);
                        actor.setTarget(actor.homeX, actor.homeY - 12);
                    } else if (this.mode == MODE_SLIDE_DOWN) {
                        actor.delay = (actor.depth << 1) * 10 + actor.column + actor.row;
                        // Here the same amount is subtracted, so the tile comes along the opposite
                        // diagonal, and the delay grows with column instead of shrinking with it.
                        int topEdge = Engine.screenHeight - this.playScreen.offsetY;
                        actor.moveTo(actor.homeX - topEdge, actor.homeY - topEdge - 12);
                        actor.setTarget(actor.homeX, actor.homeY - 12);
                    }
                    // Steps of 8 pixels toward the target on each axis. An axis whose start equals
                    // its target gets +8, which moveActors treats as reached on the first move
                    // because the position then meets or passes the target.
                    actor.dx = 8 * (actor.startX > actor.targetX ? -1 : 1);
                    actor.dy = 8 * (actor.startY > actor.targetY ? -1 : 1);
                }
                return;
            case MODE_SLIDE_HORIZONTAL:
                for (int actorIndex2 = this.map.getTiles().length - 1; actorIndex2 >= 0; actorIndex2--) {
                    MapPoint actor2 = this.map.getTiles()[actorIndex2];
                    // Rows alternate in pairs: rows 0-1, 4-5 and so on come from the right, while
                    // rows 2-3, 6-7 and so on come from the left with the column order of their
                    // delays reversed.
                    if (actor2.row % 4 < 2) {
                        actor2.delay = actor2.depth * 20 + actor2.column;
                        // Right-entering tiles start at home height and rise 12 pixels on the way.
                        // Left-entering tiles start already 12 pixels up and 26 further left, so
                        // only their x changes.
                        actor2.moveTo(Engine.screenWidth - this.playScreen.offsetX + actor2.homeX, actor2.homeY);
                    } else {
                        actor2.delay = actor2.depth * 20 + (this.playScreen.rows - 1 - actor2.column);
                        int offscreenLeft = -(Engine.screenWidth - this.playScreen.offsetX);
                        actor2.moveTo(offscreenLeft + actor2.homeX - 26, actor2.homeY - 12);
                    }
                    actor2.setTarget(actor2.homeX, actor2.homeY - 12);
                    actor2.dx = 8 * (actor2.startX > actor2.targetX ? -1 : 1);
                    actor2.dy = 8 * (actor2.startY > actor2.targetY ? -1 : 1);
                }
                return;
            case MODE_COLLAPSE_TO_CENTER: {
                // deltaX holds 17 equal forward steps followed by 3 backward ones, and deltaY runs
                // from -10 to 9, so a moving tile climbs, levels off and falls in an arc. With
                // screenWidth 176 the forward step is 196 / 17 = 11; with offsetX 10, entryOffset
                // is 192 and the backward step is -(4 / 3) = -1.
                this.deltaX = new int[20];
                this.deltaY = new int[20];
                int widthPlusMargin = Engine.screenWidth + 20;
                int entryOffset = (Engine.screenWidth - this.playScreen.offsetX) + 26;
                for (int i = 0; i < 20; i++) {
                    this.deltaX[i] = widthPlusMargin / 17;
                    this.deltaY[i] = i - 10;
                    if (i >= 17) {
                        this.deltaX[i] = -Math.abs((widthPlusMargin - entryOffset) / 3);
                    }
                }
                MapPoint pointInfo = null;
                for (int actorIndex3 = this.map.getTiles().length - 1; actorIndex3 >= 0; actorIndex3--) {
                    pointInfo = this.map.getTiles()[actorIndex3];
                    // Every tile starts entryOffset to the left of home at home height; update
                    // snaps it onto its target after the last table step it uses.
                    pointInfo.moveTo(pointInfo.homeX - entryOffset, pointInfo.homeY);
                    pointInfo.setTarget(pointInfo.homeX, pointInfo.homeY);
                }
                // Delays go up by 2 in cell order layer, then row, then column, starting with
                // layer 0, so tiles launch one every two frames. cells is indexed
                // [layer][column][row], which is why row bounds come from
                // cells[depthLayer][0].length.
                int sortedCounter = 0;
                short[][][] cells = this.map.cells;
                for (int depthLayer = 0; depthLayer < cells.length; depthLayer++) {
                    for (int row = 0; row < cells[depthLayer][0].length; row++) {
                        for (int column = 0; column < cells[depthLayer].length; column++) {
                            MapPoint candidate;
                            short actorId = cells[depthLayer][column][row];
                            if (actorId >= 0) {
                                candidate = this.map.getTiles()[actorId];
                                candidate.delay = sortedCounter++ << 1;
                            }
                        }
                    }
                }
                return;
            }
            case MODE_RANDOM_ENTRY:
                // One edge is chosen for the whole board: 0 bottom, 1 top, 2 right, 3 left.
                // Math.abs keeps the remainder of a negative nextInt within 0 to 3.
                int waveDir = Math.abs(PointMap.random.nextInt() % 4);
                MapPoint randomActor;
                for (int actorIndex4 = this.map.getTiles().length - 1; actorIndex4 >= 0; actorIndex4--) {
                    randomActor = this.map.getTiles()[actorIndex4];
                    randomActor.setTarget(randomActor.homeX, randomActor.homeY);
                    randomActor.dx = 0;
                    randomActor.dy = 0;
                    switch (waveDir) {
                        case 0:
                            randomActor.moveTo(randomActor.homeX, Engine.screenHeight);
                            randomActor.dy = -12;
                            break;
                        case 1:
                            randomActor.moveTo(randomActor.homeX, -30);
                            randomActor.dy = 12;
                            break;
                        case 2:
                            randomActor.moveTo(Engine.screenWidth, randomActor.homeY);
                            randomActor.dx = -12;
                            break;
                        case 3:
                            randomActor.moveTo(-26, randomActor.homeY);
                            randomActor.dx = 12;
                            break;
                    }
                    // A delay of 1 lets every tile move on the first update, because moveActors
                    // decrements before testing (1 becomes 0, which is not above 0).
                    randomActor.delay = 1;
                }
                return;
            case MODE_STAGGER_REVEAL: {
                Engine.setFrameRate(50);
                // wavePhase starts at -1 so that the first column holding any tile gets delay 0.
                int wavePhase = -1;
                short[][][] cells = this.map.cells;
                boolean enableDelay = true;
                // Columns are scanned left to right, and only columns that hold a tile advance the
                // wave, so empty columns add no pause; each wave starts 4 frames after the
                // previous one. For example, with column 0 empty and columns 1 and 2 occupied,
                // their tiles get delays 0 and 4.
                for (int column = 0; column < cells[0].length; column++) {
                    for (int layer = 0; layer < cells.length; layer++) {
                        for (int row = cells[layer][0].length - 1; row >= 0; row--) {
                            short actorId = cells[layer][column][row];
                            if (actorId >= 0) {
                                if (enableDelay) {
                                    enableDelay = false;
                                    wavePhase++;
                                }
                                MapPoint revealing = this.map.getTiles()[actorId];
                                revealing.delay = wavePhase << 2;
                                // Active tiles are reset here; update animates each one only once
                                // its delay has run out.
                                if (revealing.isActive()) {
                                    revealing.reset();
                                }
                            }
                        }
                    }
                    enableDelay = true;
                }
                return;
            }
            case MODE_DIAGONAL_PAN: {
                // Counts ticks until MapPoint.slideOffset(20, ticks) first reaches -30 or less.
                // That count becomes both the horizontal start distance and the argument for each
                // tile's vertical start.
                int ticks = 0;
                int slide = 0;
                while (slide > -30) {
                    ticks++;
                    slide = MapPoint.slideOffset(20, ticks);
                }
                int layerSpeed = PlayScreen.speedY;
                for (int actorIndex5 = this.map.getTiles().length - 1; actorIndex5 >= 0; actorIndex5--) {
                    MapPoint panActor = this.map.getTiles()[actorIndex5];
                    // Each tile starts ticks pixels left of home, at the height slideOffset gives
                    // for its own row. update walks it to home along the Painter path by advancing
                    // pathIndex.
                    panActor.moveTo(panActor.homeX - ticks, MapPoint.slideOffset(panActor.row, ticks));
                    panActor.setTarget(panActor.homeX, panActor.homeY);
                    panActor.dx = 1;
                    panActor.dy = layerSpeed;
                    panActor.path = Painter.buildPath(panActor.startX, panActor.startY, panActor.targetX, panActor.targetY);
                    panActor.pathIndex = 0;
                }
                // Delays follow cell order layer, row, column with 0 to 4 random frames added, and
                // each new layer starts 5 further on, so layers arrive in loose waves.
                int index = 0;
                short[][][] cells = this.map.cells;
                for (int depthLayer = 0; depthLayer < cells.length; depthLayer++) {
                    for (int row = 0; row < cells[depthLayer][0].length; row++) {
                        for (int column = 0; column < cells[depthLayer].length; column++) {
                            MapPoint stagger;
                            short actorId = cells[depthLayer][column][row];
                            if (actorId >= 0) {
                                stagger = this.map.getTiles()[actorId];
                                stagger.delay = index++ + Math.abs(PointMap.random.nextInt() % 5);
                            }
                        }
                    }
                    index += 5;
                }
                return;
            }
        }
    }

    /**
     * Main update routine called each frame.
     * Processes animation phases based on current mode, moves actors,
     * and returns true when the scene is finished.
     *
     * @return true if animation completed, false otherwise
     */
    protected final boolean update() {
        // A paused scene neither advances nor reports completion until resume is called.
        if (paused) {
            return false;
        }
        // Checked before any work so that a scene already done keeps returning true without moving
        // tiles.
        if (finishIfDone()) {
            return true;
        }
        switch (mode) {
            case MODE_IDLE:
                // The first call pauses and marks the exit. Once resume clears paused, the next
                // call sets stageDone and the closing finishIfDone returns true.
                if (exitPending) {
                    stageDone = true;
                    break;
                } else {
                    paused = true;
                    exitPending = true;
                    break;
                }
            case MODE_SETUP:
                // Tiles keep updating every frame while columns are reset on a slower beat.
                map.updateTiles();
                boolean finished;
                finishCheck: {
                    // tick must pass 1, so a column is reset every third frame (tick 0, 1, 2). The
                    // inner loop resets every tile in scrollColumn and, in the same frame, keeps
                    // advancing past columns that hold none.
                    if (tick++ > 1) {
                        boolean searching = true;
                        while (searching) {
                            // Once past the last occupied column the walk is over: finished is set
                            // and the labelled block is left, which skips the assignment of false
                            // below.
                            if (scrollColumn > maxColumn) {
                                finished = true;
                                break finishCheck;
                            }
                            for (int layer = map.cells.length - 1; layer >= 0; layer--) {
                                for (int row = map.cells[0][0].length - 1; row >= 0; row--) {
                                    short actorId = map.cells[layer][scrollColumn][row];
                                    MapPoint actor;
                                    if (actorId >= 0) {
                                        actor = PointMap.getTile(actorId);
                                        actor.reset();
                                        searching = false;
                                    }
                                }
                            }
                            tick = 0;
                            scrollColumn++;
                        }
                    }
                    // Reached on frames between resets and after a column has been handled.
                    finished = false;
                }
                // The scene ends only after the last column is passed and the board reports it is
                // no longer busy.
                if (finished && !map.isBusy()) {
                    stageDone = true;
                }
                break;
            case MODE_ZOOM_TRANSITION:
                switch (phase) {
                    case 0:
                        // Phase 0 shakes tiles in place. Each frame y is set 2 pixels from startY
                        // on the side given by delay's sign, and the sign then flips, so columns
                        // given opposite signs by assignDirections bounce in opposite directions.
                        MapPoint actor;
                        for (int actorIndex = map.getTiles().length - 1; actorIndex >= 0; actorIndex--) {
                            actor = map.getTiles()[actorIndex];
                            actor.y = actor.startY + (actor.delay << 1);
                            actor.delay = -actor.delay;
                        }
                        // tick exceeds 20 on the 22nd frame, when fly-out delays and directions
                        // are assigned.
                        if (tick++ > 20) {
                            int depthCount = map.cells.length;
                            int midColumn = map.cells[0].length >> 1;
                            int midRow = map.cells[0][0].length >> 1;
                            int minDelay = Integer.MAX_VALUE;
                            for (int actorIndex2 = map.getTiles().length - 1; actorIndex2 >= 0; actorIndex2--) {
                                actor = map.getTiles()[actorIndex2];
                                actor.moveTo(actor.homeX, actor.homeY);
                                // This is the tile's distance from the nearest grid edge, the
                                // smaller of its column and row distances, so outer tiles and
                                // higher depth values get shorter delays. For example, with 3
                                // layers, midColumn 4 and midRow 3, a tile at depth 2, column 1,
                                // row 3 gets min(1, 3) = 1 and delay 3 - 2 + 2 = 3.
                                int distanceToCenter = Math.min(midColumn - Math.abs(midColumn - actor.column),
                                        midRow - Math.abs(midRow - actor.row));
                                actor.delay = depthCount - actor.depth + (distanceToCenter << 1);
                                if (actor.delay < minDelay) {
                                    minDelay = actor.delay;
                                }
                                // Tiles move outward: those left of midColumn go left and the rest
                                // right, while rows past midRow step +10 in y and the rest -10.
                                // The centre column gets no horizontal step; failing that, the
                                // centre row gets no vertical one.
                                if (actor.column < midColumn) {
                                    actor.dx = -10;
                                } else {
                                    actor.dx = 10;
                                }
                                if (actor.row > midRow) {
                                    actor.dy = 10;
                                } else {
                                    actor.dy = -10;
                                }
                                if (actor.column == midColumn) {
                                    actor.dx = 0;
                                } else if (actor.row == midRow) {
                                    actor.dy = 0;
                                }
                            }
                            // Subtracting the smallest delay makes the first tiles leave on the
                            // next frame instead of waiting.
                            for (int actorIndex3 = map.getTiles().length - 1; actorIndex3 >= 0; actorIndex3--) {
                                map.getTiles()[actorIndex3].delay -= minDelay;
                            }
                            this.phase = 1;
                            // Returning here starts phase 1 on the next call.
                            return false;
                        }
                        break;
                    case 1:
                        boolean allDone = true;
                        MapPoint pointB;
                        for (int pointIndex = map.getTiles().length - 1; pointIndex >= 0; pointIndex--) {
                            pointB = map.getTiles()[pointIndex];
                            // Post-decrement: a tile moves on any frame its delay reads 0 or less.
                            if (pointB.delay-- > 0) {
                                allDone = false;
                            } else {
                                pointB.x += pointB.dx;
                                pointB.y += pointB.dy;
                                // The scene waits until every tile is outside this box, whose
                                // margins of 26 and 30 match the off-screen start offsets used by
                                // MODE_RANDOM_ENTRY.
                                boolean visible = pointB.x >= -26 && pointB.y >= -30 && pointB.x <= Engine.screenWidth
                                        && pointB.y <= Engine.screenHeight;
                                if (visible) {
                                    allDone = false;
                                }
                            }
                        }
                        if (allDone) {
                            phase = 2;
                            return false;
                        }
                        break;
                    case 2:
                        int pointCount = map.getTiles().length;
                        // Positions are saved by index before map.rebuild() runs, so the tiles
                        // placed afterwards can fly in from where the old ones left the screen.
                        savedPositions = new int[pointCount][2];
                        for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
                            savedPositions[pointIndex][0] = map.getTiles()[pointIndex].x;
                            savedPositions[pointIndex][1] = map.getTiles()[pointIndex].y;
                        }
                        map.rebuild();
                        int midColumn = map.cells[0].length >> 1;
                        int midRow = map.cells[0][0].length >> 1;
                        for (int actorIndex4 = map.getTiles().length - 1; actorIndex4 >= 0; actorIndex4--) {
                            actor = map.getTiles()[actorIndex4];
                            actor.moveTo(actor.homeX, actor.homeY);
                            // Unlike phase 0, this measures distance to the centre lines, so tiles
                            // nearest the centre and with lower depth arrive first.
                            int distanceToCenter = Math.min(Math.abs(midColumn - actor.column), Math.abs(midRow - actor.row));
                            actor.delay = actor.depth + distanceToCenter;
                            // If the rebuilt board has more tiles than were saved, the extra tiles
                            // start from the first saved position.
                            if (actorIndex4 >= savedPositions.length) {
                                actor.x = savedPositions[0][0];
                                actor.y = savedPositions[0][1];
                            } else {
                                actor.x = savedPositions[actorIndex4][0];
                                actor.y = savedPositions[actorIndex4][1];
                            }
                            // Each axis steps 10 toward home; an axis already at home gets 0 and
                            // is left alone in phase 3.
                            if (actor.x < actor.homeX) {
                                actor.dx = 10;
                            } else {
                                actor.dx = -10;
                            }
                            if (actor.y > actor.homeY) {
                                actor.dy = -10;
                            } else {
                                actor.dy = 10;
                            }
                            if (actor.x == actor.homeX) {
                                actor.dx = 0;
                            }
                            if (actor.y == actor.homeY) {
                                actor.dy = 0;
                            }
                        }
                        phase = 3;
                        return false;
                    case 3:
                        boolean allArrived = true;
                        MapPoint point;
                        for (int pointIndex2 = map.getTiles().length - 1; pointIndex2 >= 0; pointIndex2--) {
                            point = map.getTiles()[pointIndex2];
                            // Each moving axis is clamped onto home once it reaches or passes it,
                            // so a step of 10 ends exactly on home.
                            if (point.delay-- > 0) {
                                allArrived = false;
                            } else {
                                point.x += point.dx;
                                point.y += point.dy;
                                if (point.dx > 0) {
                                    if (point.x < point.homeX) {
                                        allArrived = false;
                                    } else {
                                        point.x = point.homeX;
                                    }
                                } else if (point.dx < 0) {
                                    if (point.x > point.homeX) {
                                        allArrived = false;
                                    } else {
                                        point.x = point.homeX;
                                    }
                                }
                                if (point.dy < 0) {
                                    if (point.y > point.homeY) {
                                        allArrived = false;
                                    } else {
                                        point.y = point.homeY;
                                    }
                                } else if (point.dy > 0) {
                                    if (point.y < point.homeY) {
                                        allArrived = false;
                                    } else {
                                        point.y = point.homeY;
                                    }
                                }
                            }
                        }
                        if (allArrived) {
                            phase = 4;
                            return false;
                        }
                        break;
                    case 4:
                        // Completion is reported one call after every tile has arrived.
                        stageDone = true;
                        break;
                }
                break;
            case MODE_SLIDE_UP:
            case MODE_SLIDE_DOWN:
            case MODE_SLIDE_HORIZONTAL:
                // The three slide modes and random entry all use moveActors; they differ only in
                // the setup done by setMode.
                moveActors();
                break;
            case MODE_COLLAPSE_TO_CENTER:
                boolean completed = true;
                MapPoint animationActor;
                for (int actorIndex5 = map.getTiles().length - 1; actorIndex5 >= 0; actorIndex5--) {
                    animationActor = map.getTiles()[actorIndex5];
                    // Pre-decrement, so a tile with delay 2 waits one frame and starts on the
                    // second at table index 0, while the tile given delay 0 starts at index 1.
                    if (--animationActor.delay > 0) {
                        completed = false;
                    } else {
                        int animationIndex;
                        // |delay| counts frames since launch. Only indices 0 to 18 are applied;
                        // once the index reaches 19, the tile is placed on its target and set to
                        // REST.
                        if ((animationIndex = Math.abs(animationActor.delay)) < deltaX.length - 1) {
                            animationActor.x += deltaX[animationIndex];
                            animationActor.y += deltaY[animationIndex];
                            completed = false;
                        } else {
                            animationActor.x = animationActor.targetX;
                            animationActor.y = animationActor.targetY;
                            animationActor.setState(MapPoint.REST);
                        }
                        animationActor.animate();
                    }
                }
                // Finishes when every tile has landed and the board is not busy.
                if (!(!completed || map.isBusy())) {
                    stageDone = true;
                }
                break;
            case MODE_RANDOM_ENTRY:
                moveActors();
                break;
            case MODE_STAGGER_REVEAL:
                boolean revealDone = true;
                MapPoint staggerActor;
                for (int revealIndex = map.getTiles().length - 1; revealIndex >= 0; revealIndex--) {
                    staggerActor = map.getTiles()[revealIndex];
                    // Same countdown as the other modes. A tile counts as unfinished while it
                    // waits, or while isMoving still reports movement after animate.
                    if (--staggerActor.delay > 0) {
                        revealDone = false;
                    } else {
                        staggerActor.animate();
                        if (staggerActor.isMoving()) {
                            revealDone = false;
                        }
                    }
                }
                if (revealDone) {
                    stageDone = true;
                }
                break;
            case MODE_DIAGONAL_PAN:
                boolean panCompleted = true;
                MapPoint panningActor;
                for (int panIndex = map.getTiles().length - 1; panIndex >= 0; panIndex--) {
                    panningActor = map.getTiles()[panIndex];
                    if (--panningActor.delay > 0) {
                        panCompleted = false;
                    } else {
                        // The tile is animated only while it reports moving; path progress below
                        // is tracked separately through arrived.
                        if (panningActor.isMoving()) {
                            panningActor.animate();
                            panCompleted = false;
                        }
                        if (!panningActor.arrived) {
                            // Once the delay passes zero it keeps falling, so the step grows by 2
                            // each frame. A tile whose delay reads 0, -1, -2, -3 moves pathIndex
                            // by 0, 2, 4, 6, reaching 0, 2, 6, 12, which makes the glide speed up.
                            panningActor.pathIndex += Math.abs(panningActor.delay) << 1;
                            if (panningActor.pathIndex < panningActor.path.length) {
                                panningActor.setPosition(panningActor.path[panningActor.pathIndex][0],
                                        panningActor.path[panningActor.pathIndex][1]);
                                panCompleted = false;
                            } else {
                                panningActor.setPosition(panningActor.targetX, panningActor.targetY);
                                panningActor.arrived = true;
                                panningActor.setState(MapPoint.REST);
                            }
                        }
                    }
                }
                if (panCompleted) {
                    stageDone = true;
                }
                break;
            case MODE_CHALLENGER_SELECT:
                if (phase == 0) {
                    // Both actors glide along their paths until each has arrived. Then they are
                    // turned to direction 0, and phase 1 lets their own animation run until
                    // neither is active.
                    if (firstActor.arrived && secondActor.arrived) {
                        firstActor.setDirection(0);
                        secondActor.setDirection(0);
                        phase = 1;
                        return false;
                    }
                    advanceActor(firstActor);
                    advanceActor(secondActor);
                    if (overlay != null) {
                        overlay.update();
                    }
                } else if (phase == 1) {
                    if (!firstActor.isActive() && !secondActor.isActive()) {
                        phase = 4;
                        return false;
                    }
                    firstActor.animate();
                    secondActor.animate();
                } else if (phase == 4) {
                    stageDone = true;
                }
                break;
        }
        // Checked again so that a mode which finished during this frame is reported at once.
        return finishIfDone();
    }

    /**
     * Paint the scene to the graphics context.
     * Draws actors or other visual elements depending on the current animation mode.
     *
     * @param graphics graphics context to draw on
     */
    protected final void paint(Graphics graphics) {
        // Follows update's modes: MODE_IDLE and MODE_SETUP draw nothing here, most modes draw the
        // whole board through map.draw, and MODE_STAGGER_REVEAL and MODE_CHALLENGER_SELECT draw
        // tiles or actors themselves.
        switch (mode) {
            case MODE_IDLE:
            case MODE_SETUP:
                return;
            case MODE_ZOOM_TRANSITION:
            case MODE_SLIDE_UP:
            case MODE_SLIDE_DOWN:
            case MODE_SLIDE_HORIZONTAL:
            case MODE_COLLAPSE_TO_CENTER:
            case MODE_RANDOM_ENTRY:
                map.draw(graphics, false);
                return;
            case MODE_STAGGER_REVEAL:
                int actorCount = map.getTiles().length;
                for (int index = 0; index < actorCount; index++) {
                    MapPoint current;
                    // Only tiles whose wave has started and that are still active are drawn, so
                    // later columns stay hidden until their delay runs out.
                    if ((current = map.getTiles()[index]).delay <= 0 && current.isActive()) {
                        current.draw(graphics);
                    }
                }
                return;
            case MODE_DIAGONAL_PAN:
                map.draw(graphics, false);
                return;
            case MODE_CHALLENGER_SELECT:
                // During the glide, both actors are drawn with the overlay sprite over each if
                // sprites[64] was present; in phase 1 each is drawn only while active.
                if (phase == 0) {
                    firstActor.drawAt(graphics, firstActor.x, firstActor.y);
                    secondActor.drawAt(graphics, secondActor.x, secondActor.y);
                    if (overlay != null) {
                        overlay.draw(graphics, firstActor.x, firstActor.y);
                        overlay.draw(graphics, secondActor.x, secondActor.y);
                    }
                } else if (phase == 1) {
                    if (firstActor.isActive()) {
                        firstActor.drawAt(graphics, firstActor.x, firstActor.y);
                    }
                    if (secondActor.isActive()) {
                        secondActor.drawAt(graphics, secondActor.x, secondActor.y);
                    }
                }
                return;
            default:
        }
    }

    /**
     * Completion requires the scene not to be paused. When it holds, the frame rate goes back to
     * 100, and this repeats on each later call that returns true.
     */
    private boolean finishIfDone() {
        boolean done;
        if (done = stageDone && !paused) {
            Engine.setFrameRate(100);
        }
        return done;
    }

    protected final boolean isPaused() {
        return paused;
    }

    /**
     * Clears the pause so the next update can proceed; in MODE_IDLE that next update finishes the
     * scene.
     */
    protected final void resume() {
        paused = false;
    }

    /**
     * Moves each tile by dx and dy once its delay runs out, clamping each axis onto its target and
     * marking the tile arrived when both axes are there.
     */
    private final void moveActors() {
        boolean completed = true;
        MapPoint actor;
        for (int actorIndex = map.getTiles().length - 1; actorIndex >= 0; actorIndex--) {
            actor = map.getTiles()[actorIndex];
            if (--actor.delay > 0) {
                completed = false;
            } else {
                // An arrived tile is put on homeX and dropped 8 pixels per frame onto homeY,
                // covering the 12-pixel lift from setMode in two frames (-12 to -4 to 0). This
                // branch does not clear completed, so the mode can finish once every tile has
                // arrived and the board is not busy.
                if (actor.arrived) {
                    actor.x = actor.homeX;
                    actor.y += 8;
                    actor.y = Math.min(actor.y, actor.homeY);
                    actor.setState(MapPoint.REST);
                } else {
                    int dx = actor.dx;
                    int dy = actor.dy;
                    if (!actor.arrived) {
                        actor.x += dx;
                        actor.y += dy;
                        boolean xReached = false;
                        // A step that reaches or passes the target snaps to it; a zero step counts
                        // as already there.
                        if (dx > 0) {
                            if (actor.x >= actor.targetX) {
                                actor.x = actor.targetX;
                                xReached = true;
                            }
                        } else if (dx < 0) {
                            if (actor.x <= actor.targetX) {
                                actor.x = actor.targetX;
                                xReached = true;
                            }
                        } else {
                            xReached = true;
                        }
                        boolean yReached = false;
                        if (dy > 0) {
                            if (actor.y >= actor.targetY) {
                                yReached = true;
                                actor.y = actor.targetY;
                            }
                        } else if (dy < 0) {
                            if (actor.y <= actor.targetY) {
                                yReached = true;
                                actor.y = actor.targetY;
                            }
                        } else {
                            yReached = true;
                        }
                        actor.arrived = xReached && yReached;
                    }
                    // Setting delay back to 0 keeps it from counting further below zero while the
                    // tile travels.
                    completed = false;
                    actor.delay = 0;
                }
                // Animation runs every frame once the delay is over, whether the tile is
                // travelling or settling.
                actor.animate();
            }
        }
        if (completed && !map.isBusy()) {
            stageDone = true;
        }
    }

    /**
     * Records which tile object sat in each cell, calls map.redeal(), then for every occupied cell
     * calls copyFrom on that cell's new tile with the object that held the cell before. It also
     * finds the lowest and highest occupied columns for MODE_SETUP's column walk. If no cell is
     * occupied, minColumn stays Integer.MAX_VALUE, which is above maxColumn 0, so update treats
     * the walk as already over.
     */
    private final void initLevel() {
        // cells is indexed [layer][column][row], and every layer is taken to have the sizes of
        // layer 0.
        int length = map.cells.length;
        int width = map.cells[0].length;
        int height = map.cells[0][0].length;
        MapPoint[][][] sourcePoints = new MapPoint[length][width][height];
        MapPoint targetActor;
        for (int layer = 0; layer < length; layer++) {
            for (int column = 0; column < width; column++) {
                for (int row = 0; row < height; row++) {
                    short actorId;
                    if ((actorId = map.cells[layer][column][row]) >= 0) {
                        sourcePoints[layer][column][row] = PointMap.getTile(actorId);
                    }
                }
            }
        }
        map.redeal();
        minColumn = Integer.MAX_VALUE;
        maxColumn = 0;
        for (int layer2 = 0; layer2 < length; layer2++) {
            for (int column2 = 0; column2 < width; column2++) {
                for (int row2 = 0; row2 < height; row2++) {
                    short actorId;
                    if ((actorId = map.cells[layer2][column2][row2]) >= 0) {
                        if (column2 < minColumn) {
                            minColumn = column2;
                        }
                        if (column2 > maxColumn) {
                            maxColumn = column2;
                        }
                        targetActor = PointMap.getTile(actorId);
                        targetActor.copyFrom(sourcePoints[layer2][column2][row2]);
                    }
                }
            }
        }
        scrollColumn = minColumn;
    }

    /**
     * Starts every tile at home and gives even columns delay 1 and odd columns -1; phase 0 of the
     * zoom transition uses these values as the sign of the shake rather than as a countdown.
     */
    private void assignDirections() {
        tick = 0;
        int actorCount = map.getTiles().length;
        for (int index = 0; index < actorCount; index++) {
            MapPoint actor;
            (actor = map.getTiles()[index]).moveTo(actor.homeX, actor.homeY);
            if (actor.column % 2 == 0) {
                actor.delay = 1;
            } else {
                actor.delay = -1;
            }
        }
    }

    /**
     * Calls update back to back with no painting, so the whole mode runs within this one call. A
     * paused scene makes update return false, so in MODE_IDLE, whose first update pauses, this
     * loop keeps running until resume is called.
     */
    public final void runToCompletion() {
        while (!update()) {
            continue;
        }
    }

    /**
     * Prepares MODE_CHALLENGER_SELECT: both actors start at home and get paths to spots side by
     * side near mid-screen, 26 pixels apart. Subtraction binds before the shift, so the height is
     * (screenHeight - 30) / 2; with a 176 by 208 screen the targets are (62, 89) and (88, 89).
     * delay is cleared because advanceActor uses it as a frame counter for path progress.
     */
    protected final void setupActors(MapPoint first, MapPoint second) {
        int halfScreenWidth = Engine.screenWidth >> 1;
        int halfScreenHeight = Engine.screenHeight - 30 >> 1;
        first.setTarget(halfScreenWidth - 26, halfScreenHeight);
        second.setTarget(halfScreenWidth - 26 + 26, halfScreenHeight);
        first.moveTo(first.homeX, first.homeY);
        second.moveTo(second.homeX, second.homeY);
        first.path = Painter.buildPath(first.startX, first.startY, first.targetX, first.targetY);
        first.pathIndex = 0;
        second.path = Painter.buildPath(second.startX, second.startY, second.targetX, second.targetY);
        second.pathIndex = 0;
        first.delay = 0;
        second.delay = 0;
        firstActor = first;
        secondActor = second;
        // sprites[64] may be null, in which case update and paint skip the overlay.
        overlay = PlayScreen.sprites[64];
        if (overlay != null) {
            overlay.setVisible(true);
            overlay.setFrame(0);
        }
        firstActor.init();
        secondActor.init();
    }

    /**
     * Moves the actor 5 path entries per call, counting from its delay: starting from delay 0 it
     * goes to entries 5, 10, 15 and so on, and it is placed on its target once the index passes
     * the end of the path. Returns whether the actor has arrived; update ignores this value and
     * reads arrived directly.
     */
    private static final boolean advanceActor(MapPoint point) {
        if (point.arrived) {
            return true;
        }
        point.delay++;
        point.pathIndex = Math.abs(point.delay) * 5;
        if (point.pathIndex < point.path.length) {
            point.setPosition(point.path[point.pathIndex][0], point.path[point.pathIndex][1]);
            point.arrived = false;
        } else {
            point.setPosition(point.targetX, point.targetY);
            point.arrived = true;
        }
        return point.arrived;
    }
}
