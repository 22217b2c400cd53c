/*
 * Loads and draws the shared menu graphics: background panels, title text with animated side
 * arrows, direction arrows, soft-key icons and a progress bar. The load methods fill static fields
 * that the draw methods read. loadAssets must run before drawTitle, the arrow and soft-key methods
 * and getFont, loadMenuBackgrounds before drawMenuBackground, and loadProgressImages before
 * drawProgressBar. loadAssets also fills GameScreen.guiSprites, which drawSoftKeyIcons indexes.
 * Several draw methods first reset the clip to the full screen, so earlier clipping does not carry
 * over.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPainter {

	public static Image menuBgBottom;
	public static Sprite leftArrowSprite;
	public static Sprite rightArrowSprite;
	private static Image[] progressImages;
	private static Image menuBgLeft, menuBgRight, direction_ver, direction_hor;
	/**
	 * Eight font slots handed out by getFont; loadAssets fills every slot.
	 */
	private static TextFont[] fonts;

	static {
		MenuPainter.fonts = new TextFont[8];
	}

	public static void loadAssets() {
		final String[] fontNames = { "font_big", "font_mid", "font_sm", "number01", "number02", "number03", "number04", "number05" };
		// The loop runs from the last slot down, so slot 1 is already loaded when slot 0 is set to
		// the same TextFont object; slot 0 and getFont(0) therefore draw with font_mid.
		for (int i = MenuPainter.fonts.length - 1; i >= 0; --i) {
			if (i == 0) {
				MenuPainter.fonts[i] = MenuPainter.fonts[1];
			} else {
				MenuPainter.fonts[i] = new TextFont();
				MenuPainter.fonts[i].load(fontNames[i]);
			}
		}
		MenuPainter.direction_ver = Engine.loadImage("/arrow_ver.png");
		MenuPainter.direction_hor = Engine.loadImage("/arrow_hor.png");
		GameScreen.guiSprites = new Sprite[7];
		GameScreen.guiSprites[0] = MainController.getSprites().createSprite(71);
		GameScreen.guiSprites[1] = MainController.getSprites().createSprite(72);
		GameScreen.guiSprites[2] = MainController.getSprites().createSprite(73);
		GameScreen.guiSprites[3] = MainController.getSprites().createSprite(49);
		GameScreen.guiSprites[4] = MainController.getSprites().createSprite(48);
		GameScreen.guiSprites[5] = MainController.getSprites().createSprite(47);
		// Slot 6 is the same Sprite object as slot 0, so both indexes draw one icon.
		GameScreen.guiSprites[6] = GameScreen.guiSprites[0];
		MenuPainter.leftArrowSprite = MainController.getSprites().createSprite(115);
		MenuPainter.rightArrowSprite = MainController.getSprites().createSprite(116);
	}

	public static final void loadProgressImages() {
		MenuPainter.progressImages = new Image[4];
		for (int i = 0; i < MenuPainter.progressImages.length; ++i) {
			// Paths are numbered from 1, so slot i loads /a06_(i+1).png. drawProgressBar treats
			// slot 0 as the frame, 1 as the end cap, 2 as the fill tile and 3 as the marker.
			MenuPainter.progressImages[i] = Engine.loadImage("/a06_" + (i + 1) + ".png");
		}
	}

	public static final void loadMenuBackgrounds() {
		MenuPainter.menuBgLeft = Engine.loadImage("/menuBg.png");
		MenuPainter.menuBgRight = Engine.loadImage("/menuBg1.png");
		MenuPainter.menuBgBottom = Engine.loadImage("/menuBg2.png");
	}

	public static void drawMenuBackground(final Graphics graphics) {
		Engine.setFullClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
		// left is the screen centre minus the panel width, so the panel and the copy drawn just
		// right of it meet at the centre. top parses as (screenHeight - height) >> 1 because
		// subtraction binds tighter than the shift, e.g. 320 and 200 give 60.
		final int left = (Engine.screenWidth >> 1) - MenuPainter.menuBgLeft.getWidth();
		final int top = Engine.screenHeight - MenuPainter.menuBgLeft.getHeight() >> 1;
		graphics.drawImage(MenuPainter.menuBgLeft, left, top, 0);
		// A second copy with transform 2 at left + width forms the right half of the centred pair.
		Engine.drawFrame(graphics, MenuPainter.menuBgLeft, 0, 0, MenuPainter.menuBgLeft.getWidth(), MenuPainter.menuBgLeft.getHeight(), 2, left + MenuPainter.menuBgLeft.getWidth(), top, 0);
		graphics.drawImage(MenuPainter.menuBgRight, 0, 0, 0);
		// menuBgRight sits in the top-left corner and a transform-2 copy is aligned to the
		// top-right corner.
		Engine.drawFrame(graphics, MenuPainter.menuBgRight, 0, 0, MenuPainter.menuBgRight.getWidth(), MenuPainter.menuBgRight.getHeight(), 2, Engine.screenWidth - MenuPainter.menuBgRight.getWidth(), 0, 0);
		// Anchor 20 is TOP | LEFT, so the strip's top edge sits one image height above the screen
		// bottom, starting at the same left as the centred panel.
		graphics.drawImage(MenuPainter.menuBgBottom, left, Engine.screenHeight - MenuPainter.menuBgBottom.getHeight(), 20);
		Engine.drawFrame(graphics, MenuPainter.menuBgBottom, 0, 0, MenuPainter.menuBgBottom.getWidth(), MenuPainter.menuBgBottom.getHeight(), 2, left + MenuPainter.menuBgBottom.getWidth(), Engine.screenHeight - MenuPainter.menuBgBottom.getHeight(), 0);
	}

	public static void drawTitle(final Graphics graphics, final String title, final boolean selected, final int x, final int y) {
		Engine.setFullClip(graphics);
		final TextFont textFont = MenuPainter.fonts[2];
		// The offset subtracts the height of a font from itself, so it is always zero and the text
		// is drawn at y.
		textFont.drawText(graphics, title, y + (MenuPainter.fonts[2].getHeight() - textFont.getHeight() >> 1));
		if (selected) {
			final int centerX = Engine.screenWidth >> 1;
			final int width = textFont.stringWidth(title);
			// The arrows flank a span of the title's width centred on the screen middle, 5 pixels
			// clear on each side, at the text's y.
			MenuPainter.leftArrowSprite.draw(graphics, centerX - (width >> 1) - MenuPainter.leftArrowSprite.getWidth() - 5, y);
			MenuPainter.rightArrowSprite.draw(graphics, centerX + (width >> 1) + 5, y);
			// Updating after drawing advances the arrow animation one step per call, and only for
			// the selected title.
			MenuPainter.rightArrowSprite.update();
			MenuPainter.leftArrowSprite.update();
		}
	}

	public static int getTitleMaxWidth() {
		// Width of six W characters in the title font, used as a reference width.
		return MenuPainter.fonts[2].stringWidth("WWWWWW");
	}

	public static int getTitleHeight() {
		return MenuPainter.fonts[2].getHeight();
	}

	public static void drawVerArrow(final Graphics graphics, final int direction, final int x, final int y) {
		final int width = MenuPainter.direction_ver.getWidth();
		final int height = MenuPainter.direction_ver.getHeight();
		final int left = x - (width >> 1);
		// Odd direction draws the arrow with transform 1 instead of unflipped.
		final int transform = (direction % 2 == 0) ? 0 : 1;
		// small vertical bobbing driven by the tick counter
		final int bob = MainController.instance.screenTicks % 6 >> 1;
		// With the bob from the line above, (ticks % 6) >> 1 steps through 0,0,1,1,2,2; tick 10
		// gives 4 >> 1 = 2. x is the image's horizontal centre and y its top edge.
		Engine.drawFrame(graphics, MenuPainter.direction_ver, 0, 0, width, height, transform, left, y + bob, 20);
	}

	public static int getVerArrowHeight() {
		return MenuPainter.direction_ver.getHeight();
	}

	public static void drawHorArrow(final Graphics graphics, final int direction, final int x, final int y) {
		final int width = MenuPainter.direction_hor.getWidth();
		final int height = MenuPainter.direction_hor.getHeight();
		// Unlike drawVerArrow, both coordinates are centred here, so x and y name the middle of
		// the image.
		final int top = y - (height >> 1);
		final int left = x - (width >> 1);
		// Even direction mirrors the image horizontally.
		Engine.drawFrame(graphics, MenuPainter.direction_hor, 0, 0, width, height, (direction % 2 == 0) ? 2 : 0, left, top, 20);
	}

	public static void drawSoftKeys(final Graphics graphics, final String leftLabel, final String rightLabel) {
		Engine.setFullClip(graphics);
		// Labels are first turned into guiSprites indexes; a null or unmatched label gives -1,
		// which leaves that corner empty.
		drawSoftKeyIcons(graphics, softKeyIconFor(leftLabel), softKeyIconFor(rightLabel), true);
	}

	/**
	 * Returns a guiSprites index: 0 for OK/YES, 2 for CANCEL/NO/EXIT, 1 for BACK, -1 to draw
	 * nothing, also for a menu with no label for that key. Matching is a case-insensitive suffix
	 * test, tried in that order.
	 */
	private static int softKeyIconFor(final String s) {
		if (s == null) {
			return -1;
		}
		if (s.toUpperCase().endsWith("OK") || s.toUpperCase().endsWith("YES")) {
			return 0;
		}
		if (s.toUpperCase().endsWith("CANCEL") || s.toUpperCase().endsWith("NO") || s.toUpperCase().endsWith("EXIT")) {
			return 2;
		}
		if (s.toUpperCase().endsWith("BACK")) {
			return 1;
		}
		return -1;
	}

	/**
	 * The y passed to draw is screenHeight minus half of bottomBarHeight plus half the icon
	 * height; 320, 30 and 16 give 313. Each icon is inset half the width of guiSprites[4] plus one
	 * pixel from its edge. A negative index skips that side.
	 */
	public static void drawSoftKeyIcons(final Graphics graphics, final int leftIcon, final int rightIcon, final boolean b) {
		final int margin = GameScreen.guiSprites[4].getWidth() >> 1;
		if (leftIcon >= 0) {
			GameScreen.guiSprites[leftIcon].draw(graphics, margin + 1, Engine.screenHeight - GameScreen.bottomBarHeight / 2 + GameScreen.guiSprites[leftIcon].getHeight() / 2);
		}
		if (rightIcon >= 0) {
			GameScreen.guiSprites[rightIcon].draw(graphics, Engine.screenWidth - 1 - margin, Engine.screenHeight - GameScreen.bottomBarHeight / 2 + GameScreen.guiSprites[rightIcon].getHeight() / 2);
		}
	}

	public static void drawProgressBar(final Graphics graphics, int percent, final int barY) {
		Engine.setFullClip(graphics);
		// The shift applies after the subtraction, so the frame is centred: screen 240 and frame
		// 210 give barX 15.
		final int barX = Engine.screenWidth - MenuPainter.progressImages[0].getWidth() >> 1;
		// The inner area starts 4 right of and 5 below the frame, and the marker is raised 9 above
		// barY.
		final int[] offsets = { 4, 5, 9 };
		graphics.drawImage(MenuPainter.progressImages[0], barX, barY, 0);
		final int x = barX + offsets[0];
		final int y = barY + offsets[1];
		// The inner width subtracts offsets[1] twice (10 pixels), so a 210-wide frame gives 200.
		final int width = MenuPainter.progressImages[0].getWidth() - (offsets[1] << 1);
		// percent is a percentage of the inner width; width 200 at 50 gives a 100 pixel fill.
		final int fillWidth = percent * width / 100;
		final Image image = MenuPainter.progressImages[1];
		final Image tileImage = MenuPainter.progressImages[2];
		// Clipping to fillWidth cuts the left cap short when the fill is narrower than the cap.
		graphics.setClip(x, y, fillWidth, tileImage.getHeight());
		graphics.drawImage(image, x, y, 0);
		final int capWidth = image.getWidth();
		int middleWidth = fillWidth - capWidth;
		// When the bar is full, the middle stops one cap short at each end so the mirrored right
		// cap fits; width 200 and cap 8 give 184.
		if (fillWidth >= width) {
			middleWidth = width - (capWidth << 1);
		}
		graphics.drawImage(image, x, y, 0);
		graphics.setClip(x + capWidth, y, middleWidth, tileImage.getHeight());
		final int tileWidth = tileImage.getWidth();
		// One extra tile covers the remainder of the division, and the clip trims the overflow: a
		// middle of 50 with 16-wide tiles draws 4 tiles, 64 pixels.
		for (int i = 0; i < middleWidth / tileWidth + 1; ++i) {
			graphics.drawImage(tileImage, x + capWidth + i * tileWidth, y, 0);
		}
		graphics.setClip(x, y, fillWidth, tileImage.getHeight());
		// The right cap is the left cap mirrored (transform 2 is TRANS_MIRROR) at the inner right
		// end. Under the fillWidth clip it shows only once the fill reaches it.
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + width - image.getWidth(), y, 0);
		Engine.setFullClip(graphics);
		// The full clip comes first so the marker, which lies outside the inner area, is not cut;
		// the marker is centred on the end of the fill.
		graphics.drawImage(MenuPainter.progressImages[3], x + fillWidth - (MenuPainter.progressImages[3].getWidth() >> 1), barY - offsets[2], 0);
	}

	public static TextFont getFont(final int index) {
		return MenuPainter.fonts[index];
	}

}
