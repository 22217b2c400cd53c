import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The board of one stage. A layout cell that is not 0 holds the top-left quarter of a tile, and
 * cells[layer][column][row] holds that tile's index (-1 elsewhere). A tile can be taken when no
 * tile of the next layer overlaps it and its left or its right side is open; two such tiles of
 * one type are removed together. Types 0 to 41 are the ordinary faces, 42 the collect target and
 * 101 to 114 the special tiles, which match in pairs too and then take effect. PlayScreen keeps
 * the score; the board reports matches to it.
 */
public final class PointMap {
    public static Random random = new Random();

    private static final int FACES = 42;
    private static final int TARGET = 42;
    /** The specials a combo bonus may bring; 109 and 110 have no hint text and stay out. */
    private static final int[] SPECIALS = { 101, 102, 103, 104, 105, 106, 107, 108, 111, 112, 113, 114 };
    private static final int LOCK_TICKS = 100;
    private static final int LOCK_TILES = 4;

    public short[][][] cells;
    private MapPoint[] tiles = new MapPoint[0];
    /** Stage animations (PlayScreen states 6, 7, 17) and the effects of special tiles (state 4). */
    public StageScene animation;
    public int freeMoves;
    public int tilesLeft;
    public int initialPairs;
    /** A lock waits to be applied. */
    public boolean lockActive;
    /** Some tiles are locked (MapPoint.marked) for a while. */
    public boolean locked;
    /** The special tile type last activated; Popup shows its hint. */
    public int specialType;
    private PlayScreen screen;
    private int picked = -1;
    private int lockTicks;
    private int lastSuit = -1;
    private boolean chainMatch;
    /** A matched special pair shown in state 17; tick() activates it. */
    private MapPoint pending;
    private int[] freeCount = new int[115];

    public PointMap() {
        this.screen = PlayScreen.instance;
    }

    /** Lays out a new stage: each pair gets its own face while the 42 faces last. */
    public final void build(byte[][][] layout) {
        int count = 0;
        for (int l = 0; l < layout.length; l++) {
            for (int c = 0; c < layout[l].length; c++) {
                for (int r = 0; r < layout[l][c].length; r++) {
                    if (layout[l][c][r] != 0) {
                        count++;
                    }
                }
            }
        }
        int[] faces = new int[FACES];
        for (int i = 0; i < FACES; i++) {
            faces[i] = i;
        }
        shuffle(faces);
        int[] types = new int[count];
        for (int i = 0; i < count; i++) {
            types[i] = faces[(i >> 1) % FACES];
        }
        this.setTiles(layout, types, MapPoint.REST);
        this.initialPairs = this.tilesLeft >> 1;
        this.lastSuit = -1;
        this.animation = new StageScene();
    }

    /**
     * Re-deals the tiles left on their cells. The new tiles are hidden until StageScene reveals
     * them; the cell layout stays.
     */
    public final void redeal() {
        byte[][][] shape = new byte[this.cells.length][this.cells[0].length][this.cells[0][0].length];
        int[] types = this.collectTypes(shape);
        if (types.length > 0) {
            this.setTiles(shape, types, MapPoint.HIDDEN);
        }
    }

    /**
     * Re-deals the tiles left onto another layout (PlayScreen.loadRandomLayout), filling its
     * layers from the bottom; the topmost layer used gets a random part of its cells.
     */
    public final void rebuild() {
        int[] types = this.collectTypes(null);
        int left = types.length;
        if (left == 0) {
            return;
        }
        byte[][][] layout = this.screen.loadRandomLayout(left);
        for (int l = 0; l < layout.length; l++) {
            int cols = layout[l].length;
            int rows = layout[l][0].length;
            int count = 0;
            for (int c = 0; c < cols; c++) {
                for (int r = 0; r < rows; r++) {
                    if (layout[l][c][r] != 0) {
                        count++;
                    }
                }
            }
            int[] used = new int[count];
            count = 0;
            for (int c = 0; c < cols; c++) {
                for (int r = 0; r < rows; r++) {
                    if (layout[l][c][r] != 0) {
                        used[count++] = c * rows + r;
                    }
                }
            }
            shuffle(used);
            for (int i = left; i < count; i++) {
                layout[l][used[i] / rows][used[i] % rows] = 0;
            }
            left = Math.max(0, left - count);
        }
        this.setTiles(layout, types, MapPoint.REST);
    }

    public final MapPoint[] getTiles() {
        return this.tiles;
    }

    /** The tile with that index on the current board, or null. */
    public static final MapPoint getTile(int index) {
        return PlayScreen.instance.board.at(index);
    }

    private final MapPoint at(int index) {
        return index >= 0 && index < this.tiles.length ? this.tiles[index] : null;
    }

    /** A tile outside the board, for pictures. */
    public static final MapPoint createTile(int type) {
        MapPoint tile = new MapPoint();
        tile.type = type;
        tile.setState(MapPoint.REST);
        return tile;
    }

    public final short tileAt(int column, int row, int layer) {
        return this.cells[layer][column][row];
    }

    /**
     * Picks a free tile. A second free tile of the same type removes both; one of another type
     * is picked instead. Blocked and locked tiles are refused.
     */
    public final void select(int index) {
        MapPoint tile = this.at(index);
        if (tile == null || !tile.isSelectable()) {
            return;
        }
        if (index == this.picked) {
            this.deselect();
            return;
        }
        MapPoint first = this.at(this.picked);
        if (first != null && first.isSelectable() && first.type == tile.type) {
            this.picked = -1;
            this.match(first, tile);
            return;
        }
        this.deselect();
        this.picked = index;
        tile.setState(MapPoint.PICKED);
    }

    public final void deselect() {
        MapPoint tile = this.at(this.picked);
        if (tile != null && tile.getState() == MapPoint.PICKED) {
            tile.setState(MapPoint.REST);
        }
        this.picked = -1;
    }

    private final void match(MapPoint a, MapPoint b) {
        this.takeOff(a);
        this.takeOff(b);
        this.clearHint();
        int suit = suitOf(a.type);
        this.chainMatch = suit == this.lastSuit;
        this.lastSuit = suit;
        if (a.type > 100) {
            // The pair flies to the centre first; tick() scores and activates it there.
            PlayScreen.playSfx(Engine.SOUND_REMOVE_ST);
            this.pending = a;
            this.animation.setupActors(a, b);
            this.animation.setMode(StageScene.MODE_CHALLENGER_SELECT);
            this.updateTiles();
            this.screen.changeState(17);
            return;
        }
        PlayScreen.playSfx(Engine.SOUND_REMOVE_NORMAL);
        a.setDirection(0);
        b.setDirection(0);
        this.screen.registerMatch(false);
        this.screen.addScoreAt(1, a);
        this.screen.onTileRemoved(a);
        this.screen.onTileRemoved(b);
        this.updateTiles();
        this.screen.checkStageEnd();
    }

    public final boolean isCleared() {
        return this.tilesLeft <= 0;
    }

    /** Two tiles of one type: free ones, or with all any two left on the board. */
    public final MapPoint[] findPair(boolean all) {
        for (int i = 0; i < this.tiles.length; i++) {
            MapPoint a = this.tiles[i];
            if (this.onBoard(a) && (all || a.isSelectable())) {
                for (int j = i + 1; j < this.tiles.length; j++) {
                    MapPoint b = this.tiles[j];
                    if (b.type == a.type && this.onBoard(b) && (all || b.isSelectable())) {
                        return new MapPoint[] { a, b };
                    }
                }
            }
        }
        return null;
    }

    /** Shows one free pair. */
    public final void showHint() {
        this.clearHint();
        MapPoint[] pair = this.findPair(false);
        if (pair != null) {
            pair[0].hinted = true;
            pair[1].hinted = true;
        }
    }

    /** Turns a pair of one ordinary face into special tiles of that type; null if none is left. */
    public final MapPoint spawnSpecial(int type) {
        MapPoint[] pair = this.randomPair(FACES, false);
        if (pair == null) {
            return null;
        }
        for (int i = 0; i < 2; i++) {
            if (pair[i].index == this.picked) {
                this.picked = -1;
            }
            pair[i].type = type;
            pair[i].reset();
        }
        this.updateTiles();
        return pair[0];
    }

    /**
     * Sets off a special tile. One still on the board goes off with its partner first. With hints
     * on, PlayScreen shows the Popup (state 8) and calls resume() when it closes.
     */
    public final void activate(MapPoint tile) {
        if (this.onBoard(tile)) {
            this.deselect();
            for (int i = 0; i < this.tiles.length; i++) {
                MapPoint partner = this.tiles[i];
                if (partner != tile && partner.type == tile.type && this.onBoard(partner)) {
                    this.takeOff(partner);
                    partner.setDirection(0);
                    break;
                }
            }
            this.takeOff(tile);
            tile.setDirection(0);
            PlayScreen.playSfx(Engine.SOUND_REMOVE_ST);
            this.updateTiles();
        }
        this.specialType = tile.type;
        if (GameData.hintEnabled) {
            this.screen.changeState(8);
        } else {
            this.resume();
        }
    }

    /**
     * Runs the effect of specialType. Shuffle goes through PlayScreen state 7; the others run in
     * state 4 under their hint text, the earthquake as StageScene mode 3 (which calls rebuild())
     * and the rest as mode 9, which plays the board in again.
     */
    public final void resume() {
        int type = this.specialType;
        this.deselect();
        if (type == 101) {
            this.screen.changeState(7);
            return;
        }
        this.screen.changeState(4);
        this.screen.setOverlayText(PlayScreen.getHintMessage(type));
        MapPoint first = null;
        int removed = 0;
        if (type == 102 || type == 108) {
            // Clear takes one free pair, the earthquake every pair free now (the free flags are
            // not worked out again in between, so no pair freed by these falls too).
            MapPoint[] pair;
            while ((pair = this.randomPair(100, true)) != null) {
                this.removeAt(pair[0]);
                this.removeAt(pair[1]);
                first = first == null ? pair[0] : first;
                removed += 2;
                if (type == 102) {
                    break;
                }
            }
        } else if (type >= 103 && type <= 107) {
            PlayScreen.playSfx(Engine.SOUND_SUITKILLER);
            for (int i = 0; i < this.tiles.length; i++) {
                MapPoint tile = this.tiles[i];
                if (this.onBoard(tile) && suitOf(tile.type) == type - 103) {
                    this.removeAt(tile);
                    first = first == null ? tile : first;
                    removed++;
                }
            }
        } else if (type == 111) {
            this.showHint();
        } else if (type == 112) {
            this.bringTile();
        } else if (type == 113) {
            this.lockActive = true;
        } else if (type == 114) {
            this.unlock();
        }
        if (removed > 0) {
            // One chained match for all the pairs the effect took.
            this.screen.registerMatch(true);
            this.screen.addScoreAt(removed >> 1, first);
        }
        this.updateTiles();
        this.animation.setMode(type == 108 ? StageScene.MODE_ZOOM_TRANSITION : StageScene.MODE_STAGGER_REVEAL);
    }

    /** After a state-4 effect: a lock it brought starts now. */
    public final void finishEffect() {
        this.applyLock();
        this.updateTiles();
    }

    /**
     * A waiting lock locks LOCK_TILES different tiles on the board, or all that are left, until
     * step() has counted LOCK_TICKS.
     */
    public final void applyLock() {
        if (this.lockActive) {
            this.lockActive = false;
            this.deselect();
            int left = 0;
            for (int i = this.tiles.length - 1; i >= 0; i--) {
                if (this.onBoard(this.tiles[i]) && !this.tiles[i].marked) {
                    left++;
                }
            }
            for (int k = Math.min(LOCK_TILES, left); k > 0;) {
                MapPoint tile = this.tiles[rnd(this.tiles.length)];
                if (this.onBoard(tile) && !tile.marked) {
                    tile.marked = true;
                    this.locked = true;
                    k--;
                }
            }
            this.lockTicks = LOCK_TICKS;
        }
    }

    private final void unlock() {
        for (int i = this.tiles.length - 1; i >= 0; i--) {
            this.tiles[i].marked = false;
        }
        this.locked = false;
    }

    /** The collect variant: n tiles (n/2 pairs) become target tiles. */
    public final void placeTargets(int n) {
        for (int k = 0; k < n >> 1; k++) {
            MapPoint[] pair = this.randomPair(FACES, false);
            if (pair == null) {
                break;
            }
            pair[0].type = TARGET;
            pair[1].type = TARGET;
        }
        this.updateTiles();
    }

    /** Every third combo brings a pair of special tiles and the "special tile" notice (state 9). */
    public final void comboBonus() {
        if (this.spawnSpecial(SPECIALS[rnd(SPECIALS.length)]) != null) {
            this.screen.queueState(9);
        }
    }

    /** Whether the last pair was of the same suit as the pair before it. */
    public final boolean isChainMatch() {
        return this.chainMatch;
    }

    /** Tiles appear or vanish. */
    public final boolean isBusy() {
        for (int i = this.tiles.length - 1; i >= 0; i--) {
            if (this.tiles[i].isMoving()) {
                return true;
            }
        }
        return false;
    }

    /** A removed pair still vanishes. */
    public final boolean isMatching() {
        for (int i = this.tiles.length - 1; i >= 0; i--) {
            if (this.tiles[i].getState() == MapPoint.VANISH) {
                return true;
            }
        }
        return false;
    }

    /** Shown tiles of that layer (any layer when negative) still drop to their place. */
    public final boolean isFalling(int layer) {
        for (int i = this.tiles.length - 1; i >= 0; i--) {
            MapPoint tile = this.tiles[i];
            if (tile.visible && (layer < 0 || tile.depth == layer) && (tile.y != tile.homeY || tile.x != tile.homeX)) {
                return true;
            }
        }
        return false;
    }

    /** Works out which tiles are free, the tiles left and the removable pairs. */
    public final void updateTiles() {
        int[] count = this.freeCount;
        for (int i = count.length - 1; i >= 0; i--) {
            count[i] = 0;
        }
        int left = 0;
        for (int i = this.tiles.length - 1; i >= 0; i--) {
            MapPoint tile = this.tiles[i];
            boolean on = this.onBoard(tile);
            tile.free = on && isFree(this.cells, tile.depth, tile.column, tile.row);
            if (on) {
                left++;
                if (tile.free) {
                    count[tile.type]++;
                }
            }
        }
        int pairs = 0;
        for (int i = count.length - 1; i >= 0; i--) {
            pairs += count[i] >> 1;
        }
        this.tilesLeft = left;
        this.freeMoves = pairs;
    }

    /**
     * Once the special pair's flight (state 17) is over, scores the pair and sets it off; true
     * then, as the frame belongs to the special.
     */
    public final boolean tick() {
        MapPoint tile = this.pending;
        if (tile == null || this.screen.state != 17) {
            return false;
        }
        this.pending = null;
        this.screen.registerMatch(false);
        this.screen.addScoreAt(1, tile);
        this.activate(tile);
        return true;
    }

    /** Counts a lock down and frees its tiles at the end. */
    public final void step() {
        if (this.locked && --this.lockTicks <= 0) {
            this.unlock();
        }
    }

    /**
     * Draws the tiles in index order (layer, row, column). In play it adds the cursor and moves
     * the tiles on one frame: their animations, and shown tiles off their place drop back 8 px.
     */
    public final void draw(Graphics g, boolean play) {
        MapPoint[] list = this.tiles;
        for (int i = 0; i < list.length; i++) {
            list[i].draw(g);
            if (list[i].visible && this.screen.isTargetTile(list[i])) {
                g.setColor(0x0060FF);
                g.drawRect(list[i].x + 1, list[i].y + 1, MapPoint.WIDTH - 3, MapPoint.HEIGHT - 3);
            }
        }
        if (play) {
            this.screen.drawCursor(g);
            for (int i = 0; i < list.length; i++) {
                MapPoint tile = list[i];
                tile.animate();
                if (tile.visible && (tile.y != tile.homeY || tile.x != tile.homeX)) {
                    tile.x = tile.homeX;
                    tile.y = tile.y < tile.homeY ? Math.min(tile.y + 8, tile.homeY) : tile.homeY;
                }
            }
        }
    }

    /**
     * Tile bringer: a free tile whose partner is covered gets it brought up, by swapping faces
     * with another free tile. Both are shown as a hint.
     */
    private final void bringTile() {
        for (int i = 0; i < this.tiles.length; i++) {
            MapPoint free = this.tiles[i];
            if (!free.isSelectable() || free.type > 100) {
                continue;
            }
            MapPoint covered = null;
            MapPoint other = null;
            for (int j = 0; j < this.tiles.length; j++) {
                MapPoint tile = this.tiles[j];
                if (tile == free || !this.onBoard(tile)) {
                    continue;
                }
                if (tile.type == free.type) {
                    if (tile.isSelectable()) {
                        covered = null;
                        break;
                    }
                    covered = tile;
                } else if (other == null && tile.isSelectable() && tile.type <= TARGET) {
                    other = tile;
                }
            }
            if (covered != null && other != null) {
                this.clearHint();
                covered.type = other.type;
                other.type = free.type;
                free.hinted = true;
                other.hinted = true;
                return;
            }
        }
    }

    /** Takes the tile off the board for an effect: counted for the collect target, not drawn. */
    private final void removeAt(MapPoint tile) {
        this.takeOff(tile);
        tile.setState(MapPoint.GONE);
        this.screen.onTileRemoved(tile);
    }

    private final void takeOff(MapPoint tile) {
        if (this.onBoard(tile)) {
            this.cells[tile.depth][tile.column][tile.row] = -1;
        }
        tile.free = false;
        tile.marked = false;
        tile.hinted = false;
    }

    private final boolean onBoard(MapPoint tile) {
        return tile.index >= 0 && tile.depth < this.cells.length && this.cells[tile.depth][tile.column][tile.row] == tile.index;
    }

    private final void clearHint() {
        for (int i = this.tiles.length - 1; i >= 0; i--) {
            this.tiles[i].hinted = false;
        }
    }

    /**
     * The types of the tiles on the board. With a shape given, their cells are set in it too.
     */
    private final int[] collectTypes(byte[][][] shape) {
        this.deselect();
        this.updateTiles();
        int[] types = new int[this.tilesLeft];
        int n = 0;
        for (int i = 0; i < this.tiles.length; i++) {
            MapPoint tile = this.tiles[i];
            if (this.onBoard(tile)) {
                types[n++] = tile.type;
                if (shape != null) {
                    shape[tile.depth][tile.column][tile.row] = 1;
                }
            }
        }
        return types;
    }

    /**
     * Two tiles on the board of one type below limit, both free if asked, from a random starting
     * tile; or null.
     */
    private final MapPoint[] randomPair(int limit, boolean free) {
        int n = this.tiles.length;
        int start = n > 0 ? rnd(n) : 0;
        for (int k = 0; k < n; k++) {
            MapPoint a = this.tiles[(start + k) % n];
            if (a.type < limit && this.onBoard(a) && (a.free || !free)) {
                for (int j = 0; j < n; j++) {
                    MapPoint b = this.tiles[j];
                    if (b != a && b.type == a.type && this.onBoard(b) && (b.free || !free)) {
                        return new MapPoint[] { a, b };
                    }
                }
            }
        }
        return null;
    }

    /**
     * Makes one tile for each non-zero cell, indexed in drawing order (layer, row, column), and
     * deals the types to them.
     */
    private final void setTiles(byte[][][] layout, int[] types, int state) {
        int layers = layout.length;
        int cols = layout[0].length;
        int rows = layout[0][0].length;
        this.cells = new short[layers][cols][rows];
        int count = 0;
        for (int l = 0; l < layers; l++) {
            for (int c = 0; c < cols; c++) {
                for (int r = 0; r < rows; r++) {
                    this.cells[l][c][r] = -1;
                    if (layout[l][c][r] != 0) {
                        count++;
                    }
                }
            }
        }
        this.tiles = new MapPoint[count];
        int n = 0;
        for (int l = 0; l < layers; l++) {
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    if (layout[l][c][r] != 0) {
                        MapPoint tile = new MapPoint();
                        tile.index = (short)n;
                        tile.depth = l;
                        tile.column = c;
                        tile.row = r;
                        tile.homeX = this.screen.offsetX + c * 11 - PlayScreen.layerOffset * l;
                        tile.homeY = this.screen.offsetY + r * 13 - PlayScreen.layerOffset * l;
                        tile.moveTo(tile.homeX, tile.homeY);
                        tile.setTarget(tile.homeX, tile.homeY);
                        tile.setState(state);
                        this.cells[l][c][r] = (short)n;
                        this.tiles[n++] = tile;
                    }
                }
            }
        }
        this.picked = -1;
        this.pending = null;
        this.locked = false;
        this.deal(types);
        this.updateTiles();
    }

    /**
     * Deals the types in pairs so the board can be cleared: it plays the game backwards, giving
     * each pair two tiles that are free once the pairs dealt before are gone. After 30 failed
     * tries the pairs go to random tiles.
     */
    private final void deal(int[] types) {
        int[] count = new int[115];
        for (int i = 0; i < types.length; i++) {
            count[types[i]]++;
        }
        int[] pairs = new int[this.tiles.length >> 1];
        int n = 0;
        int odd = -1;
        for (int t = 0; t < count.length; t++) {
            for (int k = count[t] >> 1; k > 0; k--) {
                pairs[n++] = t;
            }
            if ((count[t] & 1) != 0) {
                // an odd type goes with the next odd one
                if (odd < 0) {
                    odd = t;
                } else {
                    pairs[n++] = odd;
                    odd = -1;
                }
            }
        }
        MapPoint[] list = this.tiles;
        MapPoint[] free = new MapPoint[list.length];
        for (int attempt = 0; attempt < 30; attempt++) {
            shuffle(pairs);
            short[][][] grid = new short[this.cells.length][this.cells[0].length][];
            for (int l = 0; l < grid.length; l++) {
                for (int c = 0; c < grid[l].length; c++) {
                    grid[l][c] = new short[this.cells[l][c].length];
                    System.arraycopy(this.cells[l][c], 0, grid[l][c], 0, grid[l][c].length);
                }
            }
            boolean dealt = true;
            for (int k = 0; k < pairs.length && dealt; k++) {
                int f = 0;
                for (int i = 0; i < list.length; i++) {
                    MapPoint tile = list[i];
                    if (grid[tile.depth][tile.column][tile.row] >= 0 && isFree(grid, tile.depth, tile.column, tile.row)) {
                        free[f++] = tile;
                    }
                }
                if (f < 2) {
                    dealt = false;
                    break;
                }
                int a = rnd(f);
                int b = rnd(f - 1);
                if (b >= a) {
                    b++;
                }
                free[a].type = pairs[k];
                free[b].type = pairs[k];
                grid[free[a].depth][free[a].column][free[a].row] = -1;
                grid[free[b].depth][free[b].column][free[b].row] = -1;
            }
            if (dealt) {
                return;
            }
        }
        int[] order = new int[list.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        shuffle(order);
        for (int k = 0; k < pairs.length; k++) {
            list[order[k << 1]].type = pairs[k];
            list[order[(k << 1) + 1]].type = pairs[k];
        }
    }

    /** No tile on the next layer overlaps it, and no tile lies beside it on the left or on the right. */
    private static final boolean isFree(short[][][] grid, int layer, int column, int row) {
        int cols = grid[0].length;
        int rows = grid[0][0].length;
        boolean left = false;
        boolean right = false;
        for (int r = Math.max(0, row - 1); r <= Math.min(rows - 1, row + 1); r++) {
            if (layer + 1 < grid.length) {
                for (int c = Math.max(0, column - 1); c <= Math.min(cols - 1, column + 1); c++) {
                    if (grid[layer + 1][c][r] >= 0) {
                        return false;
                    }
                }
            }
            left |= column >= 2 && grid[layer][column - 2][r] >= 0;
            right |= column + 2 < cols && grid[layer][column + 2][r] >= 0;
        }
        return !left || !right;
    }

    /** The suit killers' groups: 0 dots, 1 bamboo, 2 characters, 3 winds and dragons, 4 flowers and seasons; others by type. */
    private static final int suitOf(int type) {
        if (type < 27) {
            return type / 9;
        }
        if (type < 34) {
            return 3;
        }
        return type < FACES ? 4 : type;
    }

    private static final int rnd(int n) {
        return Math.abs(random.nextInt() % n);
    }

    private static final void shuffle(int[] values) {
        for (int i = values.length - 1; i > 0; i--) {
            int j = rnd(i + 1);
            int t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
    }
}
