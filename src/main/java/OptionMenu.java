/*
 * Draws a framed box of centered text lines and turns key presses into a result code, and
 * processInput is polled each frame and returns -1 until something is decided. Mode 0 is a
 * wrapping selectable list with arrows beside the chosen item, mode 1 sets red before drawing each
 * item, and mode 2 paints only the frame; modes 1 and 2 only confirm or go back.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionMenu
{

	private int x;

	private int y;

	private int width;

	private int height;

	private int mode;

	private int selectedIndex;

	private String items[];

	private TextFont font;

	private OptionMenu(int mode, int x, int y, int width, int height)
	{
		font = MenuPainter.getFont(2);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.mode = mode;
		selectedIndex = 0;
	}

	public OptionMenu(int mode, int x, int y, int width, int height, String items[])
	{
		this(mode, x, y, width, height);
		this.items = items;
	}

	public final int processInput()
	{
		switch(mode)
		{
		case 0: // '\0'
			if(Engine.isKeyHeld(1))
			{
				selectedIndex = --selectedIndex >= 0 ? selectedIndex : items.length - 1;
			} else
			if(Engine.isKeyHeld(2))
			{
				selectedIndex = ++selectedIndex < items.length ? selectedIndex : 0;
			} else
			if(Engine.isActionPressed())
			{
				Engine.clearKeys();
				return selectedIndex;
			} else
			if(Engine.isKeyHeld(2048))
			{
				Engine.clearKeys();
				// Integer.MIN_VALUE here, and MIN_VALUE + 1 in modes 1 and 2, are sentinels that
				// cannot clash with an item index or the -1 "nothing yet" result.
				return Integer.MIN_VALUE;
			}
			break;

		case 1: // '\001'
		case 2: // '\002'
			if(Engine.isActionPressed())
			{
				Engine.clearKeys();
				return Integer.MIN_VALUE + 1;
			}
			if(Engine.isKeyHeld(2048))
			{
				Engine.clearKeys();
				return Integer.MIN_VALUE;
			}
			break;

		default:
			break;
		}
		// Keys are cleared even when nothing was decided, so a held key moves the selection once
		// per poll.
		Engine.clearKeys();
		return -1;
	}

	public final void paint(Graphics g)
	{
		int top = y;
		PlayScreen.drawFrame(g, x, top, width, height);
		g.setClip(x, top, width, height);
		switch(mode)
		{
		case 0: // '\0'
			if(hasItems())
			{
				// Shift binds looser than minus, so this adds half the free space: height 100,
				// title height 20 and 3 items give (100 - 60) >> 1 = 20.
				top += height - MenuPainter.getTitleHeight() * items.length >> 1;
				for(int i = 0; i < items.length; i++)
				{
					int centerX = x + (width >> 1);
					// Half the font height is taken off so the arrows line up with the centered
					// text drawn below.
					int curY = (top + i * MenuPainter.getTitleHeight()) - (font.getHeight() >> 1);
					if(i == selectedIndex)
					{
						MenuPainter.leftArrowSprite.draw(g, (centerX - (font.stringWidth(items[i]) >> 1)) - MenuPainter.leftArrowSprite.getWidth() - 5, curY);
						MenuPainter.rightArrowSprite.draw(g, centerX + (font.stringWidth(items[i]) >> 1) + 5, curY);
					}
					font.drawCentered(g, items[i], x + (width >> 1), top + i * MenuPainter.getTitleHeight());
				}

			}
			break;

		case 1: // '\001'
			if(hasItems())
			{
				top += height - MenuPainter.getTitleHeight() * items.length >> 1;
				for(int i = 0; i < items.length; i++)
				{
					g.setColor(0xff0000);
					font.drawCentered(g, items[i], x + (width >> 1), top + i * MenuPainter.getTitleHeight());
				}

			}
			break;

		default:
			break;
		}
	}

	private boolean hasItems()
	{
		return items != null && items.length > 0;
	}
}
