import javax.microedition.lcdui.Graphics;

/**
 * Plain text drawing and the arc that tap-mode notes start on.
 */
public final class FontRenderer
{

	/**
	 * Draws the text in the colour at the anchor; anchor 0 is top left.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color)
	{
		g.setColor(color);
		g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * The height of the circle of that radius around centerX at x.
	 */
	public static int arcHeight(int centerX, int x, int radius)
	{
		int dx = x - centerX;
		return (int) Math.sqrt(radius * radius - dx * dx);
	}
}
