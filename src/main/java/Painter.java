import javax.microedition.lcdui.Graphics;

/**
 * Drawing and geometry helpers shared by the play screen and the stage animations.
 */
public final class Painter {

    /**
     * Fills the rectangle with a vertical gradient, colour c1 on the top line and c2 on the
     * bottom one (0xRRGGBB), one line at a time.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        int r1 = c1 >> 16 & 0xFF;
        int g1 = c1 >> 8 & 0xFF;
        int b1 = c1 & 0xFF;
        int r2 = c2 >> 16 & 0xFF;
        int g2 = c2 >> 8 & 0xFF;
        int b2 = c2 & 0xFF;
        int last = (h > 1) ? h - 1 : 1;
        for (int i = 0; i < h; i++) {
            int r = r1 + (r2 - r1) * i / last;
            int gr = g1 + (g2 - g1) * i / last;
            int b = b1 + (b2 - b1) * i / last;
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /**
     * The points of the straight line from (x0, y0) to (x1, y1), both ends included, one point
     * per pixel along the longer axis, so an actor that skips 5 points a frame moves 5 px.
     */
    public static int[][] buildPath(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        int[][] points = new int[steps + 1][2];
        for (int i = 0; i <= steps; i++) {
            if (steps == 0) {
                points[i][0] = x0;
                points[i][1] = y0;
            }
            else {
                points[i][0] = x0 + divRound(dx * i, steps);
                points[i][1] = y0 + divRound(dy * i, steps);
            }
        }
        return points;
    }

    /** n / d rounded to the nearest whole number, d > 0. */
    private static int divRound(int n, int d) {
        if (n >= 0) {
            return (n + (d >> 1)) / d;
        }
        return -((-n + (d >> 1)) / d);
    }
}
