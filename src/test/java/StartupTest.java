/*
 * Two JUnit tests drive the game through GameDriver by pressing keys and waiting, with millisecond
 * timeouts, for numbered states. They then check static GameCanvas fields and the canvas's menu
 * labels against the Strings tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Start-up: logo, language list, splash, title, the sound question, "press any key", main menu.
 */
public class StartupTest
{

	@Test
	public void startsToTheMainMenu() throws Exception
	{
		GameDriver.start(new String[0]);
		GameDriver.waitState(38, 8000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-2, 3000);
		GameDriver.waitState(-3, 5000);
		// Polls for up to 5000 ms until GameCanvas.stepCounter passes 10, before totalLines is
		// checked.
		GameDriver.waitFor(5000, new GameDriver.Condition()
		{
			public boolean holds()
			{
				return GameCanvas.stepCounter > 10;
			}
		});
		assertTrue(GameDriver.canvas.titleMenu.totalLines > 1);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(9, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(8, 3000);
		assertEquals(2, GameDriver.record(1)[0]);
		assertEquals(1, GameDriver.record(1)[1]);
		GameDriver.press('7');
		GameDriver.waitState(-4, 3000);
		// assertSame requires the identical array object from the Strings table, not an equal
		// copy.
		assertSame(Strings.mainMenuItems[0], GameDriver.canvas.listLabels);
		assertEquals(1, GameCanvas.selectedItem);
		// No wait follows this press, so the selection must change from 1 to 2 at once.
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, GameCanvas.selectedItem);
		assertTrue(GameDriver.log.toString().indexOf("paint state err") < 0);
	}

	@Test
	public void theChosenLanguageSetsTheTexts() throws Exception
	{
		GameDriver.startToMenu(2);
		assertEquals(2, GameCanvas.languageIndex);
		assertSame(Strings.mainMenuItems[2], GameDriver.canvas.listLabels);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(17, 3000);
		GameDriver.waitCarousel();
		// Reads the field named "lines" through GameDriver.get and compares only its first line's
		// first five characters with modeDescriptions[2][1].
		assertEquals(Strings.modeDescriptions[2][1].substring(0, 5), ((String[]) GameDriver.get(GameDriver.canvas.titleMenu, "lines"))[0].substring(0, 5));
	}
}
