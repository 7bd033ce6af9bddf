import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapping text box in GameCanvas.font, drawn a page or a scrolled window of lines at a
 * time.
 */
public final class ShadowTextPainter
{

	public int topLine;
	public int totalLines;
	public int visibleLines;
	private int width;
	private int height;
	private String[] lines = new String[0];

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		visibleLines = Math.max(1, height / lineHeight());
	}

	/**
	 * Wraps the text at spaces to the box width; a line break in the text starts a new line.
	 */
	public void setText(String text)
	{
		String[] wrapped = new String[text.length() + 1];
		int count = 0;
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start <= text.length())
		{
			int end = start;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
			{
				end++;
			}
			String word = text.substring(start, end);
			if (line.length() > 0 && GameCanvas.font.stringWidth(line.toString() + " " + word) > width)
			{
				wrapped[count++] = line.toString();
				line.setLength(0);
			}
			if (line.length() > 0)
			{
				line.append(' ');
			}
			line.append(word);
			if (end >= text.length() || text.charAt(end) == '\n')
			{
				wrapped[count++] = line.toString();
				line.setLength(0);
			}
			start = end + 1;
		}
		lines = new String[count];
		System.arraycopy(wrapped, 0, lines, 0, count);
		totalLines = count;
		topLine = 0;
	}

	public int getTextHeight()
	{
		return totalLines * lineHeight();
	}

	public int getHeight()
	{
		return height;
	}

	public int getPageCount()
	{
		return Math.max(1, (totalLines + visibleLines - 1) / visibleLines);
	}

	public void scrollUp()
	{
		if (topLine > 0)
		{
			topLine--;
		}
	}

	public void scrollDown()
	{
		if (topLine < totalLines - visibleLines)
		{
			topLine++;
		}
	}

	public void reset()
	{
		lines = new String[0];
		totalLines = 0;
		topLine = 0;
	}

	/**
	 * Draws visibleLines lines from topLine + page * visibleLines in white; a negative page draws
	 * from topLine.
	 */
	public void paint(Graphics g, int x, int y, int anchor, int page, boolean shadow)
	{
		int first = page < 0 ? topLine : topLine + page * visibleLines;
		for (int i = 0; i < visibleLines && first + i < totalLines; i++)
		{
			if (shadow)
			{
				drawText(g, lines[first + i], x, y + i * lineHeight(), anchor, 16777215);
			}
			else
			{
				FontRenderer.drawText(g, lines[first + i], x, y + i * lineHeight(), anchor, 16777215);
			}
		}
	}

	public void paintColored(Graphics g, int x, int y, int anchor, int color)
	{
		for (int i = 0; i < visibleLines && topLine + i < totalLines; i++)
		{
			FontRenderer.drawText(g, lines[topLine + i], x, y + i * lineHeight(), anchor, color);
		}
	}

	/**
	 * Draws the text over a dark copy one pixel down and right.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color)
	{
		FontRenderer.drawText(g, text, x + 1, y + 1, anchor, 0);
		FontRenderer.drawText(g, text, x, y, anchor, color);
	}

	private static int lineHeight()
	{
		return GameCanvas.font.getHeight() + 4;
	}
}
