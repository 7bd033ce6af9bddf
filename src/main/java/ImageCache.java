import javax.microedition.lcdui.Image;

/**
 * Loads images from the resources by name. It keeps no references: each state drops its own
 * images when it ends.
 */
public final class ImageCache
{

	public Image getImage(String name)
	{
		try
		{
			return Image.createImage("/" + name + ".png");
		}
		catch (Exception ex)
		{
			System.out.println("image err : " + name);
			return null;
		}
	}
}
