/**
 * Moves a selection cursor over the board's points with eight direction keys, keeping its state in
 * the shared PlayScreen. moveCursor first reads back PlayScreen's selected index and cursor
 * position. For up and down, it walks rows from the current point and takes the first row whose
 * topmost active point is selectable, in the same column or one beside it. Other directions, and
 * vertical moves that find nothing, go to PlayScreen.findNearestTile. syncPoint writes the chosen
 * index to PlayScreen and moves the cursor to that point's home position.
 */
public final class PointSelector implements GameCallbacks {
    private PlayScreen state = PlayScreen.instance;
    private PointMap map;
    private int cursorX;
    private int cursorY;
    private short pointIndex;

    PointSelector(MapPoint point) {
        this.map = this.state.board;
        this.pointIndex = point.index;
        this.syncPoint();
    }

    /**
     * Each key mask gives one direction, 0 to 7; only the first held one counts. Clearing the keys
     * makes each press move one step. Direction 0 searches rows above, 1 rows below.
     */
    protected final void moveCursor() {
        int direction = -1;
        if (Engine.isKeyHeld(1)) {
            direction = 0;
            Engine.clearKeys();
        } else if (Engine.isKeyHeld(2)) {
            direction = 1;
            Engine.clearKeys();
        } else if (Engine.isKeyHeld(4)) {
            direction = 2;
            Engine.clearKeys();
        } else if (Engine.isKeyHeld(8)) {
            direction = 3;
            Engine.clearKeys();
        } else if (Engine.isKeyHeld(32768)) {
            direction = 4;
            Engine.clearKeys();
        } else if (Engine.isKeyHeld(65536)) {
            direction = 5;
            Engine.clearKeys();
        } else if (Engine.isKeyHeld(131072)) {
            direction = 6;
            Engine.clearKeys();
        } else if (Engine.isKeyHeld(262144)) {
            direction = 7;
            Engine.clearKeys();
        }

        // Takes PlayScreen's current selection and cursor, so the local copies never lag behind
        // it.
        this.pointIndex = this.state.selectedTile;
        this.cursorX = this.state.cursorX;
        this.cursorY = this.state.cursorY;
        if (direction >= 0) {
            int column;
            int row;
            // With nothing selected, the cell comes from the cursor's pixel offset on an 11 by 13
            // grid: an x offset of 35 gives column 3.
            if (this.pointIndex < 0) {
                column = (this.cursorX - this.state.offsetX) / 11;
                row = (this.cursorY - this.state.offsetY) / 13;
            } else {
                MapPoint current;
                column = (current = this.map.getTiles()[this.pointIndex]).column;
                row = current.row;
            }

            short target = -1;
            if (direction == 0 || direction == 1) {
                // walk row by row, trying the same column first and then its neighbours
                int[] offsets = {0, -1, 1};
                int searchRow = row;
                // Stops at the first hit, or when the search passes the top or bottom row.
                while (target < 0) {
                    if (direction == 0) {
                        if (--searchRow < 0) {
                            break;
                        }
                    } else if (++searchRow >= this.state.rows) {
                        break;
                    }

                    for (int k = 0; k < offsets.length && target < 0; k++) {
                        int searchColumn = column + offsets[k];
                        short top = -1;
                        // topmost active point on this cell
                        for (int layer = this.state.layers - 1; layer >= 0; layer--) {
                            short candidate;
                            // The bounds check covers the side columns, which can fall off the
                            // board.
                            if (this.state.isInBounds(searchColumn, searchRow, layer)
                                    && (candidate = this.map.cells[layer][searchColumn][searchRow]) >= 0
                                    && this.map.getTiles()[candidate].isActive()) {
                                top = candidate;
                                break;
                            }
                        }

                        if (top >= 0 && PointMap.getTile(top).isSelectable()) {
                            target = top;
                        }
                    }
                }
            }

            // Directions 2 to 7 always end up here, and so do up or down moves with no hit.
            if (target < 0) {
                target = this.findPoint(direction, column, row);
            }

            // When no point is found the selection stays put, but syncPoint still runs to resync
            // the cursor.
            if (target >= 0) {
                this.pointIndex = target;
            }

            this.syncPoint();
        }
    }

    /**
     * When getTile gives nothing for the index, only selectedTile is written and the cursor keeps
     * its place.
     */
    private final void syncPoint() {
        this.state.selectedTile = this.pointIndex;
        MapPoint point;
        if ((point = PointMap.getTile(this.pointIndex)) == null) {
            System.out.println("Erro: pointIndex = -1");
        } else {
            this.cursorX = point.homeX;
            this.cursorY = point.homeY;
            this.state.cursorX = this.cursorX;
            this.state.cursorY = this.cursorY;
        }
    }

    /**
     * Hands the search to PlayScreen's own nearest-tile lookup.
     */
    private final short findPoint(int direction, int column, int row) {
        return this.state.findNearestTile(direction, column, row);
    }
}
