/*
 * Tests the play rules directly on GameScreen boards built on the running game's canvas.
 * board(mode) makes a fresh board and note puts a note into slot 0 of its private notes array. The
 * tests then call handleKey, handleKeyRelease, update and resume by hand and read scores, counters
 * and effect sprites. The game starts once for the class, so each board overwrites the shared
 * canvas's mode, song and effects. In lane mode, keys 14, 15 and 16 act on lanes 0, 1 and 2; in
 * tap mode, 12, 14 and 16 do; 10 asks for the bonus.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the play modes rest on, worked on a board of the running game's own while its menu
 * is idle.
 */
public class ModeRulesTest
{

	/**
	 * One game serves every test in the class.
	 */
	@BeforeClass
	public static void startGame() throws Exception
	{
		GameDriver.startToMenu(0);
	}

	/**
	 * A board in play scene 41 of that mode at song 1, with a chart of rests and its effect slots.
	 */
	private static GameScreen board(int mode)
	{
		// Four new effect sprites replace the canvas's own, so effect() finds only the effects
		// this board started.
		GameCanvas canvas = GameDriver.canvas;
		canvas.modeId = (byte) mode;
		canvas.songIndex = 0;
		SpriteBank bank = new SpriteBank();
		bank.loadFrames(2, Config.firstModeSprites);
		GameScreen board = new GameScreen(canvas);
		canvas.effects = new Sprite[4];
		for (int i = 0; i < 4; i++)
		{
			canvas.effects[i] = new Sprite(bank, board);
		}
		board.beats = new byte[200];
		board.enterScene();
		board.resetStartTime();
		return board;
	}

	/**
	 * Puts a note of that lane (colour) and kind at a place: for lane mode y, for tap mode x, y.
	 */
	private static int[] note(GameScreen board, int lane, int kind, int x, int y)
	{
		// Slot 0 is the lane and slot 1 the kind (5 or more is a hold); x and y are written to
		// both 2, 3 and 4, 5. Slot 6 is set only by the hold tests, and slot 7 turns nonzero once
		// a note is grabbed.
		int[] note = {lane, kind, x, y, x, y, 0, 0};
		((int[][]) GameDriver.get(board, "notes"))[0] = note;
		return note;
	}

	/**
	 * Returns the first running sprite (nonzero state) with that effect id, or null.
	 */
	private static Sprite effect(int id)
	{
		for (int i = 0; i < 4; i++)
		{
			if (GameDriver.canvas.effects[i].state != 0 && GameDriver.canvas.effects[i].effectId == id)
			{
				return GameDriver.canvas.effects[i];
			}
		}
		return null;
	}

	@Test
	public void laneJudgementWindows()
	{
		GameScreen board = board(30);
		// The lane hit line is at y 34. An exact hit is perfect for 100 and removes the note; 10
		// below (44) is nice for 50; 17 below (51) misses and removes the note. A note 9 above
		// (25) counts as a miss but stays, and costs 10 points; key 14 with lane 0 empty costs
		// another 10.
		note(board, 1, 1, 118, 34);
		board.handleKey(15);
		assertEquals(1, board.perfectHits);
		assertEquals(100, board.score);
		assertNull(((int[][]) GameDriver.get(board, "notes"))[0]);
		Sprite perfect = effect(87);
		assertNotNull(perfect);
		for (int i = 0; i < 6; i++)
		{
			// The perfect effect 87 ends after six updates.
			perfect.update();
		}
		assertEquals(0, perfect.state);
		note(board, 1, 1, 118, 44);
		board.handleKey(15);
		assertEquals(1, board.niceHits);
		assertEquals(150, board.score);
		note(board, 1, 1, 118, 51);
		board.handleKey(15);
		assertEquals(1, board.misses);
		assertNull(((int[][]) GameDriver.get(board, "notes"))[0]);
		note(board, 1, 1, 118, 25);
		board.handleKey(15);
		assertEquals(2, board.misses);
		assertNotNull(((int[][]) GameDriver.get(board, "notes"))[0]);
		assertEquals(140, board.score);
		board.handleKey(14);
		assertEquals(130, board.score);
	}

	@Test
	public void theScoreStaysAtZeroAndFeverDoublesPoints()
	{
		GameScreen board = board(30);
		// A penalty at a score of 0 leaves the score at 0.
		board.handleKey(16);
		assertEquals(0, board.score);
		// Energy 90 is not enough for the bonus, but 100 is; after that a perfect earns 200, while
		// an empty-lane press still costs only 10.
		GameDriver.set(board, "energy", Integer.valueOf(90));
		board.handleKey(10);
		assertFalse(((Boolean) GameDriver.get(board, "bonusActive")).booleanValue());
		GameDriver.set(board, "energy", Integer.valueOf(100));
		board.handleKey(10);
		note(board, 0, 1, 70, 34);
		board.handleKey(14);
		assertEquals(200, board.score);
		board.handleKey(16);
		assertEquals(190, board.score);
	}

	@Test
	public void holdsCompleteOrBreakOnEarlyRelease()
	{
		GameScreen board = board(30);
		// A kind 5 note starts a hold on press and shows effect 92; releasing at once breaks it as
		// a miss, and the effect ends on its next update. Held 520 ms, a hold completes as perfect
		// on release; held 800 ms, it completes in update with no release.
		note(board, 0, 5, 70, 34)[6] = 3;
		board.handleKey(14);
		assertTrue(GameScreen.holding);
		Sprite hold = effect(92);
		assertNotNull(hold);
		board.handleKeyRelease(14);
		assertFalse(GameScreen.holding);
		assertEquals(1, board.misses);
		hold.update();
		assertEquals(0, hold.state);
		note(board, 0, 5, 70, 34)[6] = 3;
		board.handleKey(14);
		GameDriver.sleep(520);
		board.handleKeyRelease(14);
		assertEquals(1, board.perfectHits);
		note(board, 2, 5, 166, 34)[6] = 3;
		board.handleKey(16);
		GameDriver.sleep(800);
		board.update();
		assertFalse(GameScreen.holding);
		assertEquals(2, board.perfectHits);
		assertEquals(1, board.misses);
	}

	@Test
	public void aTapHoldLastsUntilItsOwnEndAndIsSettledWhenAnotherIsGrabbed()
	{
		// In tap mode, key 12 takes the lane 0 hold at the centre. A second hold spawned 3200 ms
		// ago and never grabbed is dropped by update as a miss, while the held note keeps its
		// slot. Grabbing a new hold with key 16 settles the first one, clearing its slot, and
		// marks the new one grabbed, so holding goes on.
		GameScreen board = board(35);
		int[][] notes = (int[][]) GameDriver.get(board, "notes");
		long[] spawnTimes = (long[]) GameDriver.get(board, "spawnTimes");
		int[] first = note(board, 0, 5, GameScreen.centerX, GameScreen.centerY);
		first[6] = 4;
		spawnTimes[0] = System.currentTimeMillis();
		board.handleKey(12);
		assertTrue(GameScreen.holding);
		notes[1] = new int[] {1, 5, GameScreen.centerX, GameScreen.centerY, 0, 0, 4, 0};
		spawnTimes[1] = System.currentTimeMillis() - 3200;
		board.update();
		assertNull(notes[1]);
		assertEquals(1, board.misses);
		assertTrue(GameScreen.holding);
		assertSame(first, notes[0]);
		notes[1] = new int[] {2, 5, GameScreen.centerX, GameScreen.centerY, GameScreen.centerX, GameScreen.centerY, 4, 0};
		board.handleKey(16);
		assertNull(notes[0]);
		assertEquals(1, notes[1][7]);
		assertTrue(GameScreen.holding);
	}

	@Test(timeout = 10000)
	public void aBeatIsDroppedWhenEveryNoteSlotIsTaken()
	{
		// Runs mode 30 and mode 35. With every beat a note and every slot full, one update still
		// counts one beat played; the timeout ends the test if update never returns.
		for (int mode = 30; mode <= 35; mode += 5)
		{
			GameScreen board = board(mode);
			java.util.Arrays.fill(board.beats, (byte) 1);
			int[][] notes = (int[][]) GameDriver.get(board, "notes");
			long[] spawnTimes = (long[]) GameDriver.get(board, "spawnTimes");
			for (int i = 0; i < notes.length; i++)
			{
				notes[i] = new int[] {0, 1, 70, 300, 70, 300, 0, 0};
				spawnTimes[i] = System.currentTimeMillis();
			}
			board.update();
			assertEquals(1, board.beatsPlayed);
		}
	}

	@Test
	public void resumingTapModeMovesItsNotesAndHoldOnByThePause()
	{
		GameScreen board = board(35);
		// After a 1000 ms pause, resume must push the spawn times and the hold start forward by at
		// least that, so times measured from them skip the pause.
		long[] spawnTimes = (long[]) GameDriver.get(board, "spawnTimes");
		long now = System.currentTimeMillis();
		spawnTimes[0] = now;
		GameDriver.set(board, "holdStart", Long.valueOf(now));
		board.pauseTime = now - 1000;
		board.resume();
		assertTrue(spawnTimes[0] >= now + 1000);
		assertTrue(((Long) GameDriver.get(board, "holdStart")).longValue() >= now + 1000);
	}

	@Test
	public void tapJudgementWindowsByDistance()
	{
		GameScreen board = board(35);
		// Distance from the centre judges tap notes: at 5 a hit is perfect, at 9 nice, and at 13
		// it misses, removing the note at no cost. At 20, neither key 12 nor key 14 touches the
		// note or the score.
		note(board, 1, 1, GameScreen.centerX + 5, GameScreen.centerY);
		board.handleKey(14);
		assertEquals(1, board.perfectHits);
		note(board, 1, 1, GameScreen.centerX, GameScreen.centerY + 9);
		board.handleKey(14);
		assertEquals(1, board.niceHits);
		note(board, 1, 1, GameScreen.centerX + 13, GameScreen.centerY);
		board.handleKey(14);
		assertNull(((int[][]) GameDriver.get(board, "notes"))[0]);
		assertEquals(150, board.score);
		note(board, 1, 1, GameScreen.centerX + 20, GameScreen.centerY);
		board.handleKey(12);
		board.handleKey(14);
		assertNotNull(((int[][]) GameDriver.get(board, "notes"))[0]);
		assertEquals(150, board.score);
	}

	@Test
	public void theNoteTableMergesHoldsAndKeepsTheDifficultysNotes()
	{
		// Works on the running game's own board through the static buildNoteTable, with the digit
		// string as its beat bytes. Difficulty 1 keeps 4 notes and difficulty 2 keeps 5; the
		// checked cells are the rows that the merge yields at difficulty 1.
		GameScreen board = GameCanvas.board;
		board.beats = GameCanvas.digitsToBytes("05591300662");
		board.difficulty = 1;
		GameCanvas.buildNoteTable();
		assertEquals(4, board.beatsPlayed);
		assertEquals(3, board.tracks[1][2]);
		assertEquals(0, board.tracks[2][1]);
		assertEquals(1, board.tracks[4][1]);
		assertEquals(0, board.tracks[5][1]);
		assertEquals(2, board.tracks[8][2]);
		assertEquals(2, board.tracks[10][1]);
		board.difficulty = 2;
		GameCanvas.buildNoteTable();
		assertEquals(5, board.beatsPlayed);
	}

	@Test
	public void insertScoreRanksBelowEqualScores()
	{
		// careerName supplies the inserted name. 4000 goes in below the existing 4000 at rank 3,
		// shifting the lower entries down so that 1000 and e drop off, and the call returns true.
		GameDriver.set(GameDriver.canvas, "careerName", "NEW");
		int[] scores = {5000, 4000, 3000, 2000, 1000};
		String[] names = {"a", "b", "c", "d", "e"};
		Object[] args = {Integer.valueOf(4000), scores, names};
		Class[] types = {int.class, int[].class, String[].class};
		assertEquals(Boolean.TRUE, GameDriver.call(GameDriver.canvas, "insertScore", types, args));
		assertEquals(Integer.valueOf(3), GameDriver.get(GameDriver.canvas, "newRank"));
		assertArrayEquals(new int[] {5000, 4000, 4000, 3000, 2000}, scores);
		assertArrayEquals(new String[] {"a", "b", "NEW", "c", "d"}, names);
		// 2000 ties the last entry and would rank below it at 6, so the table stays unchanged and
		// the call returns false.
		args[0] = Integer.valueOf(2000);
		assertEquals(Boolean.FALSE, GameDriver.call(GameDriver.canvas, "insertScore", types, args));
		assertEquals(Integer.valueOf(6), GameDriver.get(GameDriver.canvas, "newRank"));
		assertArrayEquals(new int[] {5000, 4000, 4000, 3000, 2000}, scores);
	}
}
