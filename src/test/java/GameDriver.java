import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host and plays it through the canvas's own key
 * events, as a player would.
 */
final class GameDriver
{

	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int CLEAR = -8;
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	static GameCanvas canvas;

	private GameDriver()
	{
	}

	/**
	 * Starts the MIDlet (again) and returns its canvas.
	 */
	static GameCanvas start() throws Exception
	{
		if (canvas == null)
		{
			PrintStream tee = new PrintStream(new TeeStream(System.out), true);
			System.setOut(tee);
			System.setErr(tee);
		}
		Object old = canvas;
		Headless.main(new String[] {"--appclassloader", "system", "Main"});
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			Object current = MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if (current instanceof GameCanvas && current != old)
			{
				canvas = (GameCanvas) current;
				return canvas;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the game canvas did not show");
	}

	/**
	 * From a fresh start to the main menu: the first language, sound off.
	 */
	static GameCanvas startToMenu(int language) throws Exception
	{
		start();
		waitState(38, 8000);
		for (int i = 0; i < language; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		waitState(-3, 8000);
		waitFor(8000, new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.stepCounter > 10;
			}
		});
		press(SOFT_LEFT);
		waitState(9, 3000);
		press(RIGHT);
		press(FIRE);
		waitState(8, 3000);
		press(FIRE);
		waitState(-4, 3000);
		sleep(1200);
		return canvas;
	}

	static void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		sleep(130);
		canvas.keyReleased(keyCode);
		sleep(130);
	}

	static void hold(int keyCode, long ms)
	{
		canvas.keyPressed(keyCode);
		sleep(ms);
		canvas.keyReleased(keyCode);
		sleep(130);
	}

	static void waitState(final int state, long ms)
	{
		waitFor(ms, new Condition()
		{
			public boolean holds()
			{
				return GameCanvas.state == state && GameCanvas.nextState == state;
			}
		});
		sleep(150);
	}

	static void waitFor(long ms, Condition condition)
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out in state " + GameCanvas.state + ", scene " + GameScreen.scene);
			}
			sleep(10);
		}
	}

	static byte[] record(int slot) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore("dparty2", true);
		try
		{
			return rs.getRecord(slot);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	interface Condition
	{
		boolean holds();
	}

	private static final class TeeStream extends java.io.OutputStream
	{

		private final PrintStream out;

		TeeStream(PrintStream out)
		{
			this.out = out;
		}

		public void write(int b)
		{
			out.write(b);
			synchronized (log)
			{
				log.write(b);
			}
		}
	}
}
