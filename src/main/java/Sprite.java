import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation of equally sized frames, made by SpriteStore from one row of its data file. Each
 * frame shows for a number of update() calls; at the end a looping sprite starts again and any
 * other stays on its last frame and reports isFinished.
 */
public final class Sprite {

    /**
     * The lcdui transform for each of this class's transforms: bit 0 mirrors left-right and bit 1
     * flips up-down.
     */
    private static final int[] TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };

    /** Store id this sprite was made for. */
    final int id;

    /**
     * The data file's row: 0 and 1 the frame's top-left relative to the drawing point, 2 and 3 the
     * frame width and height, 4 the frame count, 5 the updates per frame, 6 looping (1) or not.
     */
    private final short[] data;

    /** One image per frame; null until the store has loaded them. */
    Image[] frames;

    private int frame;
    private int ticks;
    private boolean looping;
    private boolean finished;
    private boolean visible = true;

    Sprite(int id, short[] data) {
        this.id = id;
        this.data = data;
        this.looping = data[6] != 0;
    }

    /**
     * Steps the animation by one update; a frame changes after data[5] updates.
     */
    public final void update() {
        if (finished) {
            return;
        }
        if (++ticks < data[5]) {
            return;
        }
        ticks = 0;
        if (frame + 1 < data[4]) {
            frame++;
        }
        else if (looping) {
            frame = 0;
        }
        else {
            finished = true;
        }
    }

    /**
     * True once a sprite that does not loop has shown its last frame for its full time.
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * Updates one pass through all frames takes.
     */
    public final int getDuration() {
        return data[4] * data[5];
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
        if (looping) {
            finished = false;
        }
    }

    /**
     * Shows the frame from its start, so a finished sprite plays again.
     */
    public final void setFrame(int frame) {
        this.frame = frame;
        ticks = 0;
        finished = false;
    }

    public final int getFrame() {
        return frame;
    }

    public final int getFrameCount() {
        return data[4];
    }

    public final short[] getFrameData() {
        return data;
    }

    public final int getWidth() {
        return data[2];
    }

    public final int getHeight() {
        return data[3];
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void draw(Graphics g, int x, int y) {
        draw(g, x, y, 0);
    }

    /**
     * Draws the current frame with its anchor point at x, y inside the current clip. A mirrored or
     * flipped frame turns about the anchor point, so it lies on the other side of x or y.
     */
    public final void draw(Graphics g, int x, int y, int transform) {
        if (!visible || frames == null || frames[frame] == null) {
            return;
        }
        int width = data[2];
        int height = data[3];
        int left = (transform & 1) == 0 ? x + data[0] : x - data[0] - width;
        int top = (transform & 2) == 0 ? y + data[1] : y - data[1] - height;
        g.drawRegion(frames[frame], 0, 0, width, height, TRANSFORMS[transform & 3], left, top,
                Graphics.TOP | Graphics.LEFT);
    }
}
