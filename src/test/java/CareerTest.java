/*
 * Drives a running game through GameDriver with key presses, reflective reads and writes of
 * GameCanvas fields, and direct calls to its saveData, loadData, clearCareer and setupResultScreen
 * methods, then checks fields and saved records. Every helper works on the shared
 * GameDriver.canvas, so each test first starts the game with newCareer, startToMenu or start. The
 * tests cover multi-tap name entry, the level list and stage cards, the stage score added to the
 * career and saved in record 6, resuming after a restart from a file store, the last stage's
 * ranking and unlocks, and a save and load of records 1 to 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Career: the name, the level list, the stage cards and stages, resuming, and the career's end.
 */
public class CareerTest
{

	/**
	 * Passed to startToMenu in the restart test, which clears the file store first and then
	 * expects the career saved before the restart to read back after it.
	 */
	private static final String[] FILE_STORE = {"--rms", "file"};

	private static Object field(String name)
	{
		return GameDriver.get(GameDriver.canvas, name);
	}

	/**
	 * Values are boxed as Byte and Integer because the tests read careerLevel and careerStage back
	 * as Byte and careerScore as Integer, so they match the fields' types.
	 */
	private static void careerAt(String name, int level, int stage, int score)
	{
		GameDriver.set(GameDriver.canvas, "careerName", name);
		GameDriver.set(GameDriver.canvas, "careerLevel", Byte.valueOf((byte) level));
		GameDriver.set(GameDriver.canvas, "careerStage", Byte.valueOf((byte) stage));
		GameDriver.set(GameDriver.canvas, "careerScore", Integer.valueOf(score));
		GameDriver.set(GameDriver.canvas, "careerSaved", Boolean.TRUE);
	}

	private static Object save(int slot)
	{
		return GameDriver.call(GameDriver.canvas, "saveData", new Class[] {int.class}, new Object[] {Integer.valueOf(slot)});
	}

	/**
	 * The boolean is loadData's own result, which everyRecordSlotRoundTrips expects to be false
	 * for slots 2, 7, 8 and 9 even when their data comes back.
	 */
	private static boolean load(int slot)
	{
		return ((Boolean) GameDriver.call(GameDriver.canvas, "loadData", new Class[] {int.class}, new Object[] {Integer.valueOf(slot)})).booleanValue();
	}

	/**
	 * Waits for state 16, then waits until animating is false, so the keys pressed next reach a
	 * stage card that has settled.
	 */
	private static void toStageCard()
	{
		GameDriver.waitState(16, 3000);
		GameDriver.waitFor(5000, new GameDriver.Condition()
		{
			public boolean holds()
			{
				return !((Boolean) field("animating")).booleanValue();
			}
		});
	}

	private static void newCareer() throws Exception
	{
		GameDriver.startToMenu(0);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(14, 3000);
	}

	/**
	 * From the main menu's new career entry, with no name, to the level list.
	 */
	private static void toLevelList()
	{
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(14, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(22, 3000);
	}

	/**
	 * The one-second pause after each key commits its letter. Without it, repeated presses of one
	 * key cycle through its letters, as the two quick presses of 2 below show.
	 */
	private static void typeName(String keys)
	{
		for (int i = 0; i < keys.length(); i++)
		{
			GameDriver.press(keys.charAt(i));
			GameDriver.sleep(1000);
		}
	}

	@Test
	public void aNewCareerTakesANameAndALevel() throws Exception
	{
		newCareer();
		// Two quick presses of 2 give B. After the pause, a single 3 adds D, the first letter of
		// its group, so the name is BD.
		GameDriver.press('2');
		GameDriver.press('2');
		GameDriver.sleep(1000);
		typeName("3");
		assertEquals("BD", field("inputName"));
		// CLEAR drops the D, and a single 4 then adds G, which makes the name BG.
		GameDriver.press(GameDriver.CLEAR);
		assertEquals("B", field("inputName"));
		typeName("4");
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(22, 3000);
		assertEquals("BG", field("careerName"));
		// assertSame shows that the level list uses the current language's careerLevelNames row
		// itself.
		assertSame(Strings.careerLevelNames[0], GameDriver.canvas.listLabels);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, GameCanvas.selectedItem);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-4, 3000);
	}

	@Test
	public void multiTapKeepsFiveLettersAndDeletesBeforeTheCursor() throws Exception
	{
		newCareer();
		// Six committed presses of 7 each add P. Only five letters are kept, so the final 9 adds
		// nothing and the name stays PPPPP.
		typeName("7777779");
		assertEquals("PPPPP", field("inputName"));
		// With the cursor two places left, CLEAR and then SOFT_RIGHT each remove one letter, going
		// from five to three.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.CLEAR);
		assertEquals("PPPP", field("inputName"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals("PPP", field("inputName"));
	}

	@Test
	public void theLevelListLocksAndTheStageCardLeadsToPlay() throws Exception
	{
		newCareer();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(22, 3000);
		GameDriver.press(GameDriver.UP);
		assertEquals(1, GameCanvas.selectedItem);
		// The flag is cleared in memory right after it is saved, so the later selections can
		// differ from the first list only if record 8 is read back.
		GameDriver.set(GameDriver.canvas, "unlockCount", Byte.valueOf((byte) 1));
		((byte[]) field("unlockedFlags"))[1] = 1;
		save(8);
		((byte[]) field("unlockedFlags"))[1] = 0;
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-4, 3000);
		toLevelList();
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, GameCanvas.selectedItem);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, GameCanvas.selectedItem);
		GameDriver.press(GameDriver.FIRE);
		toStageCard();
		assertTrue(Strings.careerStageTexts[0][0][0].startsWith(((String[]) GameDriver.get(GameDriver.canvas.titleMenu, "lines"))[0]));
		GameDriver.press(GameDriver.DOWN);
		// DOWN on a stage card must keep topLine within the scroll range: no more than totalLines
		// - visibleLines, or 0 when the text fits.
		assertTrue(GameDriver.canvas.titleMenu.topLine <= Math.max(0, GameDriver.canvas.titleMenu.totalLines - GameDriver.canvas.titleMenu.visibleLines));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(22, 3000);
		GameDriver.press(GameDriver.FIRE);
		toStageCard();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-5, 5000);
		// Stage 0 of level 0 plays mode 30 with song 0 on difficulty 0.
		assertEquals(30, GameDriver.canvas.modeId);
		assertEquals(0, GameDriver.canvas.songIndex);
		assertEquals(0, GameCanvas.board.difficulty);
	}

	@Test
	public void aStageAddsItsScoreAndSavesTheCareerToResume() throws Exception
	{
		newCareer();
		typeName("5");
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(22, 3000);
		GameDriver.press(GameDriver.FIRE);
		toStageCard();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-5, 5000);
		GameDriver.autoplay();
		GameDriver.waitState(42, 5000);
		// The career gains the score plus 50 per point of best streak. For example, 1200 with a
		// streak of 10 gives 1200 + 10 * 50 = 1700.
		int total = GameCanvas.board.score + GameCanvas.board.maxStreak * 50;
		assertTrue(total > 0);
		assertEquals(Integer.valueOf(total), field("careerScore"));
		// Record 6 holds, in order: the level byte, the saved flag, the name (J, from one press of
		// 5), the next stage byte and the career score.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameDriver.record(6)));
		assertEquals(0, in.readByte());
		assertTrue(in.readBoolean());
		assertEquals("J", in.readUTF());
		assertEquals(1, in.readByte());
		assertEquals(total, in.readInt());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-4, 3000);
		// While a career is saved, the first main-menu entry resumes it. Here it opens stage 1,
		// which plays mode 32.
		assertEquals(Strings.mainMenuItems[0][0], GameDriver.canvas.listLabels[0]);
		GameDriver.press(GameDriver.FIRE);
		toStageCard();
		assertEquals(Byte.valueOf((byte) 1), field("careerStage"));
		assertEquals(32, GameDriver.canvas.modeId);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-4, 3000);
	}

	@Test
	public void aSavedCareerIsResumedAfterARestart() throws Exception
	{
		GameDriver.clearFileStore();
		GameDriver.startToMenu(0, false, FILE_STORE);
		careerAt("ROY", 0, 2, 1234);
		save(6);
		// UP, FIRE and a second FIRE end the run, and the test waits for running to turn false
		// before it starts again on the same file store.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitState(-7, 3000);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(5000, new GameDriver.Condition()
		{
			public boolean holds()
			{
				return !GameDriver.canvas.running;
			}
		});
		GameDriver.startToMenu(0, false, FILE_STORE);
		GameDriver.press(GameDriver.FIRE);
		toStageCard();
		assertEquals("ROY", field("careerName"));
		assertEquals(Byte.valueOf((byte) 2), field("careerStage"));
		assertEquals(Integer.valueOf(1234), field("careerScore"));
		// Stage 2 resumes as mode 35, so the stages map 0, 1, 2 to modes 30, 32, 35.
		assertEquals(35, GameDriver.canvas.modeId);
	}

	@Test
	public void theLastStageRanksTheCareerAndUnlocksTheNextLevel() throws Exception
	{
		GameDriver.start(new String[0]);
		GameDriver.waitState(38, 8000);
		careerAt("ZED", 0, 2, 30000);
		save(6);
		GameDriver.toMenu(0, false);
		GameDriver.press(GameDriver.FIRE);
		toStageCard();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitRoundEnd();
		// Record 2 stores name and score pairs. The first four are skipped, and ZED with 30000
		// must come fifth.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameDriver.record(2)));
		for (int i = 0; i < 4; i++)
		{
			in.readUTF();
			in.readInt();
		}
		assertEquals("ZED", in.readUTF());
		assertEquals(30000, in.readInt());
		// Finishing the career sets bytes 0 and 2 of record 8 to 1 and byte 0 of record 9 to 2,
		// and removes the career from slot 6.
		assertEquals(1, GameDriver.record(8)[0]);
		assertEquals(1, GameDriver.record(8)[2]);
		assertEquals(2, GameDriver.record(9)[0]);
		assertNull(GameDriver.canvas.recordStore.readRecord("dparty2", 6));
		assertTrue(((Boolean) field("showHint")).booleanValue());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		assertFalse(((Boolean) field("showHintAlt")).booleanValue());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(-4, 3000);
		// Once the career has ended, listOffset is 1 and DOWN on the level list reaches item 2, so
		// the new level can be chosen.
		assertEquals(Byte.valueOf((byte) 1), field("listOffset"));
		toLevelList();
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, GameCanvas.selectedItem);
	}

	@Test
	public void everyRecordSlotRoundTrips() throws Exception
	{
		GameDriver.startToMenu(0);
		// Slots 6 and 7 have nothing saved yet, so both load as false.
		assertFalse(load(7));
		assertFalse(load(6));
		GameDriver.set(GameDriver.canvas, "volume", Byte.valueOf((byte) 3));
		GameDriver.canvas.soundOn = true;
		save(1);
		GameDriver.set(GameDriver.canvas, "volume", Byte.valueOf((byte) 0));
		GameDriver.canvas.soundOn = false;
		assertTrue(load(1));
		assertEquals(3, GameDriver.canvas.volume);
		assertTrue(GameDriver.canvas.soundOn);
		String[] names = (String[]) field("careerRankNames");
		names[0] = "ANN";
		save(2);
		names[0] = "x";
		// load(2) returns false, yet names[0] comes back as ANN. Slots 7, 8 and 9 below behave the
		// same way.
		assertFalse(load(2));
		assertEquals("ANN", names[0]);
		String[][] rankNames = (String[][]) field("rankNames");
		int[][] rankScores = (int[][]) field("rankScores");
		// Slots 3 to 5 hold rows 0 to 2 of rankNames and rankScores. Each is checked at its fifth
		// place, index 4.
		for (int slot = 3; slot <= 5; slot++)
		{
			rankNames[slot - 3][4] = "R" + slot;
			rankScores[slot - 3][4] = slot;
			save(slot);
			rankNames[slot - 3][4] = "";
			rankScores[slot - 3][4] = 0;
			assertTrue(load(slot));
			assertEquals("R" + slot, rankNames[slot - 3][4]);
			assertEquals(slot, rankScores[slot - 3][4]);
		}
		careerAt("EVE", 1, 2, 777);
		save(6);
		careerAt("", 0, 0, 0);
		assertTrue(load(6));
		assertEquals("EVE", field("careerName"));
		assertEquals(Byte.valueOf((byte) 1), field("careerLevel"));
		assertEquals(Byte.valueOf((byte) 2), field("careerStage"));
		assertEquals(Integer.valueOf(777), field("careerScore"));
		GameDriver.set(GameDriver.canvas, "progressFlag", Integer.valueOf(9));
		save(7);
		GameDriver.set(GameDriver.canvas, "progressFlag", Integer.valueOf(0));
		assertFalse(load(7));
		assertEquals(Integer.valueOf(9), field("progressFlag"));
		GameDriver.set(GameDriver.canvas, "unlockCount", Byte.valueOf((byte) 2));
		save(8);
		GameDriver.set(GameDriver.canvas, "unlockCount", Byte.valueOf((byte) 0));
		assertFalse(load(8));
		assertEquals(Byte.valueOf((byte) 2), field("unlockCount"));
		GameDriver.set(GameDriver.canvas, "stageUnlock", Byte.valueOf((byte) 3));
		save(9);
		GameDriver.set(GameDriver.canvas, "stageUnlock", Byte.valueOf((byte) 1));
		assertFalse(load(9));
		assertEquals(Byte.valueOf((byte) 3), field("stageUnlock"));
		// clearCareer empties slot 6 so that it loads as false, and a new save makes it load as
		// true again.
		GameDriver.call(GameDriver.canvas, "clearCareer", new Class[0], new Object[0]);
		assertFalse(load(6));
		save(6);
		assertTrue(load(6));
	}

	@Test
	public void theResultScreenUnlocksOnlyWhereItShould() throws Exception
	{
		GameDriver.startToMenu(0);
		GameDriver.canvas.playMode = Config.careerMode;
		GameDriver.canvas.modeId = 35;
		GameCanvas.board.score = 100;
		GameCanvas.board.maxStreak = 2;
		careerAt("AL", 0, 0, 29799);
		GameDriver.call(GameDriver.canvas, "setupResultScreen", new Class[0], new Object[0]);
		// The career score becomes 29799 + 100 + 2 * 50 = 29999 and the stage moves to 1. There is
		// no hint and nothing is written to record 9.
		assertEquals(Integer.valueOf(29999), field("careerScore"));
		assertEquals(Byte.valueOf((byte) 1), field("careerStage"));
		assertFalse(((Boolean) field("showHintAlt")).booleanValue());
		assertNull(GameDriver.canvas.recordStore.readRecord("dparty2", 9));
		// A second call with the same board takes the score past 29999. The test then expects
		// showHintAlt to be on and stageUnlock to be 2.
		GameDriver.call(GameDriver.canvas, "setupResultScreen", new Class[0], new Object[0]);
		assertTrue(((Boolean) field("showHintAlt")).booleanValue());
		assertEquals(Byte.valueOf((byte) 2), field("stageUnlock"));
		careerAt("AL", 0, 0, 60000);
		// With stageUnlock already at 3, it stays at 3 and no hint is shown.
		GameDriver.set(GameDriver.canvas, "stageUnlock", Byte.valueOf((byte) 3));
		GameDriver.call(GameDriver.canvas, "setupResultScreen", new Class[0], new Object[0]);
		assertEquals(Byte.valueOf((byte) 3), field("stageUnlock"));
		assertFalse(((Boolean) field("showHintAlt")).booleanValue());
		// Finishing level 2 at stage 2 shows no level hint, writes no record 8, and leaves slot 6
		// empty.
		careerAt("AL", 2, 2, 0);
		GameDriver.call(GameDriver.canvas, "setupResultScreen", new Class[0], new Object[0]);
		assertFalse(((Boolean) field("showHint")).booleanValue());
		assertNull(GameDriver.canvas.recordStore.readRecord("dparty2", 8));
		assertNull(GameDriver.canvas.recordStore.readRecord("dparty2", 6));
	}
}
