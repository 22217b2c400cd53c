import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One page of the tutorials (MainController screens 50 and 51): a small board from the shared
 * page data, drawn like the play board, with the page's text wrapped to the screen below it. Tile
 * pages also mark the tile they explain. After reset the tiles are laid down one by one, then
 * the marked tile blinks.
 */
public final class HelpPage {
    /** The tile sheet the board draws from (PlayScreen.tilesImage's file), 26x30 frames. */
    public static Image sharedImage;
    /**
     * Every page's board, [page][layer][column][row]: the type of the tile whose top-left
     * quarter is that cell, or -1. Filled by preload from /data/help.dat.
     */
    public static byte[][][][] sharedData;
    /** Cells are a quarter tile, as on the play board; a tile is drawn 26x30. */
    private static final int CELL_WIDTH = 11;
    private static final int CELL_HEIGHT = 13;
    private static final int TILE_WIDTH = 26;
    private static final int TILE_HEIGHT = 30;
    /** The height of the menu header, and of the soft key bar. */
    private static final int HEADER = 30;
    /** Between the picture and the text. */
    private static final int GAP = 10;
    private final int page;
    private final String[] lines;
    /** The tile to mark, counted in the page's layer, row, column order; -1 marks none. */
    private int hotspot = -1;
    private int ticks;

    public HelpPage(int page, String text) {
        this.page = page;
        this.lines = MenuPainter.getFont(2).splitLines(text, GameText.dialogWidth);
    }

    public final void setHotspot(int hotspot) {
        this.hotspot = hotspot;
    }

    public final void update() {
        ++this.ticks;
    }

    public final void reset() {
        this.ticks = 0;
    }

    /**
     * The board is centred across the screen, each layer drawn layerOffset px up and left of the
     * one below, with the text under it.
     */
    public final void paint(Graphics g) {
        Engine.setFullClip(g);
        byte[][][] board = HelpPage.sharedData[this.page];
        int layerOffset = PlayScreen.layerOffset;
        TextFont font = MenuPainter.getFont(2);
        int lineHeight = font.getHeight() + 2;
        int pictureHeight = board.length * layerOffset + board[0][0].length * CELL_HEIGHT + (TILE_HEIGHT - 2 * CELL_HEIGHT);
        // the picture and the text below it are centred between the header and the soft keys
        int blockTop = HEADER + (Engine.screenHeight - 2 * HEADER - pictureHeight - GAP - this.lines.length * lineHeight >> 1);
        int left = Engine.screenWidth - board[0].length * CELL_WIDTH >> 1;
        int top = Math.max(blockTop, HEADER) + board.length * layerOffset;
        // one tile is laid every second tick
        int laid = this.ticks >> 1;
        int index = 0;
        int markX = 0;
        int markY = 0;
        // layer by layer, row by row, as the play board orders and draws its tiles
        for (int layer = 0; layer < board.length; ++layer) {
            for (int row = 0; row < board[layer][0].length; ++row) {
                for (int column = 0; column < board[layer].length; ++column) {
                    int type = board[layer][column][row];
                    if (type < 0) {
                        continue;
                    }
                    int x = left + column * CELL_WIDTH - layerOffset * layer;
                    int y = top + row * CELL_HEIGHT - layerOffset * layer;
                    if (index < laid) {
                        MapPoint.drawFace(g, HelpPage.sharedImage, type, x, y);
                    }
                    if (index == this.hotspot) {
                        markX = x;
                        markY = y;
                    }
                    ++index;
                }
            }
        }
        // the mark blinks, four ticks on and four off, once every tile is down
        if (this.hotspot >= 0 && this.hotspot < index && laid >= index && (this.ticks & 4) == 0) {
            g.setColor(0xFFFF00);
            g.drawRect(markX - 2, markY - 2, TILE_WIDTH + 3, TILE_HEIGHT + 3);
            g.drawRect(markX - 1, markY - 1, TILE_WIDTH + 1, TILE_HEIGHT + 1);
        }
        int lineY = top + board[0][0].length * CELL_HEIGHT + (TILE_HEIGHT - 2 * CELL_HEIGHT) + GAP;
        for (int i = 0; i < this.lines.length; ++i) {
            font.drawText(g, this.lines[i], lineY);
            lineY += lineHeight;
        }
    }

    /**
     * Loading step `stage` (0 to 24, one per frame of MainController's screen 49): stage 0 loads
     * the tile sheet and sizes sharedData from the page count, and each stage then reads its own
     * page. Stages past the last page load nothing. /data/help.dat holds a page count byte, then
     * per page a layers, a columns and a rows byte and the cell bytes, layer, then column, then
     * row, as PlayScreen.loadLayoutFile reads one board.
     */
    public static void preload(int stage) {
        if (stage == 0) {
            HelpPage.sharedImage = Engine.loadImage("/tiles_front_end.png");
        }
        else if (stage >= HelpPage.sharedData.length) {
            return;
        }
        DataInputStream in = Engine.openDataStream("/help.dat");
        try {
            int count = in.readByte();
            if (stage == 0) {
                HelpPage.sharedData = new byte[count][][][];
            }
            // skip the pages before this one
            for (int i = 0; i < stage; ++i) {
                in.skipBytes(in.readByte() * in.readByte() * in.readByte());
            }
            byte[][][] board = new byte[in.readByte()][in.readByte()][in.readByte()];
            for (int layer = 0; layer < board.length; ++layer) {
                for (int column = 0; column < board[layer].length; ++column) {
                    in.readFully(board[layer][column]);
                }
            }
            HelpPage.sharedData[stage] = board;
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
