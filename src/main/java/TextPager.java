/*
 * Wraps a string into lines with the given font and shows them inside a fixed box, a page at a
 * time or line by line. setText lays the text out and derives lines per page and page count.
 * handleInput moves page index and scroll offset together and clamps both, and paint uses
 * whichever the paged flag selects, adding arrows when more text lies above or below.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager
{

	private TextFont font;

	private int left;

	private int top;

	private int width;

	private int height;

	private String lines[];

	private int linesPerPage;

	private int pageCount;

	private int pageIndex;

	private int scrollOffset;

	public int lineCount;

	private int lineHeight;

	private boolean pagedMode;

	private int anchor;

	private boolean centerDisabled;

	static final char newlineTag[] = {
		':', ',', '.', '?', '!', ' ', ';', '\uFF0C', '\u3002', '\uFF1F', '\uFF01',
		'\uFF1B', '\u3001'
	};

	public TextPager(String text, int left, int top, int width, int height, TextFont font)
	{
		this.font = font;
		// One pixel of spacing between lines.
		lineHeight = font.getHeight() + 1;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		setText(text);
		pagedMode = true;
		anchor = 0;
	}

	public final void paint(Graphics g)
	{
		g.setColor(0);
		// Leaves a 14-pixel band above the text for the up arrow, drawn at baseY - 14.
		int baseY = top + 14;
		boolean hasNext = true;
		boolean hasPrev = true;
		if(pagedMode)
		{
			scrollOffset = pageIndex * linesPerPage;
			hasNext = pageIndex < pageCount - 1;
			hasPrev = pageIndex > 0;
		} else
		{
			hasNext = scrollOffset + linesPerPage < lineCount;
			hasPrev = scrollOffset > 0;
		}
		String allLines[] = lines;
		// This is the index one past the last visible line.
		int visibleCount = scrollOffset + linesPerPage;
		int x = left;
		int lineY;
		if(centerDisabled)
			lineY = baseY;
		else
			lineY = baseY + ((height - 28) - (visibleCount - scrollOffset) * lineHeight >> 1);
		g.setColor(0);
		for(int lineIndex = scrollOffset; lineIndex < visibleCount && lineIndex < allLines.length; lineIndex++)
		{
			String line = allLines[lineIndex];
			int len;
			if((len = line.length()) > 0)
			{
				if(anchor == 0)
					x = left;
				else
				if(anchor == 1)
					x = (left + width) - font.stringWidth(line);
				else
				if(anchor == 2)
					x = left + (width - font.stringWidth(line) >> 1);
				// a leading '~' forces the line to be centered
				if(line.charAt(0) == '~')
				{
					line = line.substring(1, len);
					x = left + (width - font.stringWidth(line) >> 1);
				}
				font.drawString(g, line, x, lineY);
			}
			// Empty lines are not drawn but still take up a line of space.
			lineY += lineHeight;
		}

		if(hasNext)
			MenuPainter.drawVerArrow(g, 1, left + (width >> 1), baseY + linesPerPage * lineHeight);
		if(hasPrev)
			MenuPainter.drawVerArrow(g, 0, left + (width >> 1), baseY - 14);
		GameScreen.drawSoftKeyIcons(g, true);
	}

	public final void handleInput()
	{
		if(Engine.isKeyHeld(2))
		{
			// Both counters move so the pager works in either mode; the clamps below keep them in
			// range.
			pageIndex++;
			scrollOffset++;
			Engine.clearKeys();
		} else
		if(Engine.isKeyHeld(1))
		{
			pageIndex--;
			scrollOffset--;
			Engine.clearKeys();
		}
		pageIndex = Math.min(pageIndex, pageCount - 1);
		pageIndex = Math.max(pageIndex, 0);
		// When all lines fit, linesPerPage equals lineCount and the offset stays 0.
		scrollOffset = Math.min(scrollOffset, lineCount - linesPerPage);
		scrollOffset = Math.max(scrollOffset, 0);
	}

	private final void layoutText(String text)
	{
		try
		{
			if(text.length() <= 0)
				lines = (new String[] {
					""
				});
			lines = font.splitLines(text, width);
			// Each wrapped line is printed to the console with its index.
			for(int t = 0; t < lines.length; t++)
				System.out.println(new StringBuffer().append(t).append("     :     ").append(lines[t]).toString());

		}
		catch(Exception e)
		{
			System.out.println(text);
			e.printStackTrace();
		}
	}

	public static final String[] wrapText(String text, TextFont font, int textAreaWidth)
	{
		return font.splitLines(text, textAreaWidth);
	}

	public final void setText(String text)
	{
		pageIndex = 0;
		scrollOffset = 0;
		layoutText(text);
		int numLines;
		// Two lines are reserved when the height is an exact multiple of the line height, one
		// otherwise: height 100 with lineHeight 10 gives 8, and height 105 gives 9.
		if(height % lineHeight == 0)
			numLines = this.height / lineHeight - 2;
		else
			numLines = this.height / lineHeight - 1;
		if(numLines > lines.length)
			numLines = lines.length;
		numLines = Math.max(1, numLines);
		linesPerPage = numLines;
		lineCount = lines.length;
		// Ceiling division: 10 lines at 4 per page gives 3 pages.
		int nPages = lines.length;
		if(nPages % linesPerPage == 0)
			nPages /= linesPerPage;
		else
			nPages = nPages / linesPerPage + 1;
		pageCount = nPages;
	}

	public final void reset()
	{
		pageIndex = 0;
		scrollOffset = 0;
	}

	public final void setAnchor(int anchor)
	{
		// Paint reads 0 as left, 1 as right aligned and 2 as centered; any other value is rejected
		// and the old anchor is kept.
		if(anchor < 0 || anchor > 2)
		{
			System.out.println("Input erro.At setAnchor().");
			return;
		} else
		{
			this.anchor = anchor;
			return;
		}
	}

	public final int getHeight()
	{
		return height;
	}

	public final void disableCentering()
	{
		centerDisabled = true;
	}

}
