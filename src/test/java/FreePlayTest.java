/*
 * Plays free rounds through GameDriver's key presses. Each test starts a new game at the main menu
 * and waits on the canvas's state numbers before its next step: 17 is the mode carousel, 21 the
 * song list, -5 play, 42 the result and -4 the main menu. Checks read GameCanvas, its board and
 * the record store, with private fields reached by reflection through GameDriver.get and set.
 * GameScreen.scene tells play (41) from the in-game menu (12).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Free play: from the main menu through a mode, a song and a difficulty to play, the in-game menu
 * and the result screen.
 */
public class FreePlayTest
{

	/**
	 * Returns the title menu's first text line; callers check that an expected text begins with
	 * it, so the line must be a prefix of that text.
	 */
	private static String firstLine()
	{
		return ((String[]) GameDriver.get(GameDriver.canvas.titleMenu, "lines"))[0];
	}

	/**
	 * Needs the main menu showing. It picks the third song at the third difficulty and lets
	 * autoplay play until play ends, then waits for result state 42, so a round that scored
	 * nothing fails here.
	 */
	private static void playToResult(int mode)
	{
		GameDriver.startFreePlay(mode, 2, 2);
		GameDriver.autoplay();
		GameDriver.waitState(42, 5000);
		assertTrue(GameCanvas.board.perfectHits > 0);
		assertTrue(GameCanvas.board.score > 0);
	}

	@Test
	public void freePlayChoosesModeSongAndDifficulty() throws Exception
	{
		GameDriver.startToMenu(0);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(17, 3000);
		GameDriver.waitCarousel();
		// The carousel opens on item 1; LEFT moves to item 2, and two RIGHTs step back through 1
		// to 0.
		assertEquals(1, GameCanvas.selectedItem);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(2, GameCanvas.selectedItem);
		GameDriver.sleep(400);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.sleep(400);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, GameCanvas.selectedItem);
		// Item 0's description heads the title menu.
		assertTrue(Strings.modeDescriptions[0][0].startsWith(firstLine()));
		GameDriver.sleep(400);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(21, 3000);
		// Carousel item 0 becomes mode id 30, the lane mode.
		assertEquals(30, GameDriver.canvas.modeId);
		GameDriver.sleep(1300);
		GameDriver.press(GameDriver.DOWN);
		// DOWN then FIRE asks for the second song; the song list staying up shows that the request
		// was refused.
		GameDriver.press(GameDriver.FIRE);
		// only the first song is open before a career reaches its threshold
		assertSame(Strings.stageMenuItems, GameDriver.canvas.listLabels);
		// With two songs open, the same row is accepted and the difficulty list for language 0
		// follows.
		GameDriver.set(GameDriver.canvas, "stageUnlock", Byte.valueOf((byte) 2));
		GameDriver.press(GameDriver.FIRE);
		assertSame(Strings.difficultyNames[0], GameDriver.canvas.listLabels);
		// 5000 tops mode 0's ranking before any score is placed.
		assertEquals(5000, ((int[][]) GameDriver.get(GameDriver.canvas, "rankScores"))[0][0]);
		// The difficulty cursor starts at row 0, so UP wraps to the last of three rows, giving
		// chart and difficulty 2.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-5, 5000);
		assertEquals(1, GameDriver.canvas.songIndex);
		assertEquals(2, GameDriver.canvas.chartIndex);
		assertEquals(2, GameCanvas.board.difficulty);
		GameDriver.sleep(500);
		assertEquals(41, GameScreen.scene);
		assertEquals(30, GameCanvas.board.mode);
	}

	@Test
	public void laneModeIsPlayedToTheResultScreen() throws Exception
	{
		GameDriver.startToMenu(0);
		playToResult(0);
		assertEquals(30, GameCanvas.board.mode);
	}

	@Test
	public void trackModeIsPlayedToTheResultScreen() throws Exception
	{
		GameDriver.startToMenu(0);
		playToResult(1);
		assertEquals(32, GameCanvas.board.mode);
	}

	@Test
	public void aPlacedScoreTakesANameIntoTheModeRanking() throws Exception
	{
		GameDriver.startToMenu(0);
		playToResult(2);
		assertEquals(35, GameCanvas.board.mode);
		// The result screen counts its displayed score up to the round's score plus 50 for each
		// note of the longest streak.
		final int total = GameCanvas.board.score + GameCanvas.board.maxStreak * 50;
		GameDriver.waitFor(5000, new GameDriver.Condition()
		{
			public boolean holds()
			{
				return ((Integer) GameDriver.get(GameDriver.canvas, "displayScore")).intValue() == total;
			}
		});
		// Counts the default entries (5000, 4000 ... 1000) at or above the total, since an equal
		// score ranks below them; for a total of 3500, 5000 and 4000 qualify and rank is 3.
		int rank = 1;
		for (int score = 5000; score >= total && rank <= 5; score -= 1000)
		{
			rank++;
		}
		assertEquals(Strings.rankMessage[0][0] + rank + Strings.rankMessage[0][1], firstLine());
		// FIRE on a placed score opens name entry.
		GameDriver.press(GameDriver.FIRE);
		assertTrue(((Boolean) GameDriver.get(GameDriver.canvas, "nameEditing")).booleanValue());
		// Two presses of key 5 and then a pause enter the one-letter name that the record check
		// reads as K.
		GameDriver.press('5');
		GameDriver.press('5');
		GameDriver.sleep(1200);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(17, 3000);
		// Record 5 holds mode 2's ranking as name and score pairs; entries above the new one keep
		// the name com and the scores 5000, 4000 and so on.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameDriver.record(5)));
		for (int i = 1; i < rank; i++)
		{
			assertEquals("com", in.readUTF());
			assertEquals(6000 - i * 1000, in.readInt());
		}
		assertEquals("K", in.readUTF());
		assertEquals(total, in.readInt());
	}

	@Test
	public void theInGameMenuRestartsShowsPagesAndExits() throws Exception
	{
		// Sound is answered on here, so the later LEFT on the sound page turns it off and drops
		// the volume to 0.
		GameDriver.startToMenu(0, true, new String[0]);
		GameDriver.startFreePlay(0, 0, 0);
		GameDriver.sleep(2500);
		// SOFT_LEFT during play opens the in-game menu, scene 12, while state stays -5.
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.sleep(800);
		assertEquals(12, GameScreen.scene);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(2, 3000);
		GameDriver.press(GameDriver.LEFT);
		assertFalse(GameDriver.canvas.soundOn);
		assertEquals(0, GameDriver.canvas.volume);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-5, 3000);
		// The first byte of record 1 holds the saved volume.
		assertEquals(0, GameDriver.record(1)[0]);
		GameDriver.sleep(800);
		assertEquals(12, GameScreen.scene);
		// The third row opens help on the played mode's description.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(4, 3000);
		assertTrue(Strings.modeDescriptions[0][0].startsWith(firstLine()));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-5, 3000);
		GameDriver.sleep(800);
		// FIRE at the in-game menu brings play back to scene 41, with a score of 0 and a chart of
		// more than 90 beats.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.sleep(2000);
		assertEquals(41, GameScreen.scene);
		assertEquals(0, GameCanvas.board.score);
		assertTrue(GameCanvas.board.beats.length > 90);
		GameDriver.sleep(1500);
		assertEquals(-5, GameCanvas.state);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.sleep(800);
		// UP then FIRE opens the question in scene 46; RIGHT then FIRE declines and returns to
		// scene 12. A second visit, confirmed with FIRE, ends the game and goes back to the main
		// menu.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.sleep(300);
		assertEquals(46, GameScreen.scene);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.sleep(800);
		assertEquals(12, GameScreen.scene);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.sleep(300);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-4, 3000);
		assertFalse(GameCanvas.gameStarted);
	}

	@Test
	public void aSecondGameStartsAfresh() throws Exception
	{
		GameDriver.startToMenu(0);
		// The first round, song 2 at difficulty 0, ends with no key pressed, so its score is 0.
		GameDriver.startFreePlay(0, 2, 0);
		GameDriver.waitRoundEnd();
		assertEquals(0, GameCanvas.board.score);
		GameDriver.sleep(500);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(17, 3000);
		GameDriver.waitCarousel();
		// From the opening item 1, LEFT reaches item 2, the tap mode.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.sleep(400);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(21, 3000);
		GameDriver.sleep(1300);
		// Both lists open on their first row, so two FIREs pick song 0 at difficulty 0.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-5, 5000);
		GameDriver.sleep(1000);
		assertEquals(41, GameScreen.scene);
		assertEquals(35, GameCanvas.board.mode);
		// The tap round must play as a new one: autoplay reaches the result and more than 20 notes
		// are hit perfectly.
		GameDriver.autoplay();
		assertEquals(42, GameCanvas.nextState);
		assertTrue(GameCanvas.board.perfectHits > 20);
	}
}
