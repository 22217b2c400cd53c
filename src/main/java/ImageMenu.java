import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An IMAGEMENU block: an ItemList whose rows carry pictures. With setIcons each text row gets its
 * icon at the left; with setSprites each row's text is drawn over its sprite, on a plate that marks
 * the selection. The main menu shows its buy and more-games rows as images.
 */
public final class ImageMenu extends ItemList {
    private static Sprite cursorPlate;
    private static Sprite plate;
    private static int spacing = 4;

    private Sprite[] icons;
    private Sprite[] sprites;
    private boolean mainMenu;
    private Block block;

    public ImageMenu(Block block) {
        super(block);
        this.block = block;
    }

    /**
     * Takes the plate sprites from the shared store: the first id is drawn behind the selected
     * sprite row and the last behind the others. rowSpacing is the gap between rows in pixels.
     */
    public static void configure(short cursorId, int rowSpacing, short plateId) {
        cursorPlate = MainController.getSprite(cursorId);
        plate = MainController.getSprite(plateId);
        spacing = rowSpacing;
    }

    public final void setIcons(Sprite[] icons) {
        this.icons = icons;
        this.layout();
    }

    public final void setSprites(Sprite[] sprites) {
        this.sprites = sprites;
        this.layout();
    }

    public final void setMainMenu(boolean mainMenu) {
        this.mainMenu = mainMenu;
    }

    /**
     * Appends a row with the given key. Its text is the block's line of that key (CMD_SDP for
     * cmd_sdp), or the key itself when the block has none.
     */
    public final void addCommand(String key) {
        String label = this.block.getProperty(key.toUpperCase());
        String[][] grown = new String[this.items.length + 1][];
        System.arraycopy(this.items, 0, grown, 0, this.items.length);
        grown[this.items.length] = new String[]{key, label != null ? label : key};
        this.setItems(grown);
        this.layout();
    }

    /**
     * The tallest of the text line, the pictures and, for sprite rows, the plates.
     */
    private int getRowHeight() {
        int height = this.getItemHeight();
        Sprite[] pictures = this.sprites != null ? this.sprites : this.icons;
        if (pictures != null) {
            for (int i = 0; i < pictures.length; ++i) {
                height = Math.max(height, pictures[i].getHeight());
            }
        }

        if (this.sprites != null) {
            height = Math.max(height, Math.max(cursorPlate.getHeight(), plate.getHeight()));
        }

        return height;
    }

    /**
     * MenuScreen's row count, worked out with this menu's row height and spacing, keeping the
     * selected row in view.
     */
    public void layout() {
        int rowHeight = this.getRowHeight();
        int areaHeight = Engine.screenHeight - 30 - 30 - 1;
        this.visibleCount = (areaHeight - (MenuPainter.getVerArrowHeight() + 4 << 1) - rowHeight) / (rowHeight + spacing) + 1;
        this.visibleCount = this.items.length < this.visibleCount ? this.items.length : this.visibleCount;
        if (this.selected < this.items.length) {
            this.setSelected(this.selected);
        }
    }

    /**
     * Laid out as MenuScreen.paintItems lays out its rows, with the scroll arrows above and below.
     */
    public void paintItems(Graphics g) {
        int rowHeight = this.getRowHeight();
        int arrowSpace = MenuPainter.getVerArrowHeight() + 4;
        int areaHeight = Engine.screenHeight - 30 - 30 - 1;
        int listHeight = this.visibleCount * (rowHeight + spacing) - spacing;
        int top = 30 + (areaHeight - (arrowSpace << 1) - listHeight >> 1);
        int centerX = Engine.screenWidth >> 1;
        boolean overflow = this.items.length > this.visibleCount;
        if (overflow || this.scrollOffset > 0) {
            MenuPainter.drawVerArrow(g, 2, centerX, top + 2);
        }

        int y = top + arrowSpace;
        for (int i = 0; i < this.visibleCount; ++i) {
            this.drawRow(g, this.scrollOffset + i, y + i * (rowHeight + spacing), rowHeight);
        }

        if (overflow || this.scrollOffset + this.visibleCount < this.items.length) {
            MenuPainter.drawVerArrow(g, 3, centerX, y + listHeight + 2);
        }
    }

    private void drawRow(Graphics g, int index, int y, int rowHeight) {
        Engine.setFullClip(g);
        boolean isSelected = index == this.selected;
        int centerX = Engine.screenWidth >> 1;
        int centerY = y + (rowHeight >> 1);
        if (this.sprites != null) {
            Sprite back = isSelected ? cursorPlate : plate;
            back.draw(g, centerX, centerY);
            if (index < this.sprites.length) {
                this.sprites[index].draw(g, centerX, centerY);
                if (isSelected) {
                    this.sprites[index].update();
                }
            }

            if (isSelected) {
                cursorPlate.update();
            }
        } else {
            int areaX = Engine.screenWidth - this.itemAreaWidth >> 1;
            if (this.icons != null && index < this.icons.length) {
                Sprite icon = this.icons[index];
                icon.draw(g, areaX + (icon.getWidth() >> 1), centerY);
                if (isSelected) {
                    icon.update();
                }
            }

            if (this.mainMenu) {
                int state = isSelected ? 1 : 0;
                Image image = null;
                if (this.getKey(index).equals("cmd_buy")) {
                    image = MainController.buyImages[state];
                    if (MainController.buyImage != null) {
                        g.drawImage(MainController.buyImage, areaX + this.itemAreaWidth, centerY, Graphics.RIGHT | Graphics.VCENTER);
                    }
                } else if (this.getKey(index).equals("cmd_more_games")) {
                    image = MainController.moreGamesImages[state];
                }

                if (image != null) {
                    g.drawImage(image, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
            }
        }

        MenuPainter.drawTitle(g, this.getValue(index), isSelected, this.getItemX(index), y + (rowHeight - this.getItemHeight() >> 1));
    }
}
