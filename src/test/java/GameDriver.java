import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
	 * Starts the MIDlet in a new emulator and returns its canvas; a game started before stops.
	 * Extra arguments go to the emulator, such as "--rms", "file" for records kept on disk.
	 */
	static GameCanvas start(String[] extra) throws Exception
	{
		if (canvas == null)
		{
			PrintStream tee = new PrintStream(new TeeStream(System.out), true);
			System.setOut(tee);
			System.setErr(tee);
		}
		else
		{
			canvas.running = false;
			sleep(200);
			// A class's statics outlive a game in this JVM, unlike on a handset: the unlocked
			// levels start locked again.
			byte[] unlocked = (byte[]) get(canvas, "unlockedFlags");
			unlocked[1] = 0;
			unlocked[2] = 0;
		}
		Object old = canvas;
		String[] args = new String[extra.length + 3];
		System.arraycopy(extra, 0, args, 0, extra.length);
		args[extra.length] = "--appclassloader";
		args[extra.length + 1] = "system";
		args[extra.length + 2] = "Main";
		Headless.main(args);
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
	 * From a fresh start to the main menu in that language, sound off.
	 */
	static GameCanvas startToMenu(int language) throws Exception
	{
		return startToMenu(language, false, new String[0]);
	}

	/**
	 * From a fresh start to the main menu, answering the sound question.
	 */
	static GameCanvas startToMenu(int language, boolean sound, String[] extra) throws Exception
	{
		start(extra);
		waitState(38, 8000);
		return toMenu(language, sound);
	}

	/**
	 * From the language list to the main menu.
	 */
	static GameCanvas toMenu(int language, boolean sound)
	{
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
		press(sound ? LEFT : RIGHT);
		press(FIRE);
		waitState(8, 3000);
		press(FIRE);
		waitState(-4, 3000);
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
		// the main menu takes its keys once its rows have slid in
		sleep(state == -4 ? 1200 : 150);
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

	/**
	 * Waits for play, then for the result screen as long as the loaded chart takes at its song's
	 * beat, with the closing beats and a margin.
	 */
	static void waitRoundEnd()
	{
		waitState(-5, 8000);
		int[] msPerBeat = (int[]) get(GameCanvas.board, "speedTable");
		waitState(42, (GameCanvas.board.beats.length + 40) * msPerBeat[canvas.songIndex] + 5000);
	}

	/**
	 * Free play from the main menu without a career: mode 0 lane, 1 track, 2 tap; song and
	 * difficulty 0..2.
	 */
	static void startFreePlay(int mode, int song, int difficulty)
	{
		press(DOWN);
		press(FIRE);
		waitState(17, 3000);
		waitCarousel();
		for (int i = 1; i < mode; i++)
		{
			press(LEFT);
		}
		if (mode == 0)
		{
			press(RIGHT);
		}
		sleep(400);
		press(FIRE);
		waitState(21, 3000);
		sleep(1300);
		// Songs past the first open as careers reach their thresholds; here all three are open,
		// as after two careers.
		set(canvas, "stageUnlock", Byte.valueOf((byte) 3));
		for (int i = 0; i < song; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		for (int i = 0; i < difficulty; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		waitState(-5, 5000);
	}

	static void waitCarousel()
	{
		waitFor(5000, new Condition()
		{
			public boolean holds()
			{
				return !((Boolean) get(canvas, "animating")).booleanValue() && ((Byte) get(canvas, "flowCount")).byteValue() >= 2;
			}
		});
		sleep(400);
	}

	/**
	 * Plays the round to its end as a good player would: each note is hit in its perfect window
	 * and holds are held until they complete.
	 */
	static void autoplay()
	{
		int heldKey = 0;
		while (GameCanvas.state == -5 && GameCanvas.nextState == -5)
		{
			GameScreen board = GameCanvas.board;
			if (GameScreen.scene != 41)
			{
				sleep(10);
				continue;
			}
			if (heldKey != 0)
			{
				if (!GameScreen.holding)
				{
					canvas.keyReleased(heldKey);
					heldKey = 0;
					sleep(70);
				}
				sleep(5);
				continue;
			}
			int key = 0;
			boolean hold = false;
			if (board.mode == 32)
			{
				byte[][] tracks = board.tracks;
				int row = ((Integer) get(board, "elapsed")).intValue();
				if (tracks != null && row > 0 && row < tracks.length && tracks[row][1] != 0 && tracks[row][3] == 0)
				{
					key = FIRE;
					hold = tracks[row][1] >= 5;
				}
			}
			else
			{
				int[][] notes = (int[][]) get(board, "notes");
				for (int i = 0; notes != null && i < notes.length && key == 0; i++)
				{
					int[] note = notes[i];
					if (note == null || note[7] != 0)
					{
						continue;
					}
					if (board.mode == 30 && note[5] - 34 >= 2 && note[5] - 34 <= 7)
					{
						key = '4' + note[0];
					}
					else if (board.mode == 35 && (note[4] - GameScreen.centerX) * (note[4] - GameScreen.centerX)
							+ (note[5] - GameScreen.centerY) * (note[5] - GameScreen.centerY) < 16)
					{
						key = '2' + 2 * note[0];
					}
					hold = note[1] >= 5;
				}
			}
			if (key == 0)
			{
				sleep(5);
				continue;
			}
			canvas.keyPressed(key);
			sleep(90);
			if (hold)
			{
				heldKey = key;
				continue;
			}
			canvas.keyReleased(key);
			sleep(70);
		}
	}

	static Object get(Object target, String name)
	{
		try
		{
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	static void set(Object target, String name, Object value)
	{
		try
		{
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	static Object call(Object target, String name, Class[] types, Object[] args)
	{
		try
		{
			Method method = target.getClass().getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(target, args);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Empties the emulator's record files on disk, kept under user.home, before a test that uses
	 * them.
	 */
	static void clearFileStore()
	{
		delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(java.io.File file)
	{
		java.io.File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		file.delete();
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
