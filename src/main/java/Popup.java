import javax.microedition.lcdui.Graphics;

/**
 * The box PlayScreen shows in state 8, when hints are on, to explain the special tile the board
 * is about to set off: the tile, its name and its hint message in a frame over the board. It is
 * done after SHOW_MILLIS.
 */
public final class Popup {
    private static final int SHOW_MILLIS = 3000;
    private final long shownAt;
    private final MapPoint tile;
    private final String title;
    private final String[] lines;

    public Popup() {
        this.shownAt = System.currentTimeMillis();
        int type = PlayScreen.instance.board.specialType;
        this.tile = PointMap.createTile(type);
        this.title = GameText.tileNames[type - 100];
        this.lines = MenuPainter.getFont(2).splitLines(PlayScreen.getHintMessage(type), GameText.dialogWidth - 10);
    }

    public final boolean isDone() {
        return System.currentTimeMillis() - this.shownAt >= SHOW_MILLIS;
    }

    /**
     * The frame is centred on the screen and sized to the tile, the title and the wrapped message.
     */
    public final void draw(Graphics g) {
        TextFont font = MenuPainter.getFont(2);
        int lineHeight = font.getHeight() + 2;
        int height = 5 + MapPoint.HEIGHT + 4 + lineHeight * (this.lines.length + 1) + 5;
        int y = Engine.screenHeight - height >> 1;
        PlayScreen.drawFrame(g, GameText.dialogX, y, GameText.dialogWidth, height);
        Engine.setFullClip(g);
        this.tile.drawAt(g, Engine.screenWidth - MapPoint.WIDTH >> 1, y + 5);
        Engine.setFullClip(g);
        int lineY = y + 5 + MapPoint.HEIGHT + 4;
        font.drawHighlighted(g, this.title, lineY);
        for (int i = 0; i < this.lines.length; i++) {
            lineY += lineHeight;
            font.drawText(g, this.lines[i], lineY);
        }
    }
}
