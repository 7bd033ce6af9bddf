import javax.microedition.lcdui.Image;

/**
 * The effect images of one play mode, one per effect kind.
 */
public final class SpriteBank
{

	public Image[] images = new Image[8];

	/**
	 * Loads the images of kinds 0..kinds - 1 that are not loaded yet.
	 */
	public void loadFrames(int kinds, String[] names)
	{
		for (int i = 0; i < kinds; i++)
		{
			if (images[i] == null)
			{
				images[i] = GameCanvas.imageCache.getImage(names[i]);
			}
		}
	}

	public void release()
	{
		for (int i = 0; i < images.length; i++)
		{
			images[i] = null;
		}
	}
}
