/*
 * Runs the end-of-round stats screen through four states. In state 0 each stat row counts up from
 * 0, one row after another. In state 1 a label slides in from the right on rows marked in
 * levelsDone. In state 2 the label holds at the end of its row. In state 3 the screen ends, which
 * in timed mode waits for a SlideLabel animation. update drives states 0 to 2 and reports finished
 * in state 3. paint draws the rows and also moves the state during the slide, and it alone sets
 * finished. begin lets the select key skip straight to the end of the counting.
 */
import javax.microedition.lcdui.Graphics;

public final class PathAnimator implements GameCallbacks {
    private int state = 0;
    /**
     * The PlayScreen instance present when this object is built.
     */
    private PlayScreen model = PlayScreen.instance;
    /**
     * Stat ids, one row each, chosen by game mode in init.
     */
    private int[] indices;
    /**
     * Per row, whether that stat's levelsDone entry is set; null when none is, meaning no label
     * slides.
     */
    private boolean[] flags;
    private Animation[] nodes;
    /**
     * Counts update calls made in state 1, which sets the label's position.
     */
    private int elapsed = 0;
    /**
     * How many update calls the label holds at its row end; once it drops to 0 or below, no
     * further hold happens.
     */
    private int frames = 10;
    private boolean finished = false;

    PathAnimator() {
        this.init();
    }

    private final void init() {
        if (PlayScreen.isEndlessMode()) {
            this.indices = GameCallbacks.endlessStatIds;
        } else if (PlayScreen.isTimedMode()) {
            this.indices = GameCallbacks.timedStatIds;
        } else {
            this.indices = GameCallbacks.modeStatIds[PlayScreen.modeVariant];
        }

        this.flags = null;
        if (this.model.levelsDone != null) {
            int[] ids = this.indices;
            boolean[] levelsDone = this.model.levelsDone;
            boolean[] marked = new boolean[ids.length];

            for (int i = 0; i < ids.length; i++) {
                if (levelsDone[ids[i]]) {
                    marked[i] = true;
                }
            }

            this.flags = marked;
            boolean anyMarked = false;

            for (int i = 0; i < this.flags.length; i++) {
                if (this.flags[i]) {
                    anyMarked = true;
                    break;
                }
            }

            // With nothing marked, state 1 passes straight to state 3 on the next update.
            if (!anyMarked) {
                this.flags = null;
            }
        }

        SlideLabel.instance.reset();
        int[] ids = this.indices;
        this.nodes = new Animation[ids.length];

        for (int i = 0; i < this.nodes.length; i++) {
            int value;
            // A value of -1 leaves the node null, and paint then passes -1 to drawStatRow.
            if ((value = this.model.getStatValue(ids[i])) != -1) {
                this.nodes[i] = new Animation(0, value);
            }
        }
    }

    final boolean update() {
        switch (this.state) {
            case 0:
                boolean allDone = true;

                // The loop stops at the first unfinished node, so later rows are not stepped until
                // earlier ones finish, and the counts run one row after another.
                for (int i = 0; i < this.nodes.length; i++) {
                    if (this.nodes[i] != null) {
                        this.nodes[i].step();
                        if (!this.nodes[i].isDone()) {
                            allDone = false;
                            break;
                        }
                    }
                }

                if (allDone) {
                    this.state = 1;
                }

                // the select key skips the counting animation
                if (Engine.isActionPressed()) {
                    for (int i = 0; i < this.nodes.length; i++) {
                        if (this.nodes[i] != null) {
                            this.nodes[i].finish();
                        }
                    }

                    this.state = 1;
                    Engine.clearKeys();
                }
                break;
            case 1:
                this.elapsed++;
                // With no label to slide, the end sound plays here; otherwise paint plays it once
                // the label leaves the screen.
                if (this.flags == null) {
                    this.state = 3;
                    if (PlayScreen.isTimedMode()) {
                        if (this.model.goalReached) {
                            PlayScreen.playSfx(Engine.SOUND_STAGE_CLEAR);
                        } else {
                            PlayScreen.playSfx(Engine.SOUND_GAME_OVER);
                        }
                    }
                }
                break;
            case 2:
                // Post-decrement: from 10 this returns to state 1 on the twelfth call, leaving
                // frames at -2, so the label never holds again.
                if (this.frames-- < 0) {
                    this.state = 1;
                }
                break;
            case 3:
                // Stays false until paint sets finished in state 3.
                return this.finished;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns true only when it skips the counting in state 0; a state-0 call without the select
     * key falls through to the default and returns false.
     */
    final boolean begin() {
        switch (this.state) {
            case 0:
                if (Engine.isActionPressed()) {
                    for (int i = 0; i < this.nodes.length; i++) {
                        if (this.nodes[i] != null) {
                            this.nodes[i].finish();
                        }
                    }

                    this.state = 1;
                    Engine.clearKeys();
                    return true;
                }
            default:
                return false;
        }
    }

    public final void paint(Graphics g) {
        int rowHeight = MenuPainter.getFont(2).getHeight();
        int[] ids;
        int count = (ids = this.indices).length;
        // Centres all rows vertically; shift binds looser than -, so this is (a - b) >> 1.
        int top = Engine.screenHeight - rowHeight * count >> 1;

        for (int i = 0; i < count; i++) {
            int rowY = top + i * rowHeight;
            int value = -1;
            if (this.nodes[i] != null) {
                value = this.nodes[i].getValue();
            }

            // The returned value is used as the x where the row's drawing ends, which is where the
            // label stops.
            int rowEnd = this.model.drawStatRow(g, ids[i], value, rowY);
            if (this.flags != null && this.flags[i]) {
                // the label slides in from the right edge and stops at the end of its row
                int labelX = Engine.screenWidth - (this.elapsed * this.elapsed << 1);
                int labelY = rowY;
                int labelSize = MenuPainter.getFont(2).stringWidth(GameText.allStrings[13]);
                if (this.state == 1) {
                    // After its hold, the label keeps moving left. Once it has passed the left
                    // edge the slide ends, the flags are cleared and the end sound plays in timed
                    // mode.
                    if (labelX + labelSize < 0) {
                        this.state = 3;
                        this.flags = null;
                        if (PlayScreen.isTimedMode()) {
                            if (this.model.goalReached) {
                                PlayScreen.playSfx(Engine.SOUND_STAGE_CLEAR);
                            } else {
                                PlayScreen.playSfx(Engine.SOUND_GAME_OVER);
                            }
                        }
                    } else if (labelX < rowEnd && this.frames > 0) {
                        labelX = rowEnd;
                        this.state = 2;
                    }
                } else {
                    // In states 0 and 3 no label is drawn.
                    if (this.state != 2) {
                        continue;
                    }
                    labelX = rowEnd;
                }

                PlayScreen.drawTiledBar(g, labelX, labelY, labelSize, labelSize, PlayScreen.sprites[61], PlayScreen.sprites[62]);
                MenuPainter.getFont(2).drawCentered(g, GameText.allStrings[13], labelX + (labelSize >> 1), labelY + (PlayScreen.sprites[62].getHeight() >> 1));
            }
        }

        // In timed mode, finished takes drawSlide's result on each paint until the slide reports
        // done; other modes finish at once.
        if (this.state == 3 && !this.finished) {
            if (PlayScreen.isTimedMode()) {
                this.finished = SlideLabel.instance.drawSlide(g, this.model.menuTitle, this.model.menuIcon);
                return;
            }
            this.finished = true;
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }
}
