/*
 * Base menu screen. It lays out a centred column of items below a header and works out how many
 * fit. It paints the title, the visible items with up and down arrows, and the soft-key labels.
 * Subclasses override the item count, size, drawing and input. layout must run before painting,
 * because visibleCount starts at 0 and no items are drawn until it is set. scrollOffset picks the
 * first visible item.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    String name;
    String title;
    private String leftKey;
    private String rightKey;
    private int headerHeight = 30;
    /**
     * Shift binds looser than +, so this is the screen width minus twice (arrow height + 4).
     */
    int itemAreaWidth = Engine.screenWidth - 

    (MenuPainter.getVerArrowHeight() 
    + 4 <<
     1);
    private int itemAreaX;
    
    private int areaHeight;
    boolean showScrollArrows;
    private int itemGap;
    int visibleCount;
    int scrollOffset;
    boolean keyLocked;

    public MenuScreen(Block block) {
        // Also (a - b) >> 1: the item area is centred across the screen.
        this.itemAreaX = Engine.screenWidth - this.itemAreaWidth >> 1;
        // The height left below the header, minus 30 for the bottom strip and 1 more.
        this.areaHeight = Engine.screenHeight - this.headerHeight - 30 - 1;
        this.showScrollArrows = false;
        this.itemGap = 4;
        this.visibleCount = 0;
        this.scrollOffset = 0;
        this.name = block.name;
        parseType(block.type);
        this.title = block.getProperty("TITLE");
        this.leftKey = block.getProperty("LSK");
        this.rightKey = block.getProperty("RSK");
    }

    public MenuScreen() {
        this.itemAreaX = Engine.screenWidth - this.itemAreaWidth >> 1;
        this.areaHeight = Engine.screenHeight - this.headerHeight - 30 - 1;
        this.showScrollArrows = false;
        this.itemGap = 4;
        this.visibleCount = 0;
        this.scrollOffset = 0;
    }

    /**
     * Unknown types give -1.
     */
    public static int parseType(String type) {
        int result = -1;
        if (type.equals("MENU")) {
            result = 0;
        } else if (type.equals("TEXTFIELD")) {
            result = 1;
        } else if (type.equals("CONFIRMBOX")) {
            result = 2;
        }

        return result;
    }

    protected int getItemWidth(int index) {
        return 80;
    }

    protected int getItemHeight() {
        return 30;
    }

    /**
     * Centres the item in the item area: with an area 200 wide and an item 80 wide, it sits 60
     * pixels into the area.
     */
    public final int getItemX(int index) {
        return this.itemAreaX + (this.itemAreaWidth - this.getItemWidth(index) >> 1);
    }

    protected int getItemCount() {
        return 8;
    }

    /**
     * Counts how many items of height h fit, with gaps between them, after room for two arrows.
     * With areaHeight 200, arrow height 10, h 30 and gap 4, the room is 172 and (172 - 30) / 34 +
     * 1 = 5. Five items take 166 pixels.
     */
    public void layout() {
        this.visibleCount = (this.areaHeight - (MenuPainter.getVerArrowHeight() + 4 << 1)
         - this.getItemHeight()) / 
         (this.getItemHeight() + this.itemGap) 
         + 1;
        // Never more visible slots than items.
        this.visibleCount = this.getItemCount() < this.visibleCount ? this.getItemCount() : this.visibleCount;
    }

    protected String handleInput() {
        String event = null;
        if (Engine.isActionPressed()) {
            event = "OK";
            Engine.clearKeys();
        } else if (Engine.isKeyHeld(2048)) {
            event = "CANCEL";
            Engine.clearKeys();
        }

        return event;
    }

    public final void paint(Graphics g) {
        if (this.title != null) {
            GameScreen.drawMessage(g, this.title);
        }

        this.paintItems(g);
        MenuPainter.drawSoftKeys(g, this.leftKey, this.rightKey);
    }

    public void paintItems(Graphics g) {
        // n items with n - 1 gaps between them.
        int listHeight = this.visibleCount * (this.getItemHeight() + this.itemGap) - this.itemGap;
        // Centres the list vertically in the room left after the two arrow bands, measured from
        // the bottom of the header.
        int top = this.headerHeight + (this.areaHeight - (MenuPainter.getVerArrowHeight()  + 4 << 1) - listHeight >> 1);
        int centerX = this.itemAreaX + this.itemAreaWidth / 2;
        int y = top + 2;
        // && binds tighter than ||: the up arrow shows when arrows are enabled and items overflow,
        // or whenever the list is scrolled down.
        if (this.getItemCount() > this.visibleCount && this.showScrollArrows || this.scrollOffset > 0) {
            MenuPainter.drawVerArrow(g, 2, centerX, y);
        }

        y += MenuPainter.getVerArrowHeight();
        y += 2;

        for(int i = 0; i < this.visibleCount; ++i) {
            // % binds tighter than +, and i is always below visibleCount, so this draws item
            // scrollOffset + i.
            this.drawItem(g, this.scrollOffset + i % this.visibleCount, y + i * (this.getItemHeight() + this.itemGap));
        }

        y += listHeight;
        y += 2;
        // The down arrow shows when items overflow with arrows enabled, or when items remain past
        // the last visible one.
        if (this.getItemCount() > this.visibleCount && this.showScrollArrows || this.scrollOffset + this.visibleCount < this.getItemCount()) {
            MenuPainter.drawVerArrow(g, 3, centerX, y);
        }

    }

    protected void drawItem(Graphics g, int index, int y) {
        Engine.setFullClip(g);
        // 255 as an RGB value is pure blue; the default item is a filled box.
        g.setColor(255);
        g.fillRect(this.getItemX(index), y, this.getItemWidth(index), this.getItemHeight());
    }
}
