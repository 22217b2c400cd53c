/*
 * Animates a banner each frame: a box and the text slide in from opposite sides to the screen
 * centre, hold there, then slide apart off screen. drawSlide must be called once per frame and
 * advances its own phase and counter. It returns true on the frame both pieces have left. Before
 * reuse, reset is needed, since afterwards no phase moves them and both are drawn at the centre.
 */
import javax.microedition.lcdui.Graphics;

public final class SlideLabel {
	public static SlideLabel instance;
	/**
	 * The current phase and the frames spent in it; each phase change sets the counter back to 0.
	 */
	private int stepIndex;
	private int stepCounter;

	SlideLabel(final int n) {
		this.stepCounter = 0;
	}

	public final void reset() {
		this.stepCounter = 0;
		this.stepIndex = 0;
	}

	// phases: 0 slide in from both sides, 1 hold, 2 slide out, 3 done
	protected final boolean drawSlide(final Graphics graphics, final String text, final Sprite sprite) {
		final int width = MenuPainter.getFont(0).stringWidth(text);
		++this.stepCounter;
		final int index = text.indexOf(' ');
		final int centerY = Engine.screenHeight >> 1;
		final int textStartX = -MenuPainter.getFont(0).stringWidth(text);
		final int boxStartX = Engine.screenWidth + width;
		int boxX;
		int textX = boxX = Engine.screenWidth >> 1;
		switch (this.stepIndex) {
		case 0: {
			// Both move 5 * counter² pixels from their off-screen starts and are clamped at the
			// centre. On a 240-wide screen with text 100 wide, each must travel 220, which is
			// reached at counter 7 (245).
			boxX = Math.max(boxStartX - 5 * this.stepCounter * this.stepCounter, Engine.screenWidth >> 1);
			textX = Math.min(textStartX + this.stepCounter * this.stepCounter * 5, Engine.screenWidth >> 1);
			if (boxX == Engine.screenWidth >> 1 && textX == boxX) {
				this.stepIndex = 1;
				this.stepCounter = 0;
				break;
			}
			break;
		}
		case 1: {
			// Holds until the counter exceeds 10, that is for 11 frames.
			if (this.stepCounter > 10) {
				this.stepIndex = 2;
				this.stepCounter = 0;
				break;
			}
			break;
		}
		case 2: {
			boxX -= this.stepCounter * this.stepCounter * 5;
			textX += this.stepCounter * this.stepCounter * 5;
			// Ends only when the box's right edge is left of 0 and the text has moved more than
			// its own width past the right edge.
			if (boxX + (width >> 1) < 0 && textX - MenuPainter.getFont(0).stringWidth(text) > Engine.screenWidth) {
				this.stepIndex = 3;
				return true;
			}
			break;
		}
		}
		if (sprite != null) {
			sprite.draw(graphics, boxX, centerY + 4);
		}
		else {
			final int boxHeight = MenuPainter.getFont(0).getHeight() << 1;
			final int color = graphics.getColor();
			// Without a sprite, draws a rounded box as wide as the text and two font lines tall,
			// then restores the caller's colour.
			graphics.setColor(7419311);
			graphics.fillRoundRect(boxX - (width >> 1), centerY - (boxHeight >> 1), width, boxHeight, 20, 20);
			graphics.setColor(3344438);
			graphics.drawRoundRect(boxX - (width >> 1), centerY - (boxHeight >> 1), width, boxHeight, 20, 20);
			graphics.setColor(color);
		}
		// split into two lines when the space sits near the middle of the text
		if (index > 0 && index < text.length() && index <= (text.length() >> 1) + 1 && index >= (text.length() >> 1) - 1) {
			// For example, GAME OVER has its space at 4 and half of its length 9 is 4, so it
			// splits into GAME and " OVER", with the second line keeping the space.
			final String firstLine = text.substring(0, index);
			final String secondLine = text.substring(index);
			final int offsetY = (MenuPainter.getFont(0).getHeight() >> 1) - 6;
			final int offsetX = MenuPainter.getFont(0).stringWidth(secondLine) >> 2;
			MenuPainter.getFont(0).drawString(graphics, firstLine, textX - offsetX, centerY - offsetY);
			MenuPainter.getFont(0).drawString(graphics, secondLine, textX + offsetX, centerY + offsetY);
			return false;
		}
		MenuPainter.getFont(0).drawString(graphics, text, textX, centerY);
		return false;
	}
}
