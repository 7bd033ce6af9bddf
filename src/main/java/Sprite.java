import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One effect slot. The kind's image is a strip of square frames; a judgement image holds a row of
 * frames for each of perfect (87), nice (88) and miss (89). A judgement ends after its frames,
 * a hold (92) loops while GameScreen.holding, until the hold ends or reset() is called.
 */
public final class Sprite
{

	public int state;
	public int kind;
	public int effectId;
	private SpriteBank bank;
	private int x;
	private int y;
	private int frame;

	public Sprite(SpriteBank bank, GameScreen screen)
	{
		this.bank = bank;
	}

	public void start(byte kind, int effectId, int x, int y)
	{
		this.kind = kind;
		this.effectId = effectId;
		this.x = x;
		this.y = y;
		frame = 0;
		state = 1;
	}

	public void update()
	{
		if (state == 0)
		{
			return;
		}
		if (effectId == 92 && !GameScreen.holding)
		{
			state = 0;
			return;
		}
		frame++;
		if (frame >= frameCount())
		{
			if (effectId == 92)
			{
				frame = 0;
				return;
			}
			state = 0;
		}
	}

	public void paint(Graphics g, int dx, int dy)
	{
		Image image = bank.images[kind];
		if (state == 0 || image == null)
		{
			return;
		}
		int size = frameSize();
		int row = effectId >= 87 && effectId <= 89 ? effectId - 87 : 0;
		int left = x + dx - size / 2;
		int top = y + dy - size / 2;
		g.setClip(left, top, size, size);
		g.drawImage(image, left - frame * size, top - row * size, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
	}

	public void move(int dx, int dy)
	{
		x += dx;
		y += dy;
	}

	public void reset()
	{
		state = 0;
		frame = 0;
	}

	public void release()
	{
		reset();
		bank = null;
	}

	private int frameSize()
	{
		Image image = bank.images[kind];
		return effectId >= 87 && effectId <= 89 ? image.getHeight() / 3 : image.getHeight();
	}

	private int frameCount()
	{
		Image image = bank.images[kind];
		return image == null ? 1 : image.getWidth() / frameSize();
	}
}
