/*
 * Shows a block's TEXT property as a scrollable list of wrapped lines, with each line acting as
 * one item of the inherited menu.
 */
import javax.microedition.lcdui.Graphics;

public class TextPanel extends MenuScreen
{

	private String lines[];

	private TextFont font;

	public TextPanel(Block dialTemplate)
	{
		super(dialTemplate);
		font = MenuPainter.getFont(2);
		String content = dialTemplate.getProperty("TEXT");
		int abtPos;
		// replace the first "<version>" tag with the version text
		if((abtPos = content.indexOf("<version>")) >= 0)
		{
			// abtPos now marks the end of the tag, and the prefix ends at that position minus the
			// tag length.
			abtPos += "<version>".length();
			content = (new StringBuffer()).append(content.substring(0, abtPos - "<version>".length())).append(Engine.version).append(content.substring(abtPos)).toString();
		}
		lines = font.splitLines(content, itemAreaWidth);
		// With keyLocked set, the scroll handling below does not clear keys, so holding a key
		// keeps scrolling.
		keyLocked = true;
	}

	protected final int getItemCount()
	{
		return lines.length;
	}

	protected final int getItemWidth(int index)
	{
		return font.stringWidth(lines[index]);
	}

	protected final int getItemHeight()
	{
		return font.getHeight();
	}

	protected final String handleInput()
	{
		String result = super.handleInput();
		if(Engine.isKeyHeld(1))
		{
			if(scrollOffset > 0)
				scrollOffset--;
			if(!keyLocked)
				Engine.clearKeys();
		} else
		if(Engine.isKeyHeld(2))
		{
			// Stops once the last line is within the visibleCount lines shown.
			if(scrollOffset + visibleCount < lines.length)
				scrollOffset++;
			if(!keyLocked)
				Engine.clearKeys();
		}
		return result;
	}

	public final void drawItem(Graphics g, int realIndex, int y)
	{
		TextFont fontToUse = MenuPainter.getFont(2);
		int curX = getItemX(realIndex);
		fontToUse.drawString(g, lines[realIndex], curX, y);
	}

}
