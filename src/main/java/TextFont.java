import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A device font in a colour, with a dark outline, as one row of /data/fonts.txt gives it. Text is
 * always drawn with the whole screen as the clip.
 */
public final class TextFont {

    private Font font = Font.getDefaultFont();
    private int color = 0xFFFFFF;
    private int highlightColor = 0xFFFF00;
    private int outlineColor = 0x000000;

    /**
     * Takes the row named name from /data/fonts.txt: name, size (small, medium, large), style
     * (plain, bold, italic), then text, highlight and outline colours in hex.
     */
    public final void load(String name) {
        Vector table = SpriteStore.readTable("/fonts.txt");
        for (int i = 0; i < table.size(); i++) {
            String[] row = (String[]) table.elementAt(i);
            if (row[0].equals(name)) {
                int size = row[1].equals("small") ? Font.SIZE_SMALL
                        : row[1].equals("large") ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
                int style = row[2].equals("bold") ? Font.STYLE_BOLD
                        : row[2].equals("italic") ? Font.STYLE_ITALIC : Font.STYLE_PLAIN;
                font = Font.getFont(Font.FACE_SYSTEM, style, size);
                color = Integer.parseInt(row[3], 16);
                highlightColor = Integer.parseInt(row[4], 16);
                outlineColor = Integer.parseInt(row[5], 16);
                return;
            }
        }
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Left and top at x, y.
     */
    public final void drawString(Graphics g, String s, int x, int y) {
        paint(g, s, x, y, color);
    }

    /**
     * Centred across the screen, top at y.
     */
    public final void drawText(Graphics g, String s, int y) {
        paint(g, s, Engine.screenWidth - font.stringWidth(s) >> 1, y, color);
    }

    /**
     * As drawText, in the highlight colour.
     */
    public final void drawHighlighted(Graphics g, String s, int y) {
        paint(g, s, Engine.screenWidth - font.stringWidth(s) >> 1, y, highlightColor);
    }

    /**
     * Centred across the screen with y the middle of the line.
     */
    public final void drawCentered(Graphics g, String s, int y) {
        drawCentered(g, s, Engine.screenWidth >> 1, y);
    }

    /**
     * Centred on the point x, y.
     */
    public final void drawCentered(Graphics g, String s, int x, int y) {
        paint(g, s, x - (font.stringWidth(s) >> 1), y - (font.getHeight() >> 1), color);
    }

    /**
     * s wrapped to the screen width less 10 pixels each side, every line centred, the first line's
     * top at y.
     */
    public final void drawTextBlock(Graphics g, String s, int y) {
        String[] lines = splitLines(s, Engine.screenWidth - 20);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], y + i * font.getHeight());
        }
    }

    /**
     * Breaks text at each '\n' and wherever a line would be wider than width: after the last of
     * TextPager's break characters that fits, or inside a word that has none. Spaces at the ends of
     * wrapped lines are dropped.
     */
    public final String[] splitLines(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int lineStart = start;
            int breakAt = -1;
            for (int i = lineStart; i < end; i++) {
                if (i > lineStart && font.substringWidth(text, lineStart, i + 1 - lineStart) > width) {
                    int cut = breakAt > lineStart ? breakAt : i;
                    lines.addElement(trimEnd(text.substring(lineStart, cut)));
                    lineStart = cut;
                    while (lineStart < end && text.charAt(lineStart) == ' ') {
                        lineStart++;
                    }
                    i = lineStart - 1;
                    breakAt = -1;
                }
                else if (isBreak(text.charAt(i))) {
                    breakAt = i + 1;
                }
            }
            if (lineStart < end || lineStart == start) {
                lines.addElement(text.substring(lineStart, end));
            }
            if (end >= text.length()) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static boolean isBreak(char c) {
        for (int i = 0; i < TextPager.newlineTag.length; i++) {
            if (TextPager.newlineTag[i] == c) {
                return true;
            }
        }
        return false;
    }

    private static String trimEnd(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * The outline is four dark copies one pixel off diagonally, under the text.
     */
    private void paint(Graphics g, String s, int x, int y, int textColor) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        Engine.setFullClip(g);
        g.setFont(font);
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }
}
