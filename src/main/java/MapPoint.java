import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One tile of the board. It is also the actor that StageScene moves and the point that
 * PointSelector selects. A tile covers 2 by 2 cells of 11 by 13 pixels and is drawn 26 by 30
 * pixels from its top-left corner; (column, row, depth) is the cell of its top-left quarter.
 */
public final class MapPoint {
    public static final int WIDTH = 26;
    public static final int HEIGHT = 30;
    /** Taken off the board and no longer drawn. */
    public static final int GONE = 0;
    /** On the board but not shown yet; reset() reveals it. */
    public static final int HIDDEN = 1;
    public static final int APPEAR = 2;
    public static final int VANISH = 3;
    /** Picked as the first tile of a pair; PlayScreen.drawCursor tests for 4. */
    public static final int PICKED = 4;
    public static final int SPARKLE = 5;
    /** Resting in place; StageScene sets 6 when an actor arrives. */
    public static final int REST = 6;
    /** Frames of the appear, vanish and sparkle animations. */
    private static final int FRAMES = 6;

    public short index = -1;
    public int type;
    public int column;
    public int row;
    public int depth;
    /** Current position, moved by the animations. */
    public int x;
    public int y;
    /** Where the tile was last drawn. */
    public int drawX;
    public int drawY;
    /** Its place on the board: the cell shifted by PlayScreen.layerOffset per layer. */
    public int homeX;
    public int homeY;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int dx;
    public int dy;
    public int delay;
    public int[][] path;
    public int pathIndex;
    public boolean arrived;
    public boolean visible;
    /** Locked for a while: it cannot be picked. */
    public boolean marked;
    /** Shown as a hint. */
    boolean hinted;
    /** No tile lies on it and one side is open; kept by PointMap.updateTiles. */
    boolean free;
    private int state = GONE;
    private int frame;

    /** Still on the board or still animating off it. */
    public final boolean isActive() {
        return this.state != GONE;
    }

    public final boolean isSelectable() {
        return this.free && this.visible && !this.marked && (this.state == REST || this.state == PICKED || this.state == SPARKLE);
    }

    /** True while it appears or vanishes. */
    public final boolean isMoving() {
        return this.state == APPEAR || this.state == VANISH;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int state) {
        this.state = state;
        this.frame = 0;
        this.visible = state != GONE && state != HIDDEN;
    }

    /** Direction 0 plays the tile out (it vanishes), any other plays it in. */
    public final void setDirection(int direction) {
        this.setState(direction == 0 ? VANISH : APPEAR);
    }

    /** Starts a move: the current and the start position become (x, y). */
    public final void moveTo(int x, int y) {
        this.startX = x;
        this.startY = y;
        this.x = x;
        this.y = y;
        this.arrived = false;
    }

    /** Sets where the current move ends. The board place, homeX and homeY, stays. */
    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Takes over the place and position of the tile p, not its type or state. */
    public final void copyFrom(MapPoint p) {
        this.column = p.column;
        this.row = p.row;
        this.depth = p.depth;
        this.x = p.x;
        this.y = p.y;
        this.homeX = p.homeX;
        this.homeY = p.homeY;
        this.startX = p.startX;
        this.startY = p.startY;
        this.targetX = p.targetX;
        this.targetY = p.targetY;
    }

    /** Readies the tile for a move of its own: shown at rest, not arrived. */
    public final void init() {
        this.setState(REST);
        this.arrived = false;
    }

    /** Plays the tile in again from its first frame. */
    public final void reset() {
        this.setState(APPEAR);
    }

    /** Advances the appear, vanish or sparkle animation by one frame. */
    public final void animate() {
        if ((this.state == APPEAR || this.state == VANISH || this.state == SPARKLE) && ++this.frame >= FRAMES) {
            this.setState(this.state == VANISH ? GONE : REST);
        }
    }

    public final void sparkle() {
        if (this.state == REST) {
            this.setState(SPARKLE);
        }
    }

    public final void draw(Graphics g) {
        if (this.visible) {
            this.drawAt(g, this.x, this.y);
        }
    }

    /**
     * A tile face cut from the 26x30 sheet: frame type for 0 to 42, 43 + (type - 101) for the
     * special tiles, as many frames to a row as the sheet is wide, then a 1 px outline. Without
     * the sheet the face is a plain rectangle.
     */
    static void drawFace(Graphics g, Image image, int type, int x, int y) {
        int frame = type > 100 ? 43 + type - 101 : type;
        int perRow = image == null ? 0 : image.getWidth() / WIDTH;
        if (perRow > 0 && frame >= 0 && (frame / perRow + 1) * HEIGHT <= image.getHeight()) {
            g.drawRegion(image, frame % perRow * WIDTH, frame / perRow * HEIGHT, WIDTH, HEIGHT, 0, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xF0E8D0);
            g.fillRect(x, y, WIDTH, HEIGHT);
        }
        g.setColor(0x604020);
        g.drawRect(x, y, WIDTH - 1, HEIGHT - 1);
    }

    /**
     * The face comes from PlayScreen.tilesImage through drawFace. Appearing and vanishing tiles
     * blink.
     */
    public final void drawAt(Graphics g, int x, int y) {
        this.drawX = x;
        this.drawY = y;
        if ((this.state == APPEAR || this.state == VANISH) && (this.frame & 1) != 0) {
            return;
        }
        drawFace(g, PlayScreen.tilesImage, this.type, x, y);
        if (this.marked) {
            g.setColor(0x404040);
            g.drawLine(x + 2, y + 2, x + WIDTH - 3, y + HEIGHT - 3);
            g.drawLine(x + WIDTH - 3, y + 2, x + 2, y + HEIGHT - 3);
        }
        if (this.state == PICKED || this.hinted) {
            g.setColor(this.state == PICKED ? 0xFFD000 : 0x00C000);
            g.drawRect(x + 1, y + 1, WIDTH - 3, HEIGHT - 3);
            g.drawRect(x + 2, y + 2, WIDTH - 5, HEIGHT - 5);
        } else if (this.state == SPARKLE) {
            g.setColor(0xFFFFFF);
            g.drawRect(x + this.frame * 2, y + this.frame * 2, WIDTH - 1 - this.frame * 4, HEIGHT - 1 - this.frame * 4);
        }
    }

    /**
     * The y of the row when the board is lifted by lift pixels. StageScene counts lift up until
     * row 20 is out of sight above the screen.
     */
    public static final int slideOffset(int row, int lift) {
        return PlayScreen.instance.offsetY + row * 13 - lift;
    }
}
