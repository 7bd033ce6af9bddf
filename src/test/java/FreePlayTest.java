import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Free play: from the main menu through a mode, a song and a difficulty to the result screen.
 */
public class FreePlayTest
{

	@Test
	public void laneModeIsPlayedToTheResultScreen() throws Exception
	{
		GameDriver.startToMenu(0);
		GameDriver.startFreePlay(0, 2, 2);
		assertEquals(30, GameCanvas.board.mode);
		GameDriver.autoplay();
		GameDriver.waitState(42, 5000);
		GameScreen board = GameCanvas.board;
		System.out.println("RESULT perfect " + board.perfectHits + " nice " + board.niceHits + " miss " + board.misses + " played " + board.beatsPlayed + " score " + board.score + " streak " + board.maxStreak);
		assertTrue(board.perfectHits > 0);
	}

	@Test
	public void trackModeIsPlayedToTheResultScreen() throws Exception
	{
		GameDriver.startToMenu(0);
		GameDriver.startFreePlay(1, 2, 2);
		assertEquals(32, GameCanvas.board.mode);
		GameDriver.autoplay();
		GameDriver.waitState(42, 5000);
		GameScreen board = GameCanvas.board;
		System.out.println("RESULT perfect " + board.perfectHits + " nice " + board.niceHits + " miss " + board.misses + " played " + board.beatsPlayed + " score " + board.score + " streak " + board.maxStreak);
		assertTrue(board.perfectHits > 0);
	}

	@Test
	public void tapModeIsPlayedToTheResultScreen() throws Exception
	{
		GameDriver.startToMenu(0);
		GameDriver.startFreePlay(2, 2, 2);
		assertEquals(35, GameCanvas.board.mode);
		GameDriver.autoplay();
		GameDriver.waitState(42, 5000);
		GameScreen board = GameCanvas.board;
		System.out.println("RESULT perfect " + board.perfectHits + " nice " + board.niceHits + " miss " + board.misses + " played " + board.beatsPlayed + " score " + board.score + " streak " + board.maxStreak);
		assertTrue(board.perfectHits > 0);
	}
}
