import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A MIDI player of the resource "/" + prefix + index + ".mid". Where the handset has no sound, the
 * media error is printed and the player stays silent.
 */
public final class SoundPlayer
{

	private Player player;

	public SoundPlayer(String prefix, int index, int kind)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/" + prefix + index + ".mid");
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
		}
		catch (Exception ex)
		{
			System.out.println("sound err : " + prefix + index + " " + ex);
			player = null;
		}
	}

	/**
	 * Plays the tune once from the start at that volume.
	 */
	public void play(int level)
	{
		setVolume(level);
		play(0, 1);
	}

	/**
	 * Plays from the start when from is 0, else from where pause() left it; loops -1 is forever.
	 */
	public void play(int from, int loops)
	{
		if (player == null)
		{
			return;
		}
		try
		{
			player.stop();
			if (from == 0)
			{
				player.setMediaTime(0);
			}
			player.setLoopCount(loops);
			player.start();
		}
		catch (Exception ex)
		{
			System.out.println("sound err : " + ex);
		}
	}

	public void pause()
	{
		if (player == null)
		{
			return;
		}
		try
		{
			player.stop();
		}
		catch (Exception ex)
		{
			System.out.println("sound err : " + ex);
		}
	}

	/**
	 * Stops and rewinds.
	 */
	public void stop()
	{
		if (player == null)
		{
			return;
		}
		try
		{
			player.stop();
			player.setMediaTime(0);
		}
		catch (Exception ex)
		{
			System.out.println("sound err : " + ex);
		}
	}

	public void close()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
	}

	/**
	 * Level 0..5.
	 */
	public void setVolume(int level)
	{
		if (player == null)
		{
			return;
		}
		VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
		if (volume != null)
		{
			volume.setLevel(level * 20);
		}
	}
}
