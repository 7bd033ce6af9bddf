/*
 * Exercises the main menu's remaining rows and the pause on a hidden screen. Each test starts a
 * new game at the main menu through GameDriver and opens rows by position. Steps wait on canvas
 * states: 19 is the ranking list, 20 the career table, 7 the mode carousel, 2 sound, 4 help, 3
 * about, -7 the exit question and -4 the main menu. The sound test keeps records in files so that
 * a second start reads what the first saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The other menus: rankings, sound, help, about, exit, and the pause when the screen is hidden.
 */
public class MenusTest
{

	/**
	 * Emulator arguments that keep the record stores on disk across starts.
	 */
	private static final String[] FILE_STORE = {"--rms", "file"};

	/**
	 * Rows count from 1 at the top, so row 1 opens with FIRE alone; this relies on the cursor
	 * being at the top, as it is right after startToMenu.
	 */
	private static void openRow(int row)
	{
		for (int i = 1; i < row; i++)
		{
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
	}

	private static String firstLine()
	{
		return ((String[]) GameDriver.get(GameDriver.canvas.titleMenu, "lines"))[0];
	}

	/**
	 * A plain Form takes the display so the canvas is hidden, or the canvas is shown again; the
	 * 400 ms give the game time to see the change.
	 */
	private static void hideScreen(boolean hide)
	{
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(hide ? (javax.microedition.lcdui.Displayable) new Form("call") : GameDriver.canvas);
		GameDriver.sleep(400);
	}

	@Test
	public void rankingsShowTheCareerAndModeTables() throws Exception
	{
		GameDriver.startToMenu(0);
		openRow(3);
		GameDriver.waitState(19, 3000);
		// The ranking list's first row shows the career table, whose first name is the default
		// com.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(20, 3000);
		assertEquals("com", ((String[]) GameDriver.get(GameDriver.canvas, "careerRankNames"))[0]);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(19, 3000);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(7, 3000);
		GameDriver.waitCarousel();
		// FIRE shows the table of the carousel's item 1, whose top score is the default 5000. Each
		// SOFT_RIGHT then goes back one level: from the table to the carousel, then the list, then
		// the main menu.
		GameDriver.press(GameDriver.FIRE);
		assertTrue(((Boolean) GameDriver.get(GameDriver.canvas, "showingScoreTable")).booleanValue());
		assertEquals(1, GameCanvas.selectedItem);
		assertEquals(5000, ((int[][]) GameDriver.get(GameDriver.canvas, "rankScores"))[1][0]);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertFalse(((Boolean) GameDriver.get(GameDriver.canvas, "showingScoreTable")).booleanValue());
		GameDriver.sleep(500);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(19, 3000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-4, 3000);
	}

	@Test
	public void theSoundSettingIsSavedAndHoldsAfterARestart() throws Exception
	{
		// Files left from earlier runs would otherwise feed the first start.
		GameDriver.clearFileStore();
		GameDriver.startToMenu(0, false, FILE_STORE);
		openRow(4);
		GameDriver.waitState(2, 3000);
		assertFalse(GameDriver.canvas.soundOn);
		// RIGHT turns sound on and LEFT turns it off again; a further LEFT leaves the volume at 4.
		GameDriver.press(GameDriver.RIGHT);
		assertTrue(GameDriver.canvas.soundOn);
		GameDriver.press(GameDriver.LEFT);
		assertFalse(GameDriver.canvas.soundOn);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(4, GameDriver.canvas.volume);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-4, 3000);
		// Record 1 holds the volume in its first byte.
		assertEquals(4, GameDriver.record(1)[0]);
		assertEquals(1, GameDriver.record(1)[1]);
		// A new emulator reading the same files keeps the saved volume.
		GameDriver.startToMenu(0, true, FILE_STORE);
		assertEquals(4, GameDriver.canvas.volume);
		assertTrue(GameDriver.canvas.soundOn);
	}

	@Test
	public void helpAndAboutTurnTheirPages() throws Exception
	{
		GameDriver.startToMenu(0);
		openRow(5);
		GameDriver.waitState(4, 3000);
		assertTrue(Strings.helpText[0].startsWith(firstLine()));
		assertTrue(GameDriver.canvas.titleMenu.getPageCount() > 1);
		// UP on the first page stays at page 0, and five DOWNs stop on the last page rather than
		// going past it, which assumes at most six pages.
		GameDriver.press(GameDriver.UP);
		assertEquals(0, GameDriver.canvas.scrollPos);
		for (int i = 0; i < 5; i++)
		{
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals(GameDriver.canvas.titleMenu.getPageCount() - 1, GameDriver.canvas.scrollPos);
		GameDriver.press(GameDriver.UP);
		assertEquals(GameDriver.canvas.titleMenu.getPageCount() - 2, GameDriver.canvas.scrollPos);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-4, 3000);
		openRow(6);
		GameDriver.waitState(3, 3000);
		assertTrue(Strings.aboutText[0].startsWith(firstLine()));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-4, 3000);
	}

	@Test
	public void exitAsksAndEndsTheMidlet() throws Exception
	{
		GameDriver.startToMenu(0);
		// UP from the top row reaches the exit row; RIGHT then FIRE, or SOFT_RIGHT, declines and
		// returns to the main menu.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-7, 3000);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-4, 3000);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-7, 3000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-4, 3000);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-7, 3000);
		// Confirming shows a splash image while running is still true; within 5 seconds running
		// turns false and the canvas leaves the display.
		GameDriver.press(GameDriver.FIRE);
		assertNotNull(GameDriver.canvas.splashImage);
		assertTrue(GameDriver.canvas.running);
		GameDriver.waitFor(5000, new GameDriver.Condition()
		{
			public boolean holds()
			{
				return !GameDriver.canvas.running;
			}
		});
		GameDriver.sleep(300);
		assertTrue(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != GameDriver.canvas);
	}

	@Test
	public void aHiddenScreenPausesTheGame() throws Exception
	{
		GameDriver.startToMenu(0);
		hideScreen(true);
		hideScreen(false);
		// The main menu still takes keys after the screen comes back.
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, GameCanvas.selectedItem);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, GameCanvas.selectedItem);
		GameDriver.press(GameDriver.UP);
		GameDriver.startFreePlay(0, 0, 0);
		GameDriver.sleep(1500);
		// Hiding the screen during play opens the in-game menu, scene 12, while state stays -5.
		hideScreen(true);
		hideScreen(false);
		GameDriver.sleep(300);
		assertEquals(12, GameScreen.scene);
		assertEquals(-5, GameCanvas.state);
	}
}
